/*
 * Keeps the app and an attached device's firmware current. It polls JSON manifests over HTTP to
 * learn the newest app build and the newest firmware and microcontroller images, downloads newer
 * images into a temporary folder, and moves complete ones into the firmware folder; app packages
 * go through the system DownloadManager and installer. One shared instance holds all state, and
 * setContext must run first because it picks the storage paths and registers the receiver that
 * turns device acknowledgements, which arrive as broadcasts, into volatile flags. startUpgrade
 * then runs on its own thread: it unzips the newest local archives, sends UPGRADE_START, and for
 * each extracted file queries the device's stored offset, starts the file, streams CRC-tagged
 * chunks and finishes it, spinning on those flags between steps. A socket disconnect or a
 * three-minute timer sets transferPaused, which every wait loop checks, so the thread can leave
 * early and report failure by broadcast.
 */
package com.dorlavia.dvr;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.format.Formatter;
import android.util.Log;
import android.widget.Toast;

import com.dorlavia.dvr.qx704.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reached through getInstance. Most fields below are shared between the calling thread, the worker
 * threads started here, the timers, the receiver and the handler.
 */
public class AppUpdateManager {

    /**
     * Link to the device: startUpgrade connects it, and every upgrade command and data chunk goes
     * out through it.
     */
    private SocketService mSocketService = SocketService.getInstance();
    /**
     * Holds finished downloads named Firmware.<version>.zip or skymcu.<version>.zip, which the
     * local version scans read, and also the files that unzipFirmware extracts and transferFile
     * reads.
     */
    private static final String firmwareDir = Environment.getExternalStorageDirectory()+"/SkyDVR/Firmware";
    private static volatile AppUpdateManager instance = null;
    /**
     * Static, like tmpDir, so the first setContext call fixes both for the whole process; later
     * calls return early and keep the first context.
     */
    private static Context mContext = null;
    /**
     * Partial downloads stay here until they are complete, so a later firmware download can find
     * one by name and resume it.
     */
    private static String tmpDir = null;
    private String apkName = null;
    private String mcuName = null;
    private String firmwareName = null;
    /**
     * Last error text taken from an UPGRADE_START ack, a TRANSFER_FILE_START ack or a failed
     * TRANSFER_DATA_START ack; startUpgrade and transferFile read it after the matching wait
     * returns.
     */
    private String errno = null;
    /**
     * Remote versions come from the manifest. The local ones below come from file names and hold
     * -1 after a scan finds no matching archive.
     */
    private int remoteFirmwareVersion = 0;
    private int remoteMcuVersion = 0;
    private int localFirmwareVersion = 0;
    private int localMcuVersion = 0;

    private long remoteMcuSize = 0;
    private long remoteFirmwareSize = 0;
    private long localMcuSize = 0;
    private long localFirmwareSize = 0;

    /**
     * Length of a partial firmware archive in tmpDir whose version equals remoteFirmwareVersion;
     * downloadFirmwareFile uses it as the Range start.
     */
    private long downloadedFirmwareSize = 0;

    /**
     * Set only when the remote version is strictly newer. These flags choose what
     * startFirmwareDownload fetches and how getRemoteVersionDescription labels it.
     */
    private boolean firmwareUpgradeAvailable = false;
    private boolean mcuUpgradeAvailable = false;
    /**
     * Set through the public setters and cleared on a socket disconnect. transferFile reports
     * success without sending anything for a file whose kind has a false flag.
     */
    private boolean firmwareTransferPending = false;
    private boolean mcuTransferPending = false;
    /**
     * Polled after each chunk by both download loops, so stopDownload can end a download from
     * another thread. Each download sets it false once the server answers 206 and sets it true
     * again when it leaves.
     */
    private volatile boolean downloadStopped = false;
    public boolean socketConnected = false;
    /**
     * Abort flag for the upgrade thread, set by a socket disconnect or by the three-minute timer.
     * Every wait loop returns as soon as it sees it.
     */
    private volatile boolean transferPaused = false;
    /**
     * Read by the three-minute timer: while it is true the timer leaves transferPaused alone.
     * onUpgradeFinished sets it and onUpgradeFailed clears it.
     */
    private boolean upgradeInProgress = false;
    /**
     * Handshake flags. The upgrade thread resets one, sends a command, then spins until the
     * receiver or the handler flips it. dataTransferring and fileInfoPending work the other way
     * round: they are set true before sending and cleared by the reply.
     */
    private volatile boolean dataTransferring = false;
    private volatile boolean dataFinishAcked = false;
    private volatile boolean fileFinishAcked = false;
    private volatile boolean fileInfoPending = false;
    private volatile boolean transferStartAcked = false;
    private volatile boolean upgradeStartAcked = false;
    /**
     * Result of the last chunk acknowledgement. The receiver writes it before it clears the
     * volatile dataTransferring, which makes the value visible to the waiting thread; waitDataAck
     * forces it false when a pause ends the wait.
     */
    private boolean dataAcked = false;

    /**
     * Public static copy of software_version from the last entry of the app manifest.
     */
    public static String latestSoftwareVersion = null;

    /**
     * Entry names extracted by unzipFirmware, firmware archive first and MCU archive after it, in
     * extraction order. startUpgrade walks the slots in order and skips null ones.
     */
    private String fileNames[] = new String[3];

    /**
     * Byte offset to resume sending from, for each file, keyed by the name used in commands
     * (skymcu.bin for the MCU image). The FILE_INFO_GET handler fills it, and startUpgrade and
     * transferFile read it.
     */
    private Map<String, Long> transferOffsets = new LinkedHashMap<>();

    /**
     * Must run before anything that broadcasts or scans folders. Only the first call has any
     * effect, so the receiver is registered at most once. tmpDir goes to shared external storage
     * when it is mounted and to the app's private files folder otherwise, while firmwareDir is
     * always under external storage.
     */
    public void setContext(Context context){
        if(mContext != null){
            return;
        }
        mContext = context;

        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            tmpDir = Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator+"SkyDVR/.tmp";
        } else {
            tmpDir = mContext.getFilesDir().getAbsolutePath()+ File.separator+"SkyDVR/.tmp";
        }
        Log.d("LogcatHelper","init: ============ path = "+tmpDir);


        File file = new File(tmpDir);
        // mkdirs creates any missing parents; its boolean result is not checked, so later file
        // operations are what fail if the folder cannot be created.
        if(!file.exists()) file.mkdirs();

        File firmwareFile = new File(firmwareDir);

        if(!firmwareFile.exists()) firmwareFile.mkdirs();

        // These action strings must equal the ones the socket layer broadcasts, character for
        // character, including the trailing space on TRANSFER_DATA_FINISH, because both the filter
        // and onReceive match them exactly.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("CMD_REMOTE_UPGRADE_ACK TRANSFER_DATA_START");
        intentFilter.addAction("CMD_REMOTE_UPGRADE_ACK TRANSFER_FILE_FINISH");
        intentFilter.addAction("CMD_REMOTE_UPGRADE_ACK FILE_INFO_GET");
        intentFilter.addAction("CMD_REMOTE_UPGRADE_ACK UPGRADE_START ERRNO");
        intentFilter.addAction("CMD_REMOTE_UPGRADE_ACK UPGRADE_FINISH");
        intentFilter.addAction("CMD_REMOTE_UPGRADE_ACK TRANSFER_FILE_START");
        intentFilter.addAction("CMD_REMOTE_UPGRADE_ACK TRANSFER_DATA_FINISH ");
        intentFilter.addAction("SOCKET_DISCONNECT");

        // Registered without a Handler argument, so onReceive runs on the main thread, not on the
        // upgrade thread that waits for these flags.
        mContext.registerReceiver(mReceiver, intentFilter);
    }

    /**
     * Double-checked locking. The volatile field makes a fully built instance visible to every
     * thread that sees it as non-null.
     */
    public static AppUpdateManager getInstance() {
        if (instance == null) {
            synchronized (AppUpdateManager.class) {
                if(instance == null) {
                    instance = new AppUpdateManager();
                }
            }
        }
        return instance;
    }

    /**
     * Removes the receiver registered in setContext; after this, device acknowledgements no longer
     * reach the flags.
     */
    public void unregister(){
        mContext.unregisterReceiver(mReceiver);
    }


    /**
     * Waits five seconds on a new thread, then runs the app manifest check. The check reports its
     * outcome only through broadcasts, so the boolean it returns is dropped here.
     */
    public void scheduleAppUpdateCheck(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("AppUpdate","run: ======== check app update");
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                fetchAppInfo();
            }
        }).start();

    }

    /**
     * fetchFirmwareInfo refreshes the remote fields and, through its comparisons, the local
     * version fields that isSameVersion reads. Only a differing version gets the
     * ACTION_CAN_UPDATE_FIRMWARE action, and in both cases the intent carries the remote
     * description under "version".
     */
    public void notifyFirmwareUpdate(){
        new Thread(){
            @Override
            public void run() {
                if(fetchFirmwareInfo()){
                    Intent intent = new Intent();
                    if(!isSameVersion()) {
                        Log.d("AppUpdate","run: ======== is not same version");
                        intent.setAction("ACTION_CAN_UPDATE_FIRMWARE");
                        // Called for its side effect of recording the size of a matching partial
                        // download in tmpDir; the returned flag is ignored.
                        isRemoteFirmwareDownloaded();
                    }
                    Log.d("AppUpdate","run: =========== version"+getRemoteVersionDescription());
                    intent.putExtra("version",getRemoteVersionDescription());
                    mContext.sendBroadcast(intent);
                }
            }
        }.start();
    }

    /**
     * Checks firmware only when fetchAppInfo returns false (no newer app build, network
     * unreachable, or the manifest failed), so a pending app update takes precedence.
     * notifyFirmwareUpdate then starts a further thread.
     */
    public void scheduleFirmwareCheck(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("AppUpdate","run: ======== check app update");
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if(!fetchAppInfo()){
                    notifyFirmwareUpdate();
                }
            }
        }).start();
    }

    /**
     * Blocking network call, so it must run off the main thread. Only a connect timeout of five
     * seconds is set. An I/O failure returns false without parsing; a non-200 reply leaves the
     * body empty, which fails to parse as JSON and also yields false.
     */
    public boolean fetchFirmwareInfo(){
        Log.d("AppUpdate","canUpdateFirmware: ===== ");
        boolean isifirmwareCanDownload = false;
        String strResult = null;
        StringBuilder builder = new StringBuilder();
        try {
            URL url = new URL("http://downloads.vendor.example/download/QX704/release/dvr/Firmware.json");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            connection.connect();
            // Any status other than 200 skips reading, and the empty body then produces no
            // versions.
            if(connection.getResponseCode()==HttpURLConnection.HTTP_OK){
                InputStream inputStream = connection.getInputStream();
                byte[]tmp = new byte[1024];
                int len = 0;
                while((len=inputStream.read(tmp))!=-1){
                    builder.append(new String(tmp,0,len,"utf-8"));
                }
                inputStream.close();
                connection.disconnect();
            }
            strResult = builder.toString();
            // The manifest body is parsed here, and that step also updates the cached local
            // versions and the upgrade flags.
            isifirmwareCanDownload = parseFirmwareJson(strResult);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return isifirmwareCanDownload;
    }

    /**
     * Every array entry overwrites the same fields, so the last entry wins; a missing key throws
     * JSONException, which ends the loop with earlier values kept. The result is true when the
     * remote firmware is at least the local one or the MCU image is newer. Example: local firmware
     * 12 and remote 12, local MCU 3 and remote MCU 4 give true, firmwareUpgradeAvailable false and
     * mcuUpgradeAvailable true.
     */
    private boolean parseFirmwareJson(String json){
        Log.d("AppUpdate","checkFirmwareVersion: =====");
        String firmwareVersion = null;
        String mcuVersion = null;
        boolean result = false;

        // Cleared first so that flags from an earlier check do not survive a failed or partial
        // parse.
        firmwareUpgradeAvailable = false;
        mcuUpgradeAvailable = false;

        try {
            JSONArray array = new JSONArray(json);

            for(int i=0;i<array.length();i++){
                JSONObject object = array.getJSONObject(i);
                firmwareVersion = object.getString("software_version");
                firmwareName = object.getString("firmware_name");
                remoteFirmwareSize = object.getInt("firmware_size");
                mcuVersion = object.getString("mcu_version");
                mcuName = object.getString("mcu_name");
                remoteMcuSize = object.getInt("mcu_size");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


        // getLocalFirmwareVersion rescans the folder on each call. With no local archive it
        // returns -1, so any remote version counts as newer.
        if(firmwareVersion!=null){
            remoteFirmwareVersion = Integer.parseInt(firmwareVersion);

            if(remoteFirmwareVersion>=getLocalFirmwareVersion()) {
                result = true;

                if(remoteFirmwareVersion>getLocalFirmwareVersion()) {
                    firmwareUpgradeAvailable = true;
                }
            }
        }

        if(mcuVersion!=null) {
            remoteMcuVersion = Integer.parseInt(mcuVersion);
            if(remoteMcuVersion>getLocalMcuVersion()) {
                mcuUpgradeAvailable = true;
                result = true;
            }
        }
        return result ;
    }

    /**
     * Looks in tmpDir for Firmware.<version>.zip whose version equals remoteFirmwareVersion. The
     * version is the text between the first dot and ".zip", so Firmware.15.zip gives 15. On a
     * match it stores the file's current length, which becomes the resume point; the first match
     * found while walking the listing backwards is used.
     */
    public boolean isRemoteFirmwareDownloaded(){
        File tmpDirFile = new File(tmpDir);
        if(tmpDirFile.isDirectory()){
            File[] files = tmpDirFile.listFiles();

            for(int i=files.length-1;i>=0;i--){
                File file = files[i];
                if(file.getName().startsWith("Firmware")&&file.getName().endsWith(".zip")){
                    int version = Integer.parseInt(file.getName().substring(file.getName().indexOf(".")+1,file.getName().lastIndexOf(".zip")));
                    long size = file.length();
                    if(version==remoteFirmwareVersion){
                        downloadedFirmwareSize = size;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the highest version among Firmware.*.zip in firmwareDir, or -1 if there is none or
     * the folder is missing, and records that archive's size in localFirmwareSize. Example:
     * Firmware.9.zip and Firmware.11.zip give 11. The list order does not matter because the
     * maximum is kept.
     */
    public int getLocalFirmwareVersion(){
        localFirmwareVersion = -1;
        File dirFile = new File(firmwareDir);
        if(dirFile.isDirectory()){
            File[] files = dirFile.listFiles();

            for(int i=files.length-1;i>=0;i--){
                File file = files[i];
                if(file.getName().startsWith("Firmware")&&file.getName().endsWith(".zip")){
                    int version = Integer.parseInt(file.getName().substring(file.getName().indexOf(".")+1,file.getName().lastIndexOf(".zip")));
                    long size = file.length();
                    Log.d("AppUpdate","getLocalFirmwareVersion: " + " ============ "+version);
                    if(localFirmwareVersion < version) {
                        localFirmwareVersion = version;
                        localFirmwareSize = size;
                    }
                }
            }
        }
        return localFirmwareVersion;
    }

    /**
     * Same scan as getLocalFirmwareVersion, for skymcu.<version>.zip, filling localMcuVersion and
     * localMcuSize.
     */
    public int getLocalMcuVersion(){
        localMcuVersion = -1;
        File dirFile = new File(firmwareDir);
        if(dirFile.isDirectory()){
            File[] files = dirFile.listFiles();

            for(int i=files.length-1;i>=0;i--){
                File file = files[i];
                if(file.getName().startsWith("skymcu")&&file.getName().endsWith(".zip")){
                    int version = Integer.parseInt(file.getName().substring(file.getName().indexOf(".")+1,file.getName().lastIndexOf(".zip")));
                    long size = file.length();
                    Log.d("AppUpdate","getLocalMcuVersion: " + " ============ "+version);
                    if(localMcuVersion < version) {
                        localMcuVersion = version;
                        localMcuSize = size;
                    }
                }
            }
        }
        return localMcuVersion;
    }

    /**
     * Returns the value cached by the last manifest parse; it does not fetch anything.
     */
    public int getRemoteFirmwareVersion(){
        return remoteFirmwareVersion;
    }

    /**
     * Builds a label from the upgrade flags: "A" with the firmware version, "M" with the MCU
     * version, joined by "_" when both apply, followed by the summed size in parentheses. Example:
     * only firmware 15 is newer, so the label is "A15" plus its formatted size. When neither flag
     * is set it falls back to the combined form.
     */
    public String getRemoteVersionDescription(){
        long size;
        String version ;
        if(firmwareUpgradeAvailable&&mcuUpgradeAvailable){
            size = remoteMcuSize+remoteFirmwareSize;
            version = "A"+remoteFirmwareVersion+"_M"+remoteMcuVersion;
        } else if(mcuUpgradeAvailable){
            size = remoteMcuSize;
            version = "M"+remoteMcuVersion;
        }else if(firmwareUpgradeAvailable){
            size = remoteFirmwareSize;
            version = "A"+remoteFirmwareVersion;
        }else {
            size = remoteMcuSize+remoteFirmwareSize;
            version = "A"+remoteFirmwareVersion+"_M"+remoteMcuVersion;
        }

        return version+"("+ Formatter.formatFileSize(mContext,size)+")";
    }

    /**
     * Same label format, chosen by the pending-transfer flags and built from the cached local
     * versions and sizes. When neither flag is set it falls through to the firmware-only label.
     */
    public String getLocalVersionDescription(){
        long size;
        String version ;
        if(firmwareTransferPending&&mcuTransferPending){
            size = localFirmwareSize+localMcuSize;
            version = "A"+localFirmwareVersion+"_M"+localMcuVersion;
        } else if(mcuTransferPending){
            size = localMcuSize;
            version = "M"+localMcuVersion;
        } else {
            size = localFirmwareSize;
            version = "A"+localFirmwareVersion;
        }

        return version+"("+ Formatter.formatFileSize(mContext,size)+")";
    }

    /**
     * Compares cached fields only, so it is meaningful only after fetchFirmwareInfo has run and
     * refreshed the local versions through its comparisons.
     */
    public boolean isSameVersion(){
        Log.d("AppUpdate","isSameVersion: ==== local firmware "+ localFirmwareVersion + " firmware version "+ remoteFirmwareVersion);
        Log.d("AppUpdate","isSameVersion: ==== local mucversion "+ localMcuVersion + " mcu version "+ remoteMcuVersion);
        return localFirmwareVersion == remoteFirmwareVersion
                && localMcuVersion == remoteMcuVersion;
    }

    /**
     * Fetches the firmware first and the MCU image only if that succeeded; with only an MCU
     * upgrade it fetches just that. A single broadcast then reports "success" or "failed".
     */
    public void startFirmwareDownload(){
        new Thread(){
            @Override
            public void run() {
                boolean result = false;
                if(firmwareUpgradeAvailable){
                    result = downloadFirmwareFile();

                    if(result&&mcuUpgradeAvailable){
                        result = downloadMcuFile();
                    }
                } else if(mcuUpgradeAvailable){
                    result = downloadMcuFile();
                }
                if(result){
                    Intent intent = new Intent("ACTION_UPDATE_FIRMWARE_DOWNLOAD_FINISHED");
                    intent.putExtra("type","success");
                    mContext.sendBroadcast(intent);
                } else {
                    Intent intent = new Intent("ACTION_UPDATE_FIRMWARE_DOWNLOAD_FINISHED");
                    intent.putExtra("type","failed");
                    mContext.sendBroadcast(intent);
                }
            }
        }.start();
    }


    /**
     * Fetches the manifest again so that the name and version are current. It resumes from the
     * length of a matching partial file by sending a Range header and accepts only 206 Partial
     * Content, so a plain 200 counts as failure. Bytes go through a RandomAccessFile at the resume
     * offset, and a percent broadcast follows each chunk. The file moves to firmwareDir only when
     * the received total matches the expected length.
     */
    private boolean downloadFirmwareFile(){
        int bytes;
        HttpURLConnection connection = null;
        RandomAccessFile output = null;
        InputStream input = null;
        File file ;
        boolean downloadFinished = false;
        if(!fetchFirmwareInfo()) return false;
        String fireware = ""+getRemoteFirmwareVersion();
        Log.d("AppUpdate", "FirmwareUpdateCheck: ============ connect dowmload firmware");
        try {
            URL url = new URL("http://downloads.vendor.example/download/QX704/release/dvr/"+firmwareName);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");

            long finished = 0;

            // resume a partially downloaded firmware file
            if(isRemoteFirmwareDownloaded()){
                finished = downloadedFirmwareSize;
            }

            // Even a fresh start sends "bytes=0-", which is why 206 is the only accepted status.
            connection.setRequestProperty("Range", "bytes=" + finished + "-");

            int responseCode = connection.getResponseCode();

            if (responseCode != HttpURLConnection.HTTP_PARTIAL) return false;
            downloadStopped = false;
            // Expected size is the remaining length plus what is already on disk. Example: 3 MB on
            // disk and 5 MB reported gives 8 MB, so progress starts at 37%.
            long total = connection.getContentLength() + finished;
            Log.d("AppUpdate", "FirmwareUpdateCheck: ============ start download firmware = "+connection.getContentLength());
            file = new File(tmpDir, "Firmware."+fireware+".zip");
            // "rwd" writes file content through to storage on each write, so a crash keeps what
            // was written and the next run can resume from it.
            output = new RandomAccessFile(file, "rwd");
            // Seeking to the existing length appends the new bytes after the part already
            // downloaded.
            output.seek(finished);
            input = connection.getInputStream();
            byte[] buffer = new byte[4096];
            Intent intent = new Intent();
            intent.setAction("ACTION_UPDATE_FIRMWARE_DOWNLOAD_PROGRESS");
            while ((bytes = input.read(buffer)) != -1) {
                Log.d("AppUpdate", "FirmwareUpdateCheck: =========== len = "+bytes);
                output.write(buffer, 0, bytes);

                finished += bytes;
                // The multiplication is done in long before the cast, so large files do not
                // overflow before the division.
                intent.putExtra("finished", (int) (finished * 100 / total));
                mContext.sendBroadcast(intent);
                Log.d("AppUpdate", "FirmwareUpdateCheck: =========== finished "+finished+" "+finished*100/total);
                // Checked after the write, so the bytes just received stay in the partial file for
                // a later resume.
                if(downloadStopped) {
                    Log.d("AppUpdate", "FirmwareUpdateCheck: ============= stop download");
                    closeStreams(connection, output, input);
                    return false;
                }
            }
            Log.d("AppUpdate", "FirmwareUpdateCheck: ============ download end");
            closeStreams(connection, output, input);
            // A stream that ends short leaves the partial file in tmpDir, where the next call
            // picks it up.
            if(finished==total) {
                downloadFinished = moveToFirmwareDir(file);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            closeStreams(connection, output, input);
        }
        // Reached on the normal and exception paths after the request, leaving the flag in the
        // same state stopDownload sets.
        downloadStopped = true;
        return downloadFinished;
    }


    /**
     * Same flow as downloadFirmwareFile for skymcu.<version>.zip, except that it always requests
     * from byte 0 and writes from the start of the file without seeking, so it rewrites the whole
     * file each time.
     */
    private boolean downloadMcuFile(){
        int bytes;
        HttpURLConnection connection = null;
        RandomAccessFile output = null;
        InputStream input = null;
        File file ;
        boolean downloadFinished = false;
        if(!fetchFirmwareInfo()) return false;
        String mcu = ""+remoteMcuVersion;
        Log.d("AppUpdate", " ============ connect dowmload mcu");
        try {
            URL url = new URL("http://downloads.vendor.example/download/QX704/release/dvr/"+mcuName);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");

            long finished = 0;

            connection.setRequestProperty("Range", "bytes=" + finished + "-");

            int responseCode = connection.getResponseCode();

            if (responseCode != HttpURLConnection.HTTP_PARTIAL) return false;
            downloadStopped = false;
            long total = connection.getContentLength() + finished;
            Log.d("AppUpdate", "============ start download mcu = "+connection.getContentLength());
            file = new File(tmpDir, "skymcu."+mcu+".zip");
            output = new RandomAccessFile(file, "rwd");
            input = connection.getInputStream();
            byte[] buffer = new byte[4096];
            Intent intent = new Intent();
            intent.setAction("ACTION_UPDATE_FIRMWARE_DOWNLOAD_PROGRESS");
            while ((bytes = input.read(buffer)) != -1) {
                Log.d("AppUpdate", "FirmwareUpdateCheck: =========== len = "+bytes);
                output.write(buffer, 0, bytes);

                finished += bytes;
                intent.putExtra("finished", (int) (finished * 100 / total));
                mContext.sendBroadcast(intent);
                Log.d("AppUpdate", "FirmwareUpdateCheck: =========== finished "+finished+" "+finished*100/total);
                if(downloadStopped) {
                    Log.d("AppUpdate", "FirmwareUpdateCheck: ============= stop download");
                    closeStreams(connection, output, input);
                    return false;
                }
            }
            Log.d("AppUpdate", "FirmwareUpdateCheck: ============ download end");
            closeStreams(connection, output, input);
            if(finished==total) {
                downloadFinished = moveToFirmwareDir(file);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            closeStreams(connection, output, input);
        }
        downloadStopped = true;
        return downloadFinished;
    }

    /**
     * Only sets the flag. The running download notices it after its next chunk, closes its streams
     * and returns false.
     */
    public void stopDownload(){
        downloadStopped = true;
    }


    /**
     * Disconnects first and then closes the file and the stream; an exception from one step skips
     * the steps after it.
     */
    private void closeStreams(HttpURLConnection connection,RandomAccessFile output,InputStream input){
        try {
            if(connection!=null) connection.disconnect();
            if(output!=null) output.close();
            if(input!=null) input.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * File.renameTo reports most failures by returning false rather than throwing. The delete
     * afterwards runs in every case; after a successful rename nothing is left at the old path.
     */
    private boolean moveToFirmwareDir(File srcFile){
        boolean moved = false;
        try {
            moved = srcFile.renameTo(new File(firmwareDir,srcFile.getName()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        srcFile.delete();
        return moved;
    }

    /**
     * Resolves a zip entry name against the canonical firmware folder. A path outside it throws
     * IOException, which the unzip loop catches as a failure. The separator is appended so that a
     * sibling folder whose name merely starts with the same text does not pass. Example:
     * "../x.bin" resolves to the parent folder and is rejected.
     */
    private static File resolveInFirmwareDir(String name) throws IOException {
        File base = new File(firmwareDir).getCanonicalFile();
        File target = new File(base, name).getCanonicalFile();
        if (!target.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Zip entry outside target directory: " + name);
        }
        return target;
    }


    /**
     * Extracts the newest local firmware archive, then the newest MCU archive, into firmwareDir
     * and records every entry name in fileNames. An archive whose version is not above 0
     * (including -1 for none) is skipped. A failure on any entry stops that archive and makes the
     * result false; an exception outside the entry loop returns false at once.
     */
    public boolean unzipFirmware(){
        try {
            boolean result = true;
            // The index is shared by both archives, so the MCU entries follow the firmware entries
            // in fileNames.
            int a = 0;
            if(getLocalFirmwareVersion()>0) {

                // The path is rebuilt from the version found by the scan, so it names exactly the
                // archive that was judged newest.
                String localPath = firmwareDir + "/Firmware." + getLocalFirmwareVersion() + ".zip";

                Log.d("AppUpdate", "Unzip: ___" + localPath);

                FileInputStream fileInputStream = new FileInputStream(localPath);

                ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(fileInputStream));

                while (true) {
                    ZipEntry zipEntry = zipInputStream.getNextEntry();
                    if (zipEntry != null) {
                        try {

                            Log.d("AppUpdate", "Unzip =" + zipEntry);
                            byte[] buffer = new byte[4096];
                            String name = zipEntry.getName();
                            // Recorded before the path check, so a rejected name still occupies a
                            // slot.
                            fileNames[a++] = name;

                            File saveFile = resolveInFirmwareDir(name);
                            // Entry names can contain folders, so parents are created before the
                            // output file is opened.
                            File parentFile = new File(saveFile.getParent());
                            if (!parentFile.exists()) {
                                Log.d("AppUpdate", "Unzip: mkdir");
                                parentFile.mkdirs();
                            }

                            FileOutputStream fileOutputStream = new FileOutputStream(saveFile);
                            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, buffer.length);

                            int len = -1;
                            // Returns -1 at the end of the current entry, not of the whole
                            // archive; getNextEntry then moves on.
                            while ((len = zipInputStream.read(buffer, 0, buffer.length)) != -1) {
                                bufferedOutputStream.write(buffer, 0, len);
                            }
                            bufferedOutputStream.flush();
                            bufferedOutputStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            result = false;
                            break;
                        }
                    } else {
                        break;
                    }
                }

                zipInputStream.close();
            }

            // Same extraction for the newest skymcu archive, continuing to fill fileNames after
            // the firmware entries.
            if(getLocalMcuVersion()>0) {

                String localPath = firmwareDir + "/skymcu." + getLocalMcuVersion() + ".zip";

                Log.d("AppUpdate", "Unzip: ___" + localPath);

                FileInputStream fileInputStream = new FileInputStream(localPath);

                ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(fileInputStream));

                while (true) {
                    ZipEntry zipEntry = zipInputStream.getNextEntry();
                    if (zipEntry != null) {
                        try {

                            Log.d("AppUpdate", "Unzip =" + zipEntry);
                            byte[] buffer = new byte[4096];
                            String name = zipEntry.getName();
                            fileNames[a++] = name;

                            File saveFile = resolveInFirmwareDir(name);
                            File parentFile = new File(saveFile.getParent());
                            if (!parentFile.exists()) {
                                Log.d("AppUpdate", "Unzip: mkdir");
                                parentFile.mkdirs();
                            }

                            FileOutputStream fileOutputStream = new FileOutputStream(saveFile);
                            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, buffer.length);

                            int len = -1;
                            while ((len = zipInputStream.read(buffer, 0, buffer.length)) != -1) {
                                bufferedOutputStream.write(buffer, 0, len);
                            }
                            bufferedOutputStream.flush();
                            bufferedOutputStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            result = false;
                            break;
                        }
                    } else {
                        break;
                    }
                }

                zipInputStream.close();
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Set by checkNetworkReachable and read by parseAppInfoJson to choose the mobile-data variant
     * of the update broadcast.
     */
    private static boolean usingMobileData = false;

    /**
     * Blocking, so it must run off the main thread. No active network, or one that is not
     * connected, gives false. On Wi-Fi it runs one system ping and treats exit status 0 as
     * reachable, while a five-second timer destroys the process if it hangs, which makes waitFor
     * return a non-zero status. Mobile data counts as reachable without a probe and sets
     * usingMobileData. Other network types and ping exceptions give false.
     */
    public static boolean checkNetworkReachable(){
        usingMobileData = false;
        ConnectivityManager connectivityManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        Log.d("AppUpdate","onClick: ============= info "+activeNetworkInfo);
        if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) return false;


        if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            try {
                // -c 1 sends a single echo request and -w 3 limits the whole run to three seconds.
                Process p = Runtime.getRuntime().exec("ping -c 1 -w 3 downloads.vendor.example");

                // kill the ping if it hangs
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        p.destroy();
                    }
                },5*1000);
                int status = p.waitFor();

                Log.d("AppUpdate","checkWifi: ===== status = "+status);

                // Destroying a process that has already exited has no effect; the timer may still
                // fire later and do the same.
                p.destroy();

                if (status == 0) {
                    return true;
                } else {
                    return false;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        } else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            usingMobileData = true;
            return true;
        }
        return false;
    }

    /**
     * An unreachable network broadcasts ACTION_CAN_NOT_UPDATE_APP and returns false. Otherwise it
     * fetches the app manifest, and parseAppInfoJson broadcasts either an update or "no new
     * version". An I/O exception returns false with no broadcast.
     */
    private boolean fetchAppInfo(){
        boolean isCanDownload = false;

        if(!checkNetworkReachable()){
            Log.d("AppUpdate","AppUpdateConnectionGet: =========== can not connect to app update");
            Intent in = new Intent();
            in.setAction("ACTION_CAN_NOT_UPDATE_APP");
            mContext.sendBroadcast(in);
            return isCanDownload;
        }

        String strResult = null;
        StringBuilder builder = new StringBuilder();
        try {
            URL url = new URL("http://downloads.vendor.example/download/QX704/release/SkyDVR.json");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            connection.connect();
            if(connection.getResponseCode()==HttpURLConnection.HTTP_OK){
                InputStream inputStream = connection.getInputStream();
                byte[]tmp = new byte[1024];
                int len = 0;
                while((len=inputStream.read(tmp))!=-1){
                    builder.append(new String(tmp,0,len,"utf-8"));
                }
                inputStream.close();
            }
            strResult = builder.toString();
            isCanDownload = parseAppInfoJson(strResult);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return isCanDownload;
    }

    /**
     * The last array entry wins, and apkName is stored for downloadApp and installApk. An update
     * is offered only when the device string matches and the build number is above the installed
     * version code. The broadcast then carries "build <n>", using a separate action on mobile data
     * so that the receiver can treat metered downloads differently.
     */
    private boolean parseAppInfoJson(String json){
        boolean isCanDownload = false;
        String device = null;
        String software_version = null;
        try {
            JSONArray array = new JSONArray(json);

                for(int i=0; i<array.length(); i++){
                    JSONObject object = array.getJSONObject(i);
                    device = object.getString("device");
                    // These values are discarded. Reading them still requires the keys to exist,
                    // because getString throws for a missing key.
                    object.getString("user_id");
                    object.getString("hardware_version");
                    software_version = object.getString("software_version");
                    apkName = object.getString("apk_name");
                    latestSoftwareVersion = software_version;
                }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(isDeviceMatch(device)&&isNewerVersion(software_version)){
            isCanDownload = true;
            Intent intent = new Intent();
            if(usingMobileData)
                intent.setAction("ACTION_CAN_UPDATE_MOBILE_TYPE");
            else
                intent.setAction("ACTION_CAM_UPDATE_APP");
            intent.putExtra("version","build "+software_version);
            mContext.sendBroadcast(intent);
        } else {
            Intent intent = new Intent();
            intent.setAction("ACTION_NO_APP_NEW_VERSION");
            mContext.sendBroadcast(intent);
        }
        return isCanDownload;
    }

    /**
     * Exact, case-sensitive comparison; a null device from a failed parse gives false.
     */
    private boolean isDeviceMatch(String device){
        return device!=null&&device.equals("skyworth dvr");
    }

    /**
     * Parses the manifest build as an int and compares it with the installed version code; null
     * gives false.
     */
    private boolean isNewerVersion(String ver){
        return ver!=null&&Integer.parseInt(ver)>getVersion();
    }


    /**
     * On API 28 and above it reads the long version code, below that the int versionCode. It falls
     * back to 1 when there is no context or the lookup throws. The final cast keeps only the low
     * 32 bits of the long value.
     */
    private int getVersion() {
        long flag = 1;
        Context context = mContext;
        if (context != null) {
            try {
                String pkName = context.getPackageName();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    flag = mContext.getPackageManager().getPackageInfo(pkName, 0).getLongVersionCode();
                } else {
                    flag = mContext.getPackageManager().getPackageInfo(pkName, 0).versionCode;
                }
            } catch (Exception e) {
                flag = 1;
            }
        } else {
            flag = 1;
        }
        Log.d("jdoe12345", "ver: " + flag);
        return (int) flag;
    }


    /**
     * Inner, non-static class, so installApk can read the outer apkName. Its own mContext field
     * hides the outer static one inside this class.
     */
    public class ApkDownloader {
        private Context mContext;
        private DownloadManager downloadManager;
        private long downloadId;
        private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onDownloadComplete();
            }
        };

        public ApkDownloader(Context context) {
            mContext = context;
        }

        /**
         * The system DownloadManager saves into the public Downloads folder under apkName, blocks
         * roaming, and shows a notification. The completion receiver is registered after enqueue
         * so that it exists before the download can finish.
         */
        public void enqueueDownload(String downloadUrl,String apkName) {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
            request.setAllowedOverRoaming(false);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            request.setTitle("SkyDVR");
            request.setDescription("Apk Downloading");
            request.setVisibleInDownloadsUi(true);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, apkName);
            downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
            downloadId = downloadManager.enqueue(request);

            // ACTION_DOWNLOAD_COMPLETE is sent for any finished download. The query below filters
            // by this instance's downloadId, so the status it reads belongs to this download.
            mContext.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }

        /**
         * Unregisters first, so each ApkDownloader handles only one completion. Statuses other
         * than success or failure do nothing.
         */
        private void onDownloadComplete() {
            mContext.unregisterReceiver(downloadReceiver);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor cursor = downloadManager.query(query);
            // A cancelled or removed download has no row, so nothing happens and only the cursor
            // is closed.
            if (cursor.moveToFirst()) {
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                switch (status) {
                    case DownloadManager.STATUS_SUCCESSFUL:
                        // 下载成功，进行文件安装或其他操作
                        installApk();
                        break;
                    case DownloadManager.STATUS_FAILED:
                        // 下载失败，处理错误
                        Toast.makeText(mContext, R.string.download_failed, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
            cursor.close();
        }

        private void installApk() {
            File apkFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), apkName);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri apkUri = FileProvider.getUriForFile(mContext, "com.dorlavia.dvr.fileprovider", apkFile);
                Intent installIntent = new Intent(Intent.ACTION_VIEW);
                installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                mContext.startActivity(installIntent);
            } else {
                Intent installIntent = new Intent(Intent.ACTION_VIEW);
                installIntent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(installIntent);
            }
        }
    }

    /**
     * Needs apkName from an earlier successful app manifest parse; the download URL is the release
     * folder plus that name.
     */
    public void downloadApp(){
        ApkDownloader apkDownloader = new ApkDownloader(mContext);
        String apkDownloadUrl = "http://downloads.vendor.example/download/QX704/release/" + apkName;
        apkDownloader.enqueueDownload(apkDownloadUrl,apkName);
    }

    /**
     * Runs the whole upgrade on one new thread: connect, unzip, UPGRADE_START, then for each
     * extracted file FILE_INFO_GET, TRANSFER_FILE_START, the data chunks and TRANSFER_FILE_FINISH,
     * and finally UPGRADE_FINISH. Every step waits for its acknowledgement and checks
     * transferPaused and errno before continuing. Failures abort on the device and broadcast
     * ACTION_FIRMWARE_TRANSFER_FAILED with a reason.
     */
    public void startUpgrade(){
        new Thread(){
            @Override
            public void run() {
                try {
                    mSocketService.connect();
                    // Cleared here so that a pause left over from an earlier run or disconnect
                    // does not end this run at once; the three-second sleep gives the connection
                    // time to come up.
                    transferPaused = false;
                    sleep(3000);
                } catch (InterruptedException e ) {
                    onUpgradeFailed("socket_connect_failed");
                    e.printStackTrace();
                    return;
                }
                // give up after three minutes unless the upgrade has finished
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if(!upgradeInProgress) {
                            transferPaused = true;
                        }
                    }
                }, 1000*60*3);

                // Unzipping happens before recording is stopped, so a bad archive fails without
                // interrupting the device.
                if (!unzipFirmware()){
                    onUpgradeFailed("unzip_error");
                    return;
                }


                // Recording is stopped before the device starts its upgrade; onUpgradeFailed sends
                // the matching start broadcast.
                Intent intent = new Intent();
                intent.setAction("ACTION_STOP_RECORDING");
                mContext.sendBroadcast(intent);

                // Both are reset before sending so that a stale acknowledgement cannot end the
                // wait below.
                errno = null;
                upgradeStartAcked = false;
                mSocketService.sendCommand("CMD_REMOTE_UPGRADE UPGRADE_START",false);
                waitUpgradeStartAck();



                // Checked before errno because a wait ended by a pause leaves errno null.
                if(transferPaused) {
                    onUpgradeFailed("pause");
                    return ;
                }

                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Success replies start with ERRNO_NONE; any other text is passed on as the
                // failure reason.
                if(!errno.startsWith("ERRNO_NONE")){
                    Log.d("AppUpdate","run: ===== err is "+errno);
                    onUpgradeFailed(errno);
                    return ;
                }

                int i = 0 ;
                String fileName = null;

                // i survives the loop, so the check after it can tell whether every slot was
                // handled.
                for(;i<fileNames.length;i++){
                    if(fileNames[i]==null) continue;
                    // The MCU binary is announced under the fixed name skymcu.bin whatever its
                    // entry name, and its offset is stored under that name too.
                    if(fileNames[i].startsWith("skymcu")&& fileNames[i].endsWith(".bin")) {
                        fileName = "skymcu.bin";
                    } else {
                        fileName = fileNames[i];
                    }
                    // The handler clears the flag only after it has stored this file's offset, so
                    // the offset can be read as soon as the wait returns.
                    fileInfoPending = true;
                    mSocketService.sendCommand("CMD_REMOTE_UPGRADE FILE_INFO_GET FILENAME:"+fileName,false);
                    waitFileInfoAck();

                    if(transferPaused) {
                        onUpgradeFailed("pause");
                        break;
                    }

                    errno = null;
                    transferStartAcked = false;
                    // The offset chosen by the CRC check picks RFBP:0 for zero and RFBP:1 for
                    // anything else, so a failed check always sends 0.
                    if(0== transferOffsets.get(fileName)){
                        mSocketService.sendCommand("CMD_REMOTE_UPGRADE TRANSFER_FILE_START FILENAME:"+fileName+" RFBP:0",false);
                    } else {
                        mSocketService.sendCommand("CMD_REMOTE_UPGRADE TRANSFER_FILE_START FILENAME:"+fileName+" RFBP:1",false);
                    }

                    waitFileStartAck();

                    if(transferPaused) {
                        Log.d("AppUpdate","run: ======== is pause transfer ");
                        mSocketService.sendCommand("CMD_REMOTE_UPGRADE TRANSFER_FILE_ABORT FILENAME:"+fileName,false);
                        onUpgradeFailed("pause");
                        break;
                    }

                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if(!errno.startsWith("ERRNO_NONE")){
                        Log.d("AppUpdate","run: ===== err is "+errno);
                        mSocketService.sendCommand("CMD_REMOTE_UPGRADE TRANSFER_FILE_ABORT FILENAME:"+fileName,false);
                        onUpgradeFailed(errno);
                        break ;
                    }

                    // Reset before sending the data so that only the acknowledgement for this
                    // file's TRANSFER_FILE_FINISH can end the wait below.
                    fileFinishAcked = false;
                    // Given the extracted name, which is the file on disk; the commands use
                    // fileName, which can differ for the MCU image.
                    if(!transferFile(fileNames[i])){
                        mSocketService.sendCommand("CMD_REMOTE_UPGRADE TRANSFER_FILE_ABORT FILENAME:"+fileName,false);
                        onUpgradeFailed("start_error");
                        break;
                    }
                    mSocketService.sendCommand("CMD_REMOTE_UPGRADE TRANSFER_FILE_FINISH FILENAME:"+fileName,false);
                    Log.d("AppUpdate","startTransferFirmware: ========== finished ====== !!!!!!!!!!!!!!!!!");

                    waitFileFinishAck();

                    // Breaking here leaves i below the array length, so the check after the loop
                    // reports failure.
                    if(transferPaused) {
                        mSocketService.sendCommand("CMD_REMOTE_UPGRADE TRANSFER_FILE_ABORT FILENAME:" + fileName, false);
                        break;
                    }
                }

                // i equals the length only when the loop ran through every slot without a break.
                // Example: with three slots and a break at i = 1, the failure branch runs.
                if(fileNames.length==i) {
                    Log.d("AppUpdate","startTransferFirmware: =================== transfer success !!!!!!!!!!!!!!!!");
                    // The device's UPGRADE_FINISH acknowledgement reaches the receiver, which
                    // calls onUpgradeFinished.
                    mSocketService.sendCommand("CMD_REMOTE_UPGRADE UPGRADE_FINISH",false);
                } else {
                    Log.d("AppUpdate","my__startTransferFirmware: ==================  transfer failed !!!!!!!!!! failed name = "+fileName);
                    onUpgradeFailed("length_error");
                }


            }
        }.start();
    }

    /**
     * Computes the CRC32 of the first expectedFinished bytes of the local file and compares it
     * with the CRC the device reported. Example: the device reports 7600 bytes, so the first 7600
     * local bytes must give the same CRC. A missing file or an I/O error gives false; the buffer
     * is sized to expectedFinished.
     */
    private boolean verifyFileCrc(String fileName,int expectedFinished,long expectedCrc){
        boolean result = false;
        File file = new File(firmwareDir+"/"+fileName);
        if(file.exists()){
            try {
                CRC32 crc32 = new CRC32();
                byte[] data = new byte[expectedFinished];
                InputStream inputStream = new FileInputStream(file);
                inputStream.read(data,0,expectedFinished);
                inputStream.close();
                crc32.update(data,0,expectedFinished);
                long localCrc = crc32.getValue();
                Log.d("AppUpdate","verifyFileInformation: local crc = "+ localCrc);
                if(expectedCrc==localCrc) result = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }


    /**
     * Returns true without sending for a file whose kind is not pending. Otherwise it reads from
     * the stored offset in 3800-byte chunks, each sent with its own CRC32 and length and each
     * waiting for its acknowledgement. A CRC error retries the chunk up to three times, and any
     * other failure stops the loop. If the whole file went through, it sends TRANSFER_DATA_FINISH
     * and returns true unless a pause arrived; otherwise it sends TRANSFER_DATA_ABORT and returns
     * false.
     */
    public boolean transferFile(String fileName) {
        Log.d("AppUpdate","startTransferFirmware: ========== start transfer firmware");

        dataFinishAcked = false;

        try {
            File file = new File(firmwareDir+"/"+fileName);

            String name = null;
            // name is the key under which the command and the resume offset are tracked:
            // skymcu.bin for the MCU binary, the entry name itself for firmware .img and .verify
            // files.
            if(fileName.startsWith("skymcu")&&fileName.endsWith(".bin")) {
                if(mcuTransferPending) {
                    name = "skymcu.bin";
                } else {
                    return true;
                }
            } else if(fileName.startsWith("Firmware")&&(fileName.endsWith(".img")||fileName.endsWith(".verify"))){
                if(firmwareTransferPending) {
                    name = fileName;
                } else {
                    return true;
                }
            }
            FileInputStream inputStream = new FileInputStream(file);

            // Skips the bytes the device already holds, using the offset that the FILE_INFO_GET
            // handler stored for this name.
            inputStream.skip(transferOffsets.get(name));

            long fileLen = file.length();
            Log.d("AppUpdate","startTransferFirmware: ====== file len = "+fileLen);
            long dataLen;
            CRC32 crc32 = new CRC32();
            // Example: a 10000-byte file sent from offset 0 goes out as 3800, 3800 and 2400 bytes,
            // with progress 38, 76 and 100.
            byte[]data = new byte[3800];
            long finished = 0 + transferOffsets.get(name);
            Intent intent = new Intent();
            intent.setAction("ACTION_FIRMWARE_TRANSFER_PROGRESS");
            while((dataLen = inputStream.read(data))!=-1){
                // Reset for each chunk so that the CRC covers only this chunk's bytes, which is
                // what the device checks.
                crc32.reset();
                crc32.update(data,0,(int) dataLen);
                long crc = crc32.getValue();
                finished+=dataLen;
                Log.d("AppUpdate","startTransferFirmware: ========== "+finished+" finish = "+finished*100/fileLen);
                // Set before sending so that the receiver's acknowledgement, which clears it, ends
                // waitDataAck.
                dataTransferring = true;
                mSocketService.sendData("CMD_REMOTE_UPGRADE TRANSFER_DATA_START FILENAME:"+name+" CRC:"+crc+" DATA_LEN:"+dataLen+" DATA:",data,(int) dataLen);
                intent.putExtra("finished",(int) (finished*100/fileLen));
                mContext.sendBroadcast(intent);
                waitDataAck();
                // A positive acknowledgement moves straight on to the next chunk.
                if(dataAcked){
                    continue;
                }
                // resend the chunk up to three times on a CRC error
                if(errno.equals("ERRNO_CRC_ERROR")){
                    for(int i=0;i<3;i++) {
                        dataTransferring = true;
                        mSocketService.sendData("CMD_REMOTE_UPGRADE TRANSFER_DATA_START FILENAME:" + name + " CRC:" + crc + " DATA_LEN:" + dataLen + " DATA:", data, (int) dataLen);
                        waitDataAck();
                        if(dataAcked) break;
                    }
                    if(dataAcked){
                        continue;
                    }
                }
                break;
            }
            inputStream.close();
            // Matches only when every chunk was acknowledged and the read reached end of file; the
            // offset is included because finished started from it.
            if(finished==fileLen){
                mSocketService.sendCommand("CMD_REMOTE_UPGRADE TRANSFER_DATA_FINISH FILENAME:"+name,false);
                Log.d("AppUpdate","startTransferFirmware: ========== transfer data finished  ====== !!!!!!!!!!!!!!!!!");
                waitDataFinishAck();
                // A pause during the finish wait turns an otherwise complete transfer into false.
                return !transferPaused;
            } else {
                mSocketService.sendCommand("CMD_REMOTE_UPGRADE TRANSFER_DATA_ABORT FILENAME:" + name,false);
                Log.d("AppUpdate","startTransferFirmware: ========== transfer data failed ====== ");
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs on the receiver's thread when the device acknowledges UPGRADE_FINISH. Setting
     * upgradeInProgress stops the three-minute timer from pausing the run; the UI is then told and
     * the socket's upgrade state is reset.
     */
    private void onUpgradeFinished(){

        upgradeInProgress = true;

        Intent intent = new Intent("ACTION_FIRMWARE_TRANSFER_FINISHED");
        mContext.sendBroadcast(intent);
        mSocketService.resetUpgradeState();
    }

    /**
     * Aborts the upgrade on the device, restarts recording, sends the on-key respond command, and
     * reports the reason under the "error" extra. The parameter hides the errno field, so the
     * field is left unchanged.
     */
    private void onUpgradeFailed(String errno){
        upgradeInProgress = false;
        mSocketService.sendCommand("CMD_REMOTE_UPGRADE UPGRADE_ABORT",false);
        Intent in = new Intent();
        in.setAction("ACTION_START_RECORDING");
        mContext.sendBroadcast(in);
        mSocketService.sendCommand("CMD_Control_Onkey_Respond:On",false);
        Intent intent = new Intent("ACTION_FIRMWARE_TRANSFER_FAILED");
        intent.putExtra("error",errno);
        mContext.sendBroadcast(intent);
        mSocketService.resetUpgradeState();
    }

    /**
     * Polls every 10 ms. None of these waits has a timeout of its own; only the three-minute timer
     * or a disconnect ends one if no acknowledgement ever comes.
     */
    private void waitFileInfoAck(){
        while(fileInfoPending){
            try {
                Thread.sleep(10);
                if(transferPaused) return ;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ends when the receiver clears dataTransferring. On a pause it forces dataAcked false so that
     * transferFile treats the chunk as failed.
     */
    private void waitDataAck(){
        while(dataTransferring){
            try {
                Thread.sleep(10);
                if(transferPaused) {
                    dataAcked = false;
                    return ;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ends when the TRANSFER_FILE_START acknowledgement has stored errno and set the flag, or on a
     * pause.
     */
    private void waitFileStartAck(){
        while(!transferStartAcked){
            try {
                Thread.sleep(10);
                if(transferPaused) return ;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ends when the UPGRADE_START acknowledgement has stored errno and set the flag, or on a
     * pause.
     */
    private void waitUpgradeStartAck(){
        while(!upgradeStartAcked){
            try {
                Thread.sleep(10);
                if(transferPaused) return ;

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ends when the TRANSFER_FILE_FINISH acknowledgement arrives or on a pause; the caller checks
     * transferPaused to tell which.
     */
    private void waitFileFinishAck(){
        while(!fileFinishAcked){
            try {
                Thread.sleep(10);
                if(transferPaused) return ;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ends when the TRANSFER_DATA_FINISH acknowledgement arrives or on a pause; transferFile turns
     * the pause into false.
     */
    private void waitDataFinishAck(){
        while(!dataFinishAcked){
            try {
                Thread.sleep(10);
                if(transferPaused) return ;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns device replies into flag changes for the waiting upgrade thread. For replies that
     * carry a code, the text after "ERRNO:" is taken; for example "... ERRNO:ERRNO_NONE" gives
     * "ERRNO_NONE".
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("AppUpdate","onReceive: ========= action = "+intent.getAction());
            // A disconnect pauses every wait and clears both pending flags, so any further
            // transferFile call returns at once without sending.
            if("SOCKET_DISCONNECT".equals(intent.getAction())) {
                socketConnected = false;
                transferPaused = true;
                mcuTransferPending = false;
                firmwareTransferPending = false;
            }

            if("CMD_REMOTE_UPGRADE_ACK TRANSFER_DATA_START".equals(intent.getAction())) {
                String msg = intent.getStringExtra("msg");

                // Adding 6, the length of "ERRNO:", moves the index past the marker to the code
                // itself.
                String tmp = msg.substring(msg.indexOf("ERRNO:")+6);
                // An exact match is needed here, while the upgrade thread only checks the prefix
                // of errno for other replies.
                if(tmp.equals("ERRNO_NONE")) {
                    dataAcked = true;
                } else {
                    errno = tmp;
                    dataAcked = false;
                }
                // Cleared last: the volatile write publishes dataAcked and errno to the thread
                // spinning on this flag before it reads them.
                dataTransferring = false;
                Log.d("AppUpdate","dealMsg: ================ set transferflag "+tmp);
            }

            if("CMD_REMOTE_UPGRADE_ACK TRANSFER_DATA_FINISH ".equals(intent.getAction())) {
                dataFinishAcked = true;
            }

            if("CMD_REMOTE_UPGRADE_ACK TRANSFER_FILE_FINISH".equals(intent.getAction())) {
                fileFinishAcked = true;
                Log.d("AppUpdate","dealMsg: ================ set transfer finish flag");
            }

            if("CMD_REMOTE_UPGRADE_ACK TRANSFER_FILE_START".equals(intent.getAction())) {
                String msg = intent.getStringExtra("msg");

                String tmp = msg.substring(msg.indexOf("ERRNO:")+6);
                Log.d("AppUpdate","onReceive: ========= tarnsfer file start errno = "+tmp);
                // errno is written before the volatile flag for the same reason, so
                // waitFileStartAck's caller sees the new code.
                errno = tmp;
                transferStartAcked = true;
            }

            // The FILE_INFO_GET reply goes to mHandler, which verifies the local CRC and stores
            // the resume offset.
            if("CMD_REMOTE_UPGRADE_ACK FILE_INFO_GET".equals(intent.getAction())) {
                String msg = intent.getStringExtra("msg");
                Message message = new Message();
                message.what = 0;
                message.obj = msg;
                mHandler.sendMessage(message);
            }

            if("CMD_REMOTE_UPGRADE_ACK UPGRADE_START ERRNO".equals(intent.getAction())) {
                String msg = intent.getStringExtra("msg");

                String err = msg.substring(msg.indexOf("ERRNO:")+6) ;
                Log.d("AppUpdate","onReceive: ========= upgrade  start errno = "+err);

                // Written before upgradeStartAcked so that startUpgrade reads this code once its
                // wait ends.
                errno = err;
                upgradeStartAcked = true;
            }

            // Only this acknowledgement marks the upgrade as finished; sending UPGRADE_FINISH
            // alone does not.
            if("CMD_REMOTE_UPGRADE_ACK UPGRADE_FINISH".equals(intent.getAction())) {

                onUpgradeFinished();
            }
        }
    };

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the instance. It
     * parses a reply of the form "FILENAME:<name> SIZE:<n> CRC:<c> ERRNO...". Example:
     * "FILENAME:skymcu.bin SIZE:7600 CRC:123 ERRNO:..." gives skymcu.bin, 7600 and 123.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message message) {
            if(message.what==0){
                String msg = message.obj.toString();
                // The offsets 9, 5 and 4 are the lengths of "FILENAME:", "SIZE:" and "CRC:", and
                // each field ends at the space before the next marker.
                String fileName = msg.substring(msg.indexOf("FILENAME:")+9,msg.indexOf(" SIZE:"));
                int finished = Integer.parseInt(msg.substring(msg.indexOf("SIZE:")+5,msg.indexOf(" CRC")));
                long tmpCrc = Long.parseLong(msg.substring(msg.indexOf("CRC:")+4,msg.indexOf(" ERRNO")));

                // resume from the device's offset only if the local data up to it matches
                if(AppUpdateManager.this.verifyFileCrc(fileName,finished,tmpCrc)) {
                    Log.d("AppUpdate", "onReceive: ====== success " + " filename = " + fileName + " progress = " + finished + "  crc = " + tmpCrc);
                    setTransferOffset(fileName,finished);
                } else {
                    Log.d("AppUpdate", "onReceive: ====== failed " + " filename = " + fileName + " progress = " + finished + "  crc = " + tmpCrc);
                    setTransferOffset(fileName,0);
                }

                // Cleared only after the offset is stored; the volatile write makes the map update
                // visible to the upgrade thread once waitFileInfoAck returns.
                fileInfoPending = false;
            }
        }
    };

    /**
     * Keyed by the command name, so it must be skymcu.bin for the MCU image. Both the handler and
     * outside callers use it.
     */
    public void setTransferOffset(String fileName,long offset){
        transferOffsets.put(fileName,offset);
    }

    /**
     * Must be set before startUpgrade for firmware files to be sent; a socket disconnect clears
     * it.
     */
    public void setFirmwareTransferPending(boolean transferPending) {
        this.firmwareTransferPending = transferPending;
    }

    /**
     * Must be set before startUpgrade for the MCU binary to be sent; a socket disconnect clears
     * it.
     */
    public void setMcuTransferPending(boolean transferPending) {
        this.mcuTransferPending = transferPending;
    }
}
