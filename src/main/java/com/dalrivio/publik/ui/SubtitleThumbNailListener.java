package com.dalrivio.publik.ui;

/**
 * Touch on a sub of a thumbnail line: press, range change (id, start and end in ms) and release.
 * ThumbNailLines calls onTouchDown, onSubEdited and onDragFinished; OSDThumbNailLines calls
 * onEditStarted, onSubRangeChanged and onEditFinished. The panels name the three events in many
 * ways, so every name has a default: the called ones pass the event on to the others, which are
 * empty. A listener implements the names it uses.
 */
public interface SubtitleThumbNailListener {
    default void onEditStarted() {
        onTouchDown();
    }

    default void onTouchDown() {
        onTouchStart();
        onThumbClick();
        onSubTouched();
        onItemTouch();
        onDragStart();
        onPressed();
    }

    default void onSubRangeChanged(int id, int start, int end) {
        onSubEdited(id, start, end);
    }

    default void onSubEdited(int id, int start, int end) {
        onThumbDrag(id, start, end);
        onSubChanging(id, start, end);
        onSubPressed(id, start, end);
        onTouchMove(id, start, end);
        onSubChanged(id, start, end);
        onMove(id, start, end);
        onDragging(id, start, end);
        onDrag(id, start, end);
    }

    default void onEditFinished() {
        onDragFinished();
    }

    default void onDragFinished() {
        onThumbRelease();
        onTouchEnd();
        onSubReleased();
        onTouchUp();
        onMoveEnd();
        onDragEnd();
    }

    default void onTouchStart() {
    }

    default void onThumbClick() {
    }

    default void onSubTouched() {
    }

    default void onItemTouch() {
    }

    default void onDragStart() {
    }

    default void onPressed() {
    }

    default void onThumbDrag(int id, int start, int end) {
    }

    default void onSubChanging(int id, int start, int end) {
    }

    default void onSubPressed(int id, int start, int end) {
    }

    default void onTouchMove(int id, int start, int end) {
    }

    default void onSubChanged(int id, int start, int end) {
    }

    default void onMove(int id, int start, int end) {
    }

    default void onDragging(int id, int start, int end) {
    }

    default void onDrag(int id, int start, int end) {
    }

    default void onThumbRelease() {
    }

    default void onTouchEnd() {
    }

    default void onSubReleased() {
    }

    default void onTouchUp() {
    }

    default void onMoveEnd() {
    }

    default void onDragEnd() {
    }
}
