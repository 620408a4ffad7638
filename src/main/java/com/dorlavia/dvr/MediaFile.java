package com.dorlavia.dvr;

/**
 * A local photo of the album and whether it is selected.
 */
public class MediaFile {
    private String path;
    private boolean flag = false;

    public MediaFile(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public boolean getFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }
}
