package com.dorlavia.dvr;

import java.io.Serializable;

/**
 * One file on the camera, as its list message gives it, with its download state.
 */
public class DownLoadModel implements Serializable {
    public static final int TYPE_CHECKED = 0;
    public static final int TYPE_NOCHECKED = 1;
    public static final int TYPE_LOADING = 2;
    public static final int TYPE_PAUSE = 3;
    public static final int TYPE_OPEN = 4;

    private int id;
    private String path;
    private int finished;
    private String fileName;
    private String downloadSize;
    private String day;
    private String time;
    private String fileType;
    private String form;
    // The camera's own name; a lock copy is listed under its plain fileName.
    private String camFileName;
    private boolean flag = false;
    private boolean loadStatus;
    private boolean confirmStatus = false;
    private int type = TYPE_NOCHECKED;

    /**
     * load is 1 for a file being downloaded; path is the camera's folder (PATH), form its FORM
     * field, size its SIZE in bytes, day and time its DAY and TIME.
     */
    public DownLoadModel(int load, int id, String path, int finished, String fileName, String downloadSize,
                         String day, String time, String fileType, String form, String camFileName) {
        this.loadStatus = load != 0;
        this.id = id;
        this.path = path;
        this.finished = finished;
        this.fileName = fileName;
        this.downloadSize = downloadSize;
        this.day = day;
        this.time = time;
        this.fileType = fileType;
        this.form = form;
        this.camFileName = camFileName;
    }

    public String getFileName() {
        return fileName;
    }

    public boolean getFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public boolean getLoadStatus() {
        return loadStatus;
    }

    public void setLoadStatus(boolean loadStatus) {
        this.loadStatus = loadStatus;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getFinished() {
        return finished;
    }

    public void setFinished(int finished) {
        this.finished = finished;
    }

    public String getDownloadSize() {
        return downloadSize;
    }

    public boolean getConfirmStatus() {
        return confirmStatus;
    }

    public void setConfirmStatus(boolean confirmStatus) {
        this.confirmStatus = confirmStatus;
    }

    /** The progress file kept beside the partial file in the temp folder. */
    public String getXmlFileName() {
        return fileName + ".xml";
    }

    /** Where the camera serves the file. */
    public String getUrl() {
        return SocketService.getInstance().getHttpUrl(path + camFileName);
    }

    /** Where the camera serves the file's thumbnail. */
    public String getThumbUrl() {
        return SocketService.getInstance().getHttpUrl("/thumb" + path + camFileName);
    }

    @Override
    public String toString() {
        return "DownLoadModel [id=" + id + ", fileName=" + fileName + ", camFileName=" + camFileName
                + ", path=" + path + ", size=" + downloadSize + ", finished=" + finished
                + ", type=" + type + ", loadStatus=" + loadStatus + "]";
    }
}
