// Stand-in for com.anim.core.PermissionChecker of the renamed animation renderer (not served by
// any registry): the description of one image asset of an animation. Getters its callers use.
package com.anim.core;

public class PermissionChecker {
    private final String id;
    private final String fileName;
    private final String dirName;

    public PermissionChecker(String id, String fileName, String dirName) {
        this.id = id;
        this.fileName = fileName;
        this.dirName = dirName;
    }

    public String getId() {
        return id;
    }

    public String getFileName() {
        return fileName;
    }

    public String getDirName() {
        return dirName;
    }
}
