package com.dorlavia.dvr.DownLoadServer;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dorlavia.dvr.DownLoadModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one camera file over HTTP into the temp folder, resuming from the bytes already
 * there. The progress file beside it holds "0:<bytes done>&". While it runs ACTION_UPDATE carries
 * "finished" (percent) and "fileInfo"; a pause ends it with ACTION_PAUSE (or, with isDeleteFile,
 * removes its temp and progress files), and a whole file ends it with ACTION_FINISHED. A failed or
 * short transfer also asks the service for ACTION_STOP and keeps its temp file for a resume.
 */
public class DownloadTask {
    private static final String TAG = "DownloadTask";
    private Context mContext;
    private DownLoadModel mFileInfo;
    public volatile boolean isPaused = false;
    public volatile boolean isDeleteFile = false;

    /** threadCount: each file comes over one connection, which is what every caller asks for. */
    public DownloadTask(Context context, DownLoadModel fileInfo, int threadCount) {
        this.mContext = context;
        this.mFileInfo = fileInfo;
    }

    public void download() {
        new Thread() {
            @Override
            public void run() {
                fetch();
            }
        }.start();
    }

    private void fetch() {
        File file = new File(DownloadService.TEMP_DIR, mFileInfo.getFileName());
        File xmlFile = new File(DownloadService.TEMP_DIR, mFileInfo.getXmlFileName());
        long total = Long.parseLong(mFileInfo.getDownloadSize());
        long finished = file.length();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mFileInfo.getUrl()).openConnection();
            connection.setConnectTimeout(5000);
            connection.setRequestProperty("Range", "bytes=" + finished + "-");
            int code = connection.getResponseCode();
            // 416: nothing is left to fetch; 200: the range was not honoured, so start over.
            if (code != HttpURLConnection.HTTP_PARTIAL && code != 416) {
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + mFileInfo.getUrl());
                }
                finished = 0;
            }
            if (code != 416) {
                RandomAccessFile output = new RandomAccessFile(file, "rw");
                output.setLength(finished);
                output.seek(finished);
                InputStream input = connection.getInputStream();
                byte[] buffer = new byte[8192];
                long lastUpdate = 0;
                int len;
                try {
                    while (!isPaused && (len = input.read(buffer)) != -1) {
                        output.write(buffer, 0, len);
                        finished += len;
                        if (System.currentTimeMillis() - lastUpdate > 500) {
                            lastUpdate = System.currentTimeMillis();
                            saveProgress(xmlFile, finished);
                            Intent intent = new Intent("ACTION_UPDATE");
                            intent.putExtra("finished", total > 0 ? (int) (finished * 100 / total) : 0);
                            intent.putExtra("fileInfo", mFileInfo);
                            mContext.sendBroadcast(intent);
                        }
                    }
                } finally {
                    output.close();
                    input.close();
                }
            }
            if (!isPaused && finished < total) {
                throw new IOException("stream ended at " + finished + " of " + total + " bytes");
            }
        } catch (IOException e) {
            Log.e(TAG, "download of " + mFileInfo.getFileName() + " stopped", e);
            if (!isPaused) {
                // A failed transfer is stopped as the queue's pause stops it, so the service
                // gives back the slot and marks the entry paused.
                Intent stop = new Intent(mContext, DownloadService.class);
                stop.setAction("ACTION_STOP");
                stop.putExtra("fileInfo", mFileInfo);
                stop.putExtra("isDeleteFile", false);
                mContext.startService(stop);
            }
            isPaused = true;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        saveProgress(xmlFile, finished);
        if (isPaused && isDeleteFile) {
            file.delete();
            xmlFile.delete();
        } else if (isPaused) {
            Intent intent = new Intent("ACTION_PAUSE");
            intent.putExtra("fileInfo", mFileInfo);
            mContext.sendBroadcast(intent);
        } else {
            Intent intent = new Intent("ACTION_FINISHED");
            intent.putExtra("fileInfo", mFileInfo);
            mContext.sendBroadcast(intent);
        }
    }

    private void saveProgress(File xmlFile, long finished) {
        try {
            FileOutputStream out = new FileOutputStream(xmlFile);
            out.write(("0:" + finished + "&").getBytes());
            out.close();
        } catch (IOException e) {
            Log.e(TAG, "progress of " + mFileInfo.getFileName() + " not saved", e);
        }
    }
}
