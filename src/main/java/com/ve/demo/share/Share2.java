/*
 * Copies the settings gathered by Builder into an immutable object; shareBySystem then builds one
 * ACTION_SEND intent carrying the file uri as EXTRA_STREAM. The builder must be given a uri, for
 * example from FileUtil.getFileUri, or sharing does nothing. Content type, title and target
 * component are optional.
 */
package com.ve.demo.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Shares one file, either to a named app component or through the system chooser.
 */
public class Share2 {
    private final Context mContext;
    private final String mContentType;
    private final Uri mShareFileUri;
    private final String mTitle;
    private final String mComponentPackageName;
    private final String mComponentClassName;

    private Share2(Builder builder) {
        mContext = builder.mContext;
        mContentType = builder.mContentType;
        mShareFileUri = builder.mShareFileUri;
        mTitle = builder.mTitle;
        mComponentPackageName = builder.mComponentPackageName;
        mComponentClassName = builder.mComponentClassName;
    }

    /**
     * Sends the file. With a component it opens that app directly; otherwise the chooser, titled
     * with the title, lets the user pick.
     */
    public void shareBySystem() {
        // Without a uri there is nothing to send, so the call returns quietly instead of opening
        // an empty share.
        if (mShareFileUri == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(TextUtils.isEmpty(mContentType) ? "*/*" : mContentType);
        intent.putExtra(Intent.EXTRA_STREAM, mShareFileUri);
        // Read permission on the uri travels with the intent, so the receiving app can open a
        // FileProvider uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Both names must be set; with only one of them the chooser is used.
        if (!TextUtils.isEmpty(mComponentPackageName) && !TextUtils.isEmpty(mComponentClassName)) {
            intent.setComponent(new ComponentName(mComponentPackageName, mComponentClassName));
        } else {
            // The chooser wraps the send intent, so the flag added below goes on the chooser
            // rather than on the send intent.
            intent = Intent.createChooser(intent, mTitle);
        }
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if (!(mContext instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        mContext.startActivity(intent);
    }

    public static class Builder {
        private final Context mContext;
        private String mContentType;
        private Uri mShareFileUri;
        private String mTitle;
        private String mComponentPackageName;
        private String mComponentClassName;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setContentType(String contentType) {
            mContentType = contentType;
            return this;
        }

        public Builder setShareFileUri(Uri shareFileUri) {
            mShareFileUri = shareFileUri;
            return this;
        }

        public Builder setShareToComponent(String packageName, String className) {
            mComponentPackageName = packageName;
            mComponentClassName = className;
            return this;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Share2 build() {
            return new Share2(this);
        }
    }
}
