/*
 * Declares one no-argument callback, onPermissionSuccess, for implementers.
 */
package com.sr.permission;

public interface PermissionListener {

    void onPermissionSuccess();

}
