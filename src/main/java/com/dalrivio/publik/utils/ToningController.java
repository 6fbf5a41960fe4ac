package com.dalrivio.publik.utils;

/**
 * The toning panel's link to the clip being adjusted: the panel writes its values into
 * getMediaParam() and tells the editor to show them.
 */
public interface ToningController {

    /**
     * A value was changed; the preview shows the media param as it is now.
     */
    void onValueChanged(float value);

    /**
     * Adjusting of one item (its label) starts at value.
     */
    void onItemValueChanged(int index, float value);

    IMediaParamImp getMediaParam();

    /**
     * The values are final (or were reset): the preview is rebuilt from the media param.
     */
    void onReset();
}
