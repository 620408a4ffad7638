package com.dorlavia.dvr;

import java.util.ArrayList;

/**
 * The camera files of one day (date is the yyyyMMdd key), shown under one header.
 */
public class DownloadGroup {
    public String date;
    public ArrayList<DownLoadModel> mDownLoadInfoList;
}
