package com.dalrivio.publik.listener;

/**
 * Edit session events of the editor: ready, changed, and the panel closed with cancel or sure.
 */
public interface EditorListener {
    void onEditReady();

    void onEditorChanged();

    void onEditCancel();

    void onEditSure();

    void resetEditState();
}
