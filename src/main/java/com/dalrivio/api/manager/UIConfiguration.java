/*
 * Holds the screen switches and resource catalogue urls for the editor. Callers either assign the
 * public fields directly or chain Builder setters, which write into the one UIConfiguration that
 * get() returns. The private effectUrl can only be set through the Builder. Nothing in this class
 * writes enableWizard or enableDraft, so they keep their defaults.
 */
package com.dalrivio.api.manager;

import com.dalrivio.publik.model.CloudAuthorizationInfo;

/**
 * What the editor and the tool screens show and where their resource catalogues are. The urls
 * point at the catalogue server (AppSettings); an empty url hides the online part of that panel.
 */
public class UIConfiguration {
    /**
     * Catalogue urls: sort lists (mResTypeUrl) and data of each kind of resource.
     */
    public String mResTypeUrl;
    public String filterUrl;
    public String subUrl;
    public String fontUrl;
    public String stickerUrl;
    public String transitionUrl;
    public String mvUrl;
    public String newMvUrl;
    public String mAEUrl;
    public String soundTypeUrl;
    public String soundUrl;
    public String cloudMusicUrl;
    public String newCloudMusicTypeUrl;
    public String newCloudMusicUrl;
    /**
     * The credentials that setCloudMusicUrl stores together with the cloud music urls.
     */
    public CloudAuthorizationInfo mCloudAuthorizationInfo;
    private String effectUrl;
    /**
     * Most media the album lets the user pick; 0 or less means no limit.
     */
    public int mediaCountLimit = 0;
    /**
     * These defaults hold unless the Builder or a caller changes them: local music, outer titling
     * and effects, and auto repeat are on, and the custom album is off.
     */
    public boolean enableLocalMusic = true;
    public boolean enableTitlingAndSpecialEffectOuter = true;
    public boolean enableAutoRepeat = true;
    public boolean useCustomAlbum = false;
    private boolean enableWizard = false;
    private boolean enableDraft = true;

    public String getEffectUrl() {
        return effectUrl;
    }

    public boolean isEnableWizard() {
        return enableWizard;
    }

    public boolean isEnableDraft() {
        return enableDraft;
    }

    public static class Builder {
        /**
         * Created once with the Builder, so every setter changes this same object.
         */
        private final UIConfiguration mConfig = new UIConfiguration();

        public Builder setResouceTypeUrl(String url) {
            mConfig.mResTypeUrl = url;
            return this;
        }

        public Builder setFilterUrl(String url) {
            mConfig.filterUrl = url;
            return this;
        }

        public Builder setSubtitleUrl(String url) {
            mConfig.subUrl = url;
            return this;
        }

        public Builder setFontUrl(String url) {
            mConfig.fontUrl = url;
            return this;
        }

        public Builder setStickerUrl(String url) {
            mConfig.stickerUrl = url;
            return this;
        }

        public Builder setTransitionUrl(String url) {
            mConfig.transitionUrl = url;
            return this;
        }

        public Builder setMVUrl(String url) {
            mConfig.mvUrl = url;
            // One url fills both the old and the new MV field, so after this call they hold the
            // same value.
            mConfig.newMvUrl = url;
            return this;
        }

        public Builder setAEUrl(String url) {
            mConfig.mAEUrl = url;
            return this;
        }

        /**
         * Sets the sound sort-list url and the sound data url together.
         */
        public Builder setSoundUrl(String typeUrl, String url) {
            mConfig.soundTypeUrl = typeUrl;
            mConfig.soundUrl = url;
            return this;
        }

        /**
         * typeUrl goes only to newCloudMusicTypeUrl, while url goes to both newCloudMusicUrl and
         * cloudMusicUrl.
         */
        public Builder setCloudMusicUrl(String typeUrl, String url, CloudAuthorizationInfo authorizationInfo) {
            mConfig.newCloudMusicTypeUrl = typeUrl;
            mConfig.newCloudMusicUrl = url;
            mConfig.cloudMusicUrl = url;
            mConfig.mCloudAuthorizationInfo = authorizationInfo;
            return this;
        }

        public Builder setEffectUrl(String url) {
            mConfig.effectUrl = url;
            return this;
        }

        public Builder setMediaCountLimit(int limit) {
            mConfig.mediaCountLimit = limit;
            return this;
        }

        public Builder enableLocalMusic(boolean enable) {
            mConfig.enableLocalMusic = enable;
            return this;
        }

        /**
         * Returns the builder's own instance, not a copy, so setters called after get() still
         * change the configuration already handed out.
         */
        public UIConfiguration get() {
            return mConfig;
        }
    }
}
