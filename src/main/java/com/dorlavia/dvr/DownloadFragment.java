/*
 * Shows the dashcam's recorded files of one kind (normal, lock or picture) in a four-column grid,
 * grouped under date headers, and lets the user select rows and download them. refresh rebuilds
 * the list. It takes the models for the current type and front/rear mode from DownloadService,
 * classifies each one with checkFile against the local video, photo and temp folders, and groups
 * rows by the first eight characters of the file name. The adapter maps flat grid positions to a
 * group and a row through mHeaderIndex. Selection lives in each model's flag and in the fragment's
 * count and size fields, which the adapter's click listeners update and setTitleName displays.
 * Progress, finish and pause broadcasts from the download service, and socket messages, reach the
 * list through mReceiver.
 */
package com.dorlavia.dvr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.dorlavia.dvr.DownLoadServer.DownloadService;
import com.dorlavia.dvr.MyVideoThumbLoader.MainApplication;
import com.dorlavia.dvr.qx704.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DownloadFragment extends Fragment {
    /**
     * dealSocketRevMsg matches CMD_GETCAMFILENAME, CMD_DELSUCCESS and CMD_ACK_GETCAMFILE as
     * prefixes of the incoming socket text, so extra text after the prefix is allowed.
     */
    public static final String CMD_DELFAULT = "CMD_DELFAULT";
    public static final String CMD_DELSUCCESS = "CMD_DELSUCCESS";
    public static final String CMD_GETCAMFILENAME = "CMD_GETCAMFILENAME";
    public static final String CMD_ACK_GETCAMFILE = "CMD_ACK_GETCAMFILE";

    /**
     * These are the values of mDownLoadType. setTitleName and refresh switch on them by equals.
     * initList compares them by reference, which holds once refresh has stored one of these
     * constant instances back into mDownLoadType.
     */
    private static final String TYPE_NORMAL = "normal";
    private static final String TYPE_LOCK = "lock";
    private static final String TYPE_PICTURE = "picture";

    /**
     * These are message codes for mHandler, posted by dealSocketRevMsg.
     */
    private static final int MSG_LOAD_FINISH = 0;
    private static final int MSG_DELETE_FINISH = 1;
    private static final int MSG_IMAGE_FINISH = 2;
    private static final int MSG_FILELOAD_FINISH = 3;

    static final String TAG = "DownloadFragment";

    public static final int MAX_DOWNLOAD_COUNT = 1;
    /**
     * mMode only ever holds one of these two constant instances, so the tab listeners and initList
     * can compare it with == and !=.
     */
    static final String FRONT = "_F";
    static final String BEHIND = "_R";
    /** 磁盘空间阈值为500M **/
    private final long REMAIN_SPACE = 500 * 1024 * 1024;

    private String mStoragePathVideo = Environment.getExternalStorageDirectory() + "/SkyDVR/DVRVideo";
    private String mStoragePathPhoto = Environment.getExternalStorageDirectory() + "/SkyDVR/DVRPhoto";
    private String mDownLoadType = null;
    private String mMode = null;

    /**
     * This is the flat list of every row shown. The same model objects also sit inside the groups
     * of mDownLoadDataList, so a flag changed through one list is seen through the other.
     */
    private ArrayList<DownLoadModel> mDownLoadInfoList = new ArrayList<DownLoadModel>();
    private DownloadAdapterWrapper mDownloadAdapter;
    private ImageView mNoFilePic = null;
    private TextView mNoFileText;
    private RecyclerView mRecyclerView;
    private TextView mFrontTextColor;
    private TextView mBehidTextColor;
    private View mFrontUnderLine;
    private View mBehindUnderLine;
    private LinearLayout mModeChoiceLayout;
    private LinearLayout mFrontLayout;
    private LinearLayout mBehindLayout;

    // 等待加载动画
    private LinearLayout mLoadingProgress;
    // 列表中未下载的元素个数
    private int mTotalUnDownLoadCount = 0;
    // 多选时，选中的元素个数
    private int mChoiceDownLoadCount = 0;
    // 多选时，选中的元素总大小
    private long mChoiceDownLoadSize = 0;

    /**
     * bulkDownload sets this to the lowest index of a selected row, or to the list size when
     * nothing is selected.
     */
    private int mCurrentDelPosition = -1;
    // 是否处于编辑模式
    private boolean mIsEdit = false;
    /**
     * The front and rear tab listeners set this just before calling refresh. refresh then keeps
     * the chosen mode and clears the flag, while any other caller of refresh resets the mode to
     * front.
     */
    private boolean mIsChange = false;

    private ArrayList<DownLoadModel> mBulkDownLoadList = new ArrayList<DownLoadModel>();
    private DisplayImageOptions mOptions;
    /**
     * This is set to 240 by 144 in onCreateView and passed as the target size to every thumbnail
     * loadImage call.
     */
    private ImageSize mImageSize;
    /**
     * This is the grouped list, one DownloadGroup per date. The adapter holds this same list
     * object, so refresh and close only need to refill or clear it and then notify.
     */
    private List<DownloadGroup> mDownLoadDataList = new ArrayList<>();
    private ImageLoader mImageLoader = ImageLoader.getInstance();
    private SocketService mSocketService = SocketService.getInstance();
    /**
     * onSaveInstanceState stores isHidden() under this key.
     */
    private static final String STATE_SAVE_IS_HIDDEN = "STATE_SAVE_IS_HIDDEN";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // A non-null bundle means the fragment is being recreated from saved state. It hides
        // itself at once with its own transaction, whatever the saved flag says.
        if (savedInstanceState != null) {
            savedInstanceState.getBoolean(STATE_SAVE_IS_HIDDEN);

            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.hide(this);
            ft.commit();
        }
        // 初始化UniversalImageLoader
        this.initImageLoader();

        // 注册广播
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_UPDATE");
        filter.addAction("ACTION_PAUSE");
        filter.addAction("ACTION_FINISHED");
        filter.addAction("CMD_ACK_GET_Control_Recording_IDLE");
        filter.addAction("CMD_UPDATE_VIDEO_LIST");
        filter.addAction("CMD_UPDATE_LOCK_VIDEO_LIST");
        filter.addAction("ACTION_DOWNLOAD_FRAGMENT");
        // The receiver is registered here and unregistered in onDestroy, so it stays active across
        // hide and show as well as across view recreation.
        getActivity().registerReceiver(mReceiver, filter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(STATE_SAVE_IS_HIDDEN, isHidden());
        super.onSaveInstanceState(outState);
    }
    /*
     * 初始化UniversalImageLoader
     */
    private void initImageLoader() {
        // The loader is a shared singleton that onDestroy destroys, so it is initialised again
        // through MainApplication whenever it is found uninitialised.
        if (!this.mImageLoader.isInited()) {
            MainApplication.getInstance().initImageLoader();
        }

        // Thumbnails are cached on disk only, never in memory. This is why getDiscCacheImage looks
        // them up in the disk cache, and why the adapter rebinds after a load completes so that
        // the newly cached file is found.
        this.mOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.img_nopic_01)
                .showImageOnFail(R.drawable.img_nopic_01)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();      // 构建完成
    }

    BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive, intent.getAction(): "+intent.getAction());
            if ("ACTION_UPDATE".equals(intent.getAction())) {// 更新进度
                // A missing "finished" extra counts as 0 percent.
                int finished = intent.getIntExtra("finished", 0);
                DownLoadModel file = (DownLoadModel) intent.getSerializableExtra("fileInfo");
                mDownloadAdapter.updateProgress(file, finished);
            } else if ("ACTION_FINISHED".equals(intent.getAction())) {// 下载结束
                Log.d(TAG, "下载结束");
                DownLoadModel file = (DownLoadModel) intent.getSerializableExtra("fileInfo");
                mDownloadAdapter.update(file);
                CustomToast.makeText(getActivity(), 0, file.getFileName() + " " + getActivity().getString(R.string.download_complete_msg), 0).show();
            } else if ("ACTION_PAUSE".equals(intent.getAction())) {// 暂停下载
                DownLoadModel file = (DownLoadModel) intent.getSerializableExtra("fileInfo");
                mDownloadAdapter.setPauseFlags(file);
            } else if ("ACTION_DOWNLOAD_FRAGMENT".equals(intent.getAction())) {// 处理由socket发送过来的消息
                String msg = intent.getStringExtra("msg");
                dealSocketRevMsg(msg);
            } else if ("CMD_ACK_GET_Control_Recording_IDLE".equals(intent.getAction())) { // 录像空闲时显示列表
                String revMessage = intent.getStringExtra("msg");
                // Only a reply that starts with the idle text ends the wait. Any other recording
                // state leaves the spinner as it is.
                if (revMessage.startsWith("CMD_ACK_GET_Control_Recording_IDLE")) {
                    initShowItem(true);
                }
            }else if ("CMD_UPDATE_VIDEO_LIST".equals(intent.getAction()) || "CMD_UPDATE_LOCK_VIDEO_LIST".equals(intent.getAction()))
            {
                initShowItem(true);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.download_layout, container, false);
        // Every thumbnail request made by this view is scaled toward this 240 by 144 size.
        this.mImageSize = new ImageSize(240, 144);

        mNoFileText = (TextView) view.findViewById(R.id.tv_no_file);
        mNoFilePic = (ImageView) view.findViewById(R.id.no_file_pic);
        mDownLoadType = getArguments().getString("param");
        // Every new view starts on the front tab. refresh also resets to front unless a tab click
        // set mIsChange.
        mMode = FRONT;

        mRecyclerView = (RecyclerView) view.findViewById(R.id.gvPhotoMember);
        // The grid has four columns. The adapter's span lookup makes every date header span all
        // four columns.
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(),4));
        this.mDownloadAdapter = new DownloadAdapterWrapper(getActivity(), this.mDownLoadDataList);
        this.mRecyclerView.setAdapter(mDownloadAdapter);


        mFrontTextColor = (TextView)view.findViewById(R.id.tv_front);
        mBehidTextColor = (TextView)view.findViewById(R.id.tv_behind);
        mFrontUnderLine = view.findViewById(R.id.ul_front);
        mBehindUnderLine = view.findViewById(R.id.ul_behind);
        mModeChoiceLayout = (LinearLayout) view.findViewById(R.id.ll_mode_choick);
        mFrontLayout = (LinearLayout)view.findViewById(R.id.ll_front);
        mBehindLayout = (LinearLayout)view.findViewById(R.id.ll_behind);
        mLoadingProgress = (LinearLayout)view.findViewById(R.id.pb);

        if (mDownLoadType != TYPE_PICTURE) {
            mModeChoiceLayout.setVisibility(View.VISIBLE);
        } else {
            mModeChoiceLayout.setVisibility(View.GONE);
        }

        mFrontLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener reacts only when the mode actually changes. Setting mIsChange
                // before refresh stops refresh from switching straight back to front.
                if (mMode !=FRONT) {
                    mMode = FRONT;
                    mIsChange = true;
                    mBehidTextColor.setTextColor(mBehidTextColor.getResources().getColor(R.color.gray));
                    mBehindUnderLine.setVisibility(View.GONE);
                    mFrontTextColor.setTextColor(mFrontTextColor.getResources().getColor(R.color.colorAccent));
                    mFrontUnderLine.setVisibility(View.VISIBLE);
                    refresh(mDownLoadType);
                }
            }
        });

        mBehindLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mMode!=BEHIND) {
                    mMode = BEHIND;
                    mIsChange = true;
                    mFrontTextColor.setTextColor(mFrontTextColor.getResources().getColor(R.color.gray));
                    mFrontUnderLine.setVisibility(View.GONE);
                    mBehidTextColor.setTextColor(mBehidTextColor.getResources().getColor(R.color.colorAccent));
                    mBehindUnderLine.setVisibility(View.VISIBLE);
                    refresh(mDownLoadType);
                }
            }
        });
        // This first load clears the lists, sets the title and fills the grid from DownloadService
        // for the type passed in the "param" argument.
        refresh(mDownLoadType);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Log.d(TAG, "onHiddenChanged, hidden: " + hidden);
        super.onHiddenChanged(hidden);
        // When the fragment is hidden it broadcasts ACTION_START_RECORDING and turns the
        // activity's edit control back on. When it is shown again, the list is rebuilt from
        // scratch.
        if (hidden) {// 不在最前端界面显示
            Intent intent = new Intent();
            intent.setAction("ACTION_START_RECORDING");
            getContext().sendBroadcast(intent);
            ((MainActivity)getActivity()).changeEditEnable(true);
        } else {
            refresh(mDownLoadType);
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        Log.d(TAG, "整个程序停止时暂停下载");
        // This matches the registration in onCreate. If it were left out, a receiver that refers
        // to this dead fragment would stay registered.
        getActivity().unregisterReceiver(mReceiver);

        if (this.mImageLoader.isInited()) {
            // This destroys the shared loader singleton. The next initImageLoader call sees it
            // uninitialised and sets it up again.
            this.mImageLoader.destroy();
        }

        mDownLoadDataList.clear();
        mDownLoadInfoList.clear();
        mBulkDownLoadList.clear();

        super.onDestroy();
    }

    /**
     * The socket text is routed by its prefix to mHandler. Any other text is ignored. A null msg
     * would make startsWith throw a NullPointerException.
     */
    private void dealSocketRevMsg(String msg) {
        Message rawMessage = new Message();
        if (msg.startsWith(CMD_GETCAMFILENAME)) {
            rawMessage.what = MSG_LOAD_FINISH;
            rawMessage.obj = msg;
            mHandler.sendMessage(rawMessage);
        }else if (msg.startsWith(CMD_DELSUCCESS)) {
            rawMessage.what = MSG_DELETE_FINISH;
            rawMessage.obj = msg;
            mHandler.sendMessage(rawMessage);
        }else if (msg.startsWith(CMD_ACK_GETCAMFILE)) {
            mHandler.sendEmptyMessage(MSG_FILELOAD_FINISH);
        }
    }

    /**
     * 界面进入编辑模式
     * @param clear 为true表示显示选择框，为false表示隐藏选择框
     */
    public void reciveSelect(boolean clear){
        // mClick decides in setViewHolder whether enabled checkboxes are shown. The tabs are
        // disabled so that the mode, and with it the list, cannot change while rows are selected.
        mIsEdit = true;

        mDownloadAdapter.mClick = clear;

        mFrontLayout.setEnabled(false);
        mBehindLayout.setEnabled(false);

        mDownloadAdapter.notifyDataSetChanged();
    }

    /**
     * 界面退出编辑模式
     * @param clear 为true表示显示选择框，为false表示隐藏选择框
     */
    public void reciveCancle(boolean clear){
        // Every row in the flat list is unflagged. Because the groups hold the same objects, the
        // grid shows all rows unchecked after the notify.
        mIsEdit = false;
        for (DownLoadModel mode : mDownLoadInfoList) {
            mode.setFlag(false);
        }
        mDownloadAdapter.mClick = clear;

        this.mChoiceDownLoadCount = 0;
        this.mChoiceDownLoadSize = 0;
        this.setTitleName();

        mFrontLayout.setEnabled(true);
        mBehindLayout.setEnabled(true);

        mDownloadAdapter.notifyDataSetChanged();
    }

    /**
     * 界面是否全选
     * @param isCheck 为true表示全选，为false表示全取消
     */
    public void reciveSelectAll(boolean isCheck) {
        // Paused, loading and open rows are skipped. The count is then taken from
        // mTotalUnDownLoadCount, which initList counts by the same rule. Sizes are parsed as long
        // and summed into a long.
        mChoiceDownLoadSize = 0;
        for (DownLoadModel info : mDownLoadInfoList) {
            if (isCheck) {
                if (info.getType() == DownLoadModel.TYPE_PAUSE || info.getType() == DownLoadModel.TYPE_LOADING
                        ||info.getType() == DownLoadModel.TYPE_OPEN) {
                    continue;
                }
                info.setFlag(true);
                mChoiceDownLoadSize += Long.parseLong(info.getDownloadSize());
            } else {
                info.setFlag(false);
            }
        }

        if (isCheck) {
            this.mChoiceDownLoadCount = this.mTotalUnDownLoadCount;
            // The download button is enabled only when at least one row could be selected.
            // Deselecting all leaves the size at the 0 set at the top of the method.
            if(mChoiceDownLoadCount   > 0)
                ((MainActivity)getActivity()).changeDownloadEnable(true);
        } else {
            this.mChoiceDownLoadCount = 0;
            ((MainActivity)getActivity()).changeDownloadEnable(false);
        }
        this.setTitleName();
        this.mDownloadAdapter.notifyDataSetChanged();
    }

    /**
     * 判断可用手机空间是否够下载
     * @return true表示够下载，false表示不够下载
     */
    public boolean checkDownSpace() {
        StatFs sf = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Both values are widened to long before they are multiplied, so large volumes do not
        // overflow int arithmetic.
        long availableSize = (long) sf.getBlockSize() * (long) sf.getAvailableBlocks();
        String fileUnitString = Formatter.formatFileSize(getActivity(), availableSize);
        String chooseFileSizeString = Formatter.formatFileSize(getActivity(), mChoiceDownLoadSize);
        // The test keeps at least 500 MiB free after the download. For example, with 2,147,483,648
        // bytes available and 1,610,612,736 selected, the remainder of 536,870,912 is above
        // 524,288,000, so the result is true. Selecting 1,700,000,000 bytes instead leaves
        // 447,483,648 and gives false.
        if (availableSize > REMAIN_SPACE && availableSize >= mChoiceDownLoadSize && (availableSize - mChoiceDownLoadSize) > REMAIN_SPACE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 下载所有选中的文件
     */
    public void bulkDownload() {
        // The walk runs from the last row to the first. Each flagged row is marked paused,
        // enqueued with DownloadService, and passed to downloadFile, which leaves it marked
        // loading.
        mCurrentDelPosition = mDownLoadInfoList.size();
        for (int i = mCurrentDelPosition - 1; i > -1; i--) {
            DownLoadModel file = mDownLoadInfoList.get(i);
            if (file.getFlag()) {
                file.setType(DownLoadModel.TYPE_PAUSE);
                DownloadService.enqueue(file);
                this.downloadFile(file, this.getContext());
                mCurrentDelPosition = i;
            }
        }

        mDownloadAdapter.notifyDataSetChanged();

    }

    /**
     * 下载文件
     * @param file 下载的文件信息
     * @param context 用于启动下载服务
     */
    public void downloadFile(DownLoadModel file, Context context) {
        // initFileAndXml must run before checkFile. It creates the temp data file, so checkFile
        // finds it in the temp folder and takes the progress from the file's length instead of
        // resetting the row to unchecked at 0 percent.
        this.initFileAndXml(file);
        this.checkFile(file);
        // The started row can no longer be selected, so the total that select-all copies into
        // mChoiceDownLoadCount drops by one.
        mTotalUnDownLoadCount--;
        // 等待下载
        file.setType(DownLoadModel.TYPE_LOADING);
        file.setLoadStatus(true);
        Log.i(TAG , "downloadFile:" + file.toString());
        // The model travels to DownloadService as a serializable "fileInfo" extra with action
        // ACTION_START. The service's later broadcasts carry the same extra back to mReceiver.
        Intent intent = new Intent(this.getActivity(), DownloadService.class);
        intent.setAction("ACTION_START");
        intent.putExtra("fileInfo", file);
        context.startService(intent);
    }

    /**
     * 检查本地文件，设置文件的下载状态
     * @param file 下载的文件信息
     */
    private void checkFile(DownLoadModel file) {
        // The folders are checked in a fixed order: video, photo, temp, then none. Each successful
        // findFiles call has already set the finished percentage from the local file's length,
        // which the first two branches then overwrite with 100.
        if (findFiles(mStoragePathVideo, file)) {
            String fullPathName = "file://" + mStoragePathVideo + "/" + file.getFileName();
            file.setFlag(false);
            file.setFinished(100);
            file.setType(DownLoadModel.TYPE_OPEN);
        } else if (findFiles(mStoragePathPhoto, file)) {
            String fullPathName = "file://" + mStoragePathPhoto + "/" + file.getFileName();
            file.setFlag(false);
            file.setFinished(100);
            file.setType(DownLoadModel.TYPE_OPEN);
        } else if (findFiles(DownloadService.TEMP_DIR, file)) {
            // 临时文件存在且正在下载时保持原状态
            if (file.getType() == DownLoadModel.TYPE_LOADING) {
                return;
            }
            file.setType(DownLoadModel.TYPE_PAUSE);
            file.setFlag(false);
        } else {
            // With no local copy anywhere, the row can be selected again and shows 0 percent.
            file.setFlag(false);
            file.setFinished(0);
            file.setType(DownLoadModel.TYPE_NOCHECKED);
        }
    }

    /**
     * 初始化下载文件，如果文件不存在就创建
     * @param file 下载的文件信息
     */
    private void initFileAndXml(DownLoadModel file) {
        // Both the data name and the xml name must resolve inside TEMP_DIR. Otherwise nothing is
        // created.
        if (!isWithinDir(DownloadService.TEMP_DIR, new File(DownloadService.TEMP_DIR, file.getFileName()))
                || !isWithinDir(DownloadService.TEMP_DIR, new File(DownloadService.TEMP_DIR, file.getXmlFileName()))) {
            return;
        }
        // 检测临时文件是否存在
        if (!findFiles(DownloadService.TEMP_DIR, file) || !findFiles(DownloadService.TEMP_DIR, file)) {
            File tempFile = null;
            // 若果视频已存在则删除xml文件
            if (findFiles(DownloadService.TEMP_DIR, file)) {
                tempFile = new File(DownloadService.TEMP_DIR, file.getXmlFileName());
                if (tempFile.exists()) tempFile.delete();
            }
            // 否则删除临时视频文件
            else {
                tempFile = new File(DownloadService.TEMP_DIR, file.getFileName());
                if (tempFile.exists()) tempFile.delete();
            }
            // 创建xml文件
            FileOutputStream fos = null;
            // The xml record is created and written first, then the empty data file. A false from
            // createNewFile, which means the file already exists, or an IOException stops the
            // method at that step.
            tempFile = new File(DownloadService.TEMP_DIR, file.getXmlFileName());
            try {
                if (!tempFile.createNewFile()) return;
            } catch (IOException e1) {
                System.out.println(e1);
                return;
            }
            // 初始化xml信息文件为 0:0&
            try {
                fos = new FileOutputStream(tempFile);
            } catch (IOException e) {
                System.out.println(e);
                return;
            }
            try {
                // Every new xml record starts with the literal text 0:0&.
                fos.write("0:0&".getBytes());
                fos.close();
            } catch (IOException e) {
                System.out.println(e);
                return;
            }
            // 若不存在该临时文件就创建
            tempFile = new File(DownloadService.TEMP_DIR, file.getFileName());
            try {
                if (!tempFile.createNewFile()) return;
            } catch (IOException e1) {
                System.out.println(e1);
                return;
            }
        }
    }

    /**
     * 检测目录下的文件是否存在，存在时更新下载进度
     */
    private boolean findFiles(String fileType, DownLoadModel file) {
        // The name is joined to the folder with "/", and the result must still resolve inside that
        // folder. A directory or a name ending in .xml never counts as found.
        File localFile = new File(fileType + "/" + file.getFileName());
        if (!isWithinDir(fileType, localFile)) {
            return false;
        }
        if (localFile.exists()) {
            if (localFile.isDirectory()) {
                return false;
            } else {
                if (file.getFileName().endsWith(".xml")) {
                    return false;
                } else {
                    // A declared size of 0 gives 0 percent instead of dividing by zero. A size
                    // that is not a valid long makes parseLong throw NumberFormatException.
                    if (Long.parseLong(file.getDownloadSize()) == 0) {
                        file.setFinished(0);
                    } else {
                        // The multiplication happens in long before the division. For example,
                        // 2,500,000 local bytes of a declared 10,000,000 gives 250,000,000 /
                        // 10,000,000 = 25 percent.
                        file.setFinished((int) (localFile.length() * 100 / Long.parseLong(file.getDownloadSize())));
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 判断文件是否位于指定目录之下
     */
    private static boolean isWithinDir(String baseDir, File target) {
        try {
            // Both sides are resolved to canonical paths, so ".." segments and links are resolved
            // before the prefix test. The added separator makes a target in "/x/tmp2" fail against
            // base "/x/tmp", because "/x/tmp/" is not its prefix. An IOException counts as
            // outside.
            String base = new File(baseDir).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return target.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The handler runs on the thread that created the fragment. A file-name or file-ack message
     * only rebinds the grid; delete and image messages cause no action.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message rawMessage) {
            switch (rawMessage.what) {
                case MSG_DELETE_FINISH:
                    break;

                case MSG_LOAD_FINISH:
                    mDownloadAdapter.notifyDataSetChanged();
                    break;

                case MSG_IMAGE_FINISH:

                    break;

                case MSG_FILELOAD_FINISH:
                    mDownloadAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * 设置标题名称
     */
    private void setTitleName() {
        // With nothing selected, the title names the list type, and an unknown type leaves the
        // title unchanged. Otherwise it shows the count and total size. For example, 3 rows
        // totalling 1,536,000 bytes become the select_count text, then 3, option, "|", total and
        // "1.46MB".
        if (mChoiceDownLoadCount == 0) {
            switch (mDownLoadType) {
                case TYPE_NORMAL:
                    ((MainActivity) getActivity()).setTitleName(getResources().getString(R.string.normal_video_list));
                    break;
                case TYPE_LOCK:
                    ((MainActivity) getActivity()).setTitleName(getResources().getString(R.string.lock_video_list));
                    break;
                case TYPE_PICTURE:
                    ((MainActivity) getActivity()).setTitleName(getResources().getString(R.string.picture_list));
                    break;
                default:
                    break;
            }
        } else {
            FileSize size = new FileSize(mChoiceDownLoadSize);
            ((MainActivity) getActivity()).setTitleName(getResources().getString(R.string.select_count) + mChoiceDownLoadCount +
                    getResources().getString(R.string.option) + "|" + getResources().getString(R.string.total) +
                    size.getSize() + size.getUnit());

        }
    }

    /**
     * 清空信息
     */
    public void close() {
        Log.d(TAG, "清空列表！！！！！！！！");
        // This empties both lists and the header map and resets the selectable count. The
        // selection count and size are left as they are.
        this.mTotalUnDownLoadCount = 0;
        this.mDownLoadDataList.clear();
        mDownloadAdapter.mHeaderIndex.clear();
        this.mDownLoadInfoList.clear();
        this.mBulkDownLoadList.clear();
        mDownloadAdapter.notifyDataSetChanged();
    }

    /**
     * 刷新信息
     * @param info 的值为"normal"、"lock"、"picture"三种类型
     */
    public void refresh(String info){
        Log.d(TAG, "重新刷新！！！！！！！！");
        // After a tab click, mIsChange is consumed and the chosen mode stays. Every other call
        // resets the mode and tab styling to front.
        if(mIsChange) mIsChange = false;
        else {
            mMode = FRONT;
            mBehidTextColor.setTextColor(mBehidTextColor.getResources().getColor(R.color.gray));
            mBehindUnderLine.setVisibility(View.GONE);
            mFrontTextColor.setTextColor(mFrontTextColor.getResources().getColor(R.color.colorAccent));
            mFrontUnderLine.setVisibility(View.VISIBLE);
        }

        // The recording state is requested only while the activity reports a connection. The reply
        // arrives as CMD_ACK_GET_Control_Recording_IDLE through mReceiver.
        if (((MainActivity)getActivity()).getConnectFlags()) {
            mSocketService.sendCommand("CMD_GET_Control_Recording:state", false);
        }

        // An edit session in progress is ended on the activity side, because the rows it selected
        // are about to be replaced.
        if(mIsEdit) {
            ((MainActivity) getActivity()).changeSelectMode(false);
            ((MainActivity) getActivity()).changeDownloadEnable(false);
        }

        // The header map must be cleared together with the grouped list. Otherwise positions from
        // the old grouping would still mark rows as headers until the next getItemCount rebuilds
        // it.
        this.mDownLoadDataList.clear();
        mDownloadAdapter.mHeaderIndex.clear();
        this.mDownLoadInfoList.clear();
        this.mTotalUnDownLoadCount = 0;
        this.mChoiceDownLoadCount = 0;
        this.mChoiceDownLoadSize = 0;
        this.setTitleName();

        // Storing the matching constant makes initList's reference comparisons succeed. An unknown
        // value keeps the previous type.
        switch (info) {
            case TYPE_NORMAL:
                mDownLoadType = TYPE_NORMAL;
                mModeChoiceLayout.setVisibility(View.VISIBLE);
                break;
            case TYPE_LOCK:
                mDownLoadType = TYPE_LOCK;
                mModeChoiceLayout.setVisibility(View.VISIBLE);
                break;
            case TYPE_PICTURE:
                mDownLoadType = TYPE_PICTURE;
                mModeChoiceLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
        Log.d(TAG, "refresh: start init list");
        this.initList();
        mDownloadAdapter.notifyDataSetChanged();
    }

    /**
     * This does the same as refresh, except that it sends no recording-state command to the
     * camera.
     */
    public void refreshInfo(String info) {
        Log.d(TAG, " refreshInfo 重新刷新！！！！！！！！");
        if (mIsChange) mIsChange = false;
        else {
            mMode = FRONT;
            mBehidTextColor.setTextColor(mBehidTextColor.getResources().getColor(R.color.gray));
            mBehindUnderLine.setVisibility(View.GONE);
            mFrontTextColor.setTextColor(mFrontTextColor.getResources().getColor(R.color.colorAccent));
            mFrontUnderLine.setVisibility(View.VISIBLE);
        }

        if (mIsEdit) {
            ((MainActivity) getActivity()).changeSelectMode(false);
            ((MainActivity) getActivity()).changeDownloadEnable(false);
        }

        this.mDownLoadDataList.clear();
        mDownloadAdapter.mHeaderIndex.clear();
        this.mDownLoadInfoList.clear();
        this.mTotalUnDownLoadCount = 0;
        this.mChoiceDownLoadCount = 0;
        this.mChoiceDownLoadSize = 0;
        this.setTitleName();

        switch (info) {
            case TYPE_NORMAL:
                mDownLoadType = TYPE_NORMAL;
                mModeChoiceLayout.setVisibility(View.VISIBLE);
                break;
            case TYPE_LOCK:
                mDownLoadType = TYPE_LOCK;
                mModeChoiceLayout.setVisibility(View.VISIBLE);
                break;
            case TYPE_PICTURE:
                mDownLoadType = TYPE_PICTURE;
                mModeChoiceLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
        this.initList();
        mDownloadAdapter.notifyDataSetChanged();
    }

    /**
     * 初始化列表
     */
    private void initList() {
        ArrayList<DownLoadModel> downLoadList = null;

        // Normal front uses list type 1, normal rear 2, lock 3 and picture 4. A null list or an
        // empty list leaves the grid empty.
        if (mDownLoadType == TYPE_NORMAL) {
            if (mMode == FRONT) {
                downLoadList = DownloadService.getListByType(1);
            } else if (mMode == BEHIND) {
                downLoadList = DownloadService.getListByType(2);
            }
        } else if (mDownLoadType == TYPE_LOCK) {
            downLoadList = DownloadService.getListByType(3);
        } else if (mDownLoadType == TYPE_PICTURE) {
            downLoadList = DownloadService.getListByType(4);
        }

        if (downLoadList != null && downLoadList.size() > 0) {
            // The service list is read from its last entry to its first. Lock files are split by
            // name: rear files end in R_lock.mp4 and are shown only in rear mode, and all others
            // only in front mode.
            for (int i = downLoadList.size() - 1; i >= 0; i--) {
                final DownLoadModel mode = downLoadList.get(i);
                if (mDownLoadType == TYPE_LOCK) {
                    if (mMode == FRONT) {
                        if (mode.getFileName().endsWith("R_lock.mp4")) {
                            continue;
                        }
                    } else if (mMode == BEHIND){
                        if (!mode.getFileName().endsWith("R_lock.mp4")) {
                            continue;
                        }
                    }
                }
                // Each row is classified against the local folders before it is counted or
                // grouped, so its type and percentage reflect what is already on the device.
                this.checkFile(mode);
                // The first eight characters of the file name are the group key, and the header
                // binder parses them as yyyyMMdd. A shorter name makes substring throw.
                String mRemoveGroupName = mode.getFileName().substring(0, 8);
                if (mDownLoadDataList.isEmpty()) {
                    DownloadGroup mDownloadGroup = new DownloadGroup();
                    ArrayList<DownLoadModel> mDownLoadInfoList = new ArrayList<DownLoadModel>();
                    mDownloadGroup.date = mRemoveGroupName;
                    mDownloadGroup.mDownLoadInfoList = mDownLoadInfoList;
                    mDownLoadDataList.add(mDownloadGroup);
                } else {
                    int j;
                    for (j = mDownLoadDataList.size() - 1; j >= 0; j--) {
                        if (mDownLoadDataList.get(j).date.equals(mRemoveGroupName)) {
                            break;
                        }
                    }
                    if (j < 0) {
                        DownloadGroup mDownloadGroup = new DownloadGroup();
                        ArrayList<DownLoadModel> mDownLoadInfoList = new ArrayList<DownLoadModel>();
                        mDownloadGroup.date = mRemoveGroupName;
                        mDownloadGroup.mDownLoadInfoList = mDownLoadInfoList;
                        mDownLoadDataList.add(mDownloadGroup);
                    }
                }
                // A row is always added to the most recently created group, so each date's rows
                // are expected to arrive next to each other in the service list.
                mDownLoadDataList.get(mDownLoadDataList.size() - 1).mDownLoadInfoList.add(mode);

                mDownLoadInfoList.add(mode);
                mDownloadAdapter.notifyDataSetChanged();
                // Only rows that are not finished, paused or loading count toward the total that
                // select-all uses.
                if(mode.getType() != DownLoadModel.TYPE_OPEN &&
                        mode.getType() != DownLoadModel.TYPE_PAUSE &&
                        mode.getType() != DownLoadModel.TYPE_LOADING) {
                    mTotalUnDownLoadCount++;
                }
            }
        }

        // With no rows, the spinner is hidden and the tabs are enabled here. Otherwise the spinner
        // waits for initShowItem(true) from a broadcast.
        if(mDownLoadInfoList.isEmpty()) {
            mNoFileText.setVisibility(View.VISIBLE);
            mNoFilePic.setVisibility(View.VISIBLE);

            mLoadingProgress.setVisibility(View.GONE);
            mFrontLayout.setEnabled(true);
            mBehindLayout.setEnabled(true);
            ((MainActivity)getActivity()).changeEditEnable(false);
        } else {
            mNoFileText.setVisibility(View.GONE);
            mNoFilePic.setVisibility(View.GONE);

            mRecyclerView.smoothScrollToPosition(1);
            ((MainActivity)getActivity()).changeEditEnable(true);
        }
    }

    /**
     * 读取缓存图片
     * @param uri 缓存文件名字
     * @return 返回缓存的bitmap
     */
    public Bitmap getDiscCacheImage(String uri) {
        File file;
        // The result is null when the loader is not initialised, when the URI has no disk-cache
        // file, or when decoding fails.
        if (!this.mImageLoader.isInited()) return null;
        else {
            file = com.nostra13.universalimageloader.utils.DiskCacheUtils.findInCache(uri, this.mImageLoader.getDiskCache());
            if (file == null) return null;
        }

        try {
            return BitmapFactory.decodeFile(file.getPath());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getDownLoadType() {
        return mDownLoadType;
    }

    public void setDownLoadType(String mDownLoadType) {
        this.mDownLoadType = mDownLoadType;
    }

    /**
     * 切换加载动画与列表的显示
     * @param show 为true表示隐藏加载动画并显示列表，为false表示显示加载动画
     */
    public void initShowItem(boolean show) {
        // Each branch acts only when the spinner's visibility really changes, so repeated calls
        // with the same value do nothing.
        if (!show) {
            if (mLoadingProgress.getVisibility() == View.GONE) {
                mLoadingProgress.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);
                mFrontLayout.setEnabled(false);
                mBehindLayout.setEnabled(false);
                ((MainActivity) getActivity()).changeEditEnable(false);
            }
        } else if (mLoadingProgress.getVisibility() == View.VISIBLE) {
            mLoadingProgress.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            mFrontLayout.setEnabled(true);
            mBehindLayout.setEnabled(true);
            ((MainActivity) getActivity()).changeEditEnable(true);
        }
    }

    /**
     * This adapter shows one header per date group followed by that group's rows in a single flat
     * position space. mHeaderIndex is rebuilt on every getItemCount call, and it decides which
     * positions are headers.
     */
    public class DownloadAdapterWrapper extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ImageLoadingListener {

        private static final int TYPE_HEADER = 1;
        private static final int TYPE_CONTENT = 2;
        private Context context;
        private List<DownloadGroup> mContent;
        /**
         * The map goes from group index to the adapter position of that group's header.
         * getContentCount fills it, and refresh and close clear it.
         */
        public HashMap mHeaderIndex = new HashMap();
        private Bitmap defultBitmap;
        /**
         * When true, enabled checkboxes are shown in edit mode. reciveSelect and reciveCancle set
         * it.
         */
        public Boolean mClick = false;


        public DownloadAdapterWrapper(Context context, List<DownloadGroup> mDownLoadDataList) {
            this.defultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_nopic_04);
            this.context = context;
            this.mContent = mDownLoadDataList;
        }

        private boolean isHeaderView(int position) {
            // containsValue scans the whole map, so each lookup costs one step per group.
            return mHeaderIndex.containsValue(new Integer(position));
        }

        //header数量
        private int getHeadersCount() {
            // There is exactly one header per group, so empty groups would still produce a header.
            return mContent.size();
        }

        // 计算内容总数，同时记录每个header的位置
        private int getContentCount(){
            // For groups of 3 and 2 rows, the headers go at positions 0 and 4 and the method
            // returns 5. getItemCount then reports 7 positions, with rows at 1 to 3 and 5 to 6.
            int mCount = 0;
            int value = 0;
            for (int i = 0; i < mContent.size(); i++) {
                if (i != 0) {
                    value = value + 1;
                }
                mHeaderIndex.put(i, new Integer(value));
                value = value + getDownloadModelSizeOfOneData(i);
                mCount +=getDownloadModelSizeOfOneData(i);
            }
            return mCount;
        }

        private int getDownloadModelSizeOfOneData(int position) {
            // This reads the fragment's grouped list, which is the same object the adapter holds
            // as mContent.
            return mDownLoadDataList.get(position).mDownLoadInfoList.size();
        }

        private int getHeadRealCount(int headposition) {
            // This is a reverse lookup from header position to group index. A position that is not
            // a header gives group 0.
            Iterator iter = mHeaderIndex.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                Integer value = (Integer) entry.getValue();
                if (value.equals(headposition)) {
                    return (Integer) entry.getKey();
                }
            }
            return 0;
        }

        //判断这个position是哪个Data的实例
        private int getDownloadOfData(int position) {
            // For groups of 3 and 2 rows, the running end is 4 after group 0 and 7 after group 1.
            // Position 5 fails 5 <= 4 and passes 5 <= 7, so it belongs to group 1.
            int count = 0;
            for (int i = 0; i < mContent.size(); i++) {
                count += mContent.get(i).mDownLoadInfoList.size() + 1;
                if (position <= count) {
                    return i;
                }
            }
            return 0;
        }

        // header是单独的viewType
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_HEADER) {
                return new HeaderHolder(View.inflate(context, R.layout.download_item_head, null));
            } else {
                return new ItemHolder(View.inflate(context, R.layout.download_item, null));
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // A header shows "today" when its group key equals the current yyyyMMdd date.
            // Otherwise it shows the date in an English or Chinese pattern. On a ParseException
            // the text is left as the recycled holder had it.
            if (isHeaderView(position)) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                String today = sdf.format(new Date());
                if(mContent.get(getHeadRealCount(position)).date.equals(today)) {
                    ((DownloadAdapterWrapper.HeaderHolder) holder).dateText.setText(getResources().getString(R.string.today));
                }
                else {
                    if(Locale.getDefault().getLanguage().endsWith("en")) {
                        SimpleDateFormat sdf4 = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);
                        try {
                            String date = sdf4.format(sdf.parse(mContent.get(getHeadRealCount(position)).date.substring(0, 8)));
                            ((DownloadAdapterWrapper.HeaderHolder) holder).dateText.setText(date);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    } else {
                        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy年M月d日");
                        try {
                            String date = sdf1.format(sdf.parse(mContent.get(getHeadRealCount(position)).date.substring(0, 8)));
                            ((DownloadAdapterWrapper.HeaderHolder) holder).dateText.setText(date);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return;
            }
            // The row index is the position minus the group's header position minus one. For
            // position 5 with group 1's header at 4, this gives row 0.
            int headerCount = (Integer) mHeaderIndex.get(getDownloadOfData(position));
            final DownLoadModel model = mContent.get(getDownloadOfData(position)).mDownLoadInfoList.get(position - headerCount - 1);

            // setKeyVisible has to run first. setViewHolder decides checkbox visibility from the
            // enabled state that setKeyVisible has just set.
            setKeyVisible(holder, model);
            setViewHolder(holder, model);

            final ItemHolder holder1 = (ItemHolder) holder;
            holder1.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap changes the selection only while the checkbox is both visible and
                    // enabled. The model flag, the count and the parsed byte size are updated
                    // together so the title stays in step.
                    if (holder1.checkBox.getVisibility() == View.VISIBLE && holder1.checkBox.isEnabled()) {
                        holder1.checkBox.toggle();
                        model.setFlag(holder1.checkBox.isChecked());

                        if (model.getFlag()) {
                            mChoiceDownLoadCount++;
                            ((MainActivity)getActivity()).changeDownloadEnable(true);
                            mChoiceDownLoadSize = mChoiceDownLoadSize + Long.parseLong(model.getDownloadSize());
                        } else {
                            mChoiceDownLoadCount--;
                            mChoiceDownLoadSize = mChoiceDownLoadSize - Long.parseLong(model.getDownloadSize());
                            if (mChoiceDownLoadCount == 0) {
                                ((MainActivity)getActivity()).changeDownloadEnable(false);
                            }
                        }
                        // When every selectable row is chosen, the activity's select-all control
                        // is set to checked. Any other count clears it.
                        if (mChoiceDownLoadCount == mTotalUnDownLoadCount) {
                            ((MainActivity) getActivity()).changeSelectMode(true);
                        } else {
                            ((MainActivity) getActivity()).changeSelectMode(false);
                        }
                        setTitleName();
                    }
                }
            });
            holder1.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // While checkboxes are shown, a long press does nothing here. Outside edit
                    // mode, it enters edit through the activity and selects the pressed row.
                    if (holder1.checkBox.getVisibility() == View.VISIBLE) {
                        return false;
                    }
                    if (holder1.checkBox.isEnabled()) {
                        ((MainActivity)getActivity()).outsideChangeBtnEdit();
                        holder1.checkBox.toggle();
                        model.setFlag(holder1.checkBox.isChecked());

                        if (model.getFlag()) {
                            mChoiceDownLoadCount++;
                            ((MainActivity)getActivity()).changeDownloadEnable(true);
                            mChoiceDownLoadSize = mChoiceDownLoadSize + Long.parseLong(model.getDownloadSize());
                        } else {
                            mChoiceDownLoadCount--;
                            if (mChoiceDownLoadCount == 0) {
                                ((MainActivity)getActivity()).changeDownloadEnable(false);
                            }
                            mChoiceDownLoadSize = mChoiceDownLoadSize - Long.parseLong(model.getDownloadSize());
                        }
                        setTitleName();
                    }
                    return false;
                }
            });
        }

        //返回这个位置的ViewType
        @Override
        public int getItemViewType(int position) {
            // The view type comes only from mHeaderIndex. Headers get the header layout, and all
            // other positions get the file layout.
            return isHeaderView(position) ? TYPE_HEADER : TYPE_CONTENT;
        }

        //这里加上header总数和内容总数
        @Override
        public int getItemCount() {
            // This call also rebuilds mHeaderIndex as a side effect, so it has to run before
            // positions are typed or bound after the groups change.
            return getHeadersCount() + getContentCount();
        }

        // header在GridLayoutManager中占满一行
        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            // In a grid layout, a header takes the full span count, which is 4 here, and each file
            // cell takes one column.
            final RecyclerView.LayoutManager mLayoutManager = recyclerView.getLayoutManager();
            if (mLayoutManager instanceof GridLayoutManager) {
                final GridLayoutManager gridManager = ((GridLayoutManager) mLayoutManager);
                gridManager.getSpanSizeLookup();
                gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        return getItemViewType(position) == TYPE_HEADER ? ((GridLayoutManager) mLayoutManager).getSpanCount() : 1;
                    }
                });
            }
        }

        // header在StaggeredGridLayoutManager中占满一行
        @Override
        public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
            // For a staggered grid, a header is marked full-span when it is attached. Other layout
            // managers ignore this.
            int position = holder.getLayoutPosition();
            if (isHeaderView(position)) {//header view
                ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
                if (lp != null && lp instanceof StaggeredGridLayoutManager.LayoutParams) {
                    ((StaggeredGridLayoutManager.LayoutParams) lp).setFullSpan(true);
                }
            }
        }

        private void setViewHolder(RecyclerView.ViewHolder viewHolder, DownLoadModel model) {
            final ItemHolder holder = (ItemHolder) viewHolder;
            // A disabled checkbox is always unchecked and hidden. An enabled one mirrors the model
            // flag and is shown only when mClick is true.
            if (holder.checkBox.isEnabled()) {
                holder.checkBox.setChecked(model.getFlag());
                if (mClick) {
                    holder.checkBox.setVisibility(View.VISIBLE);
                } else {
                    holder.checkBox.setVisibility(View.GONE);
                }
            } else {
                holder.checkBox.setChecked(false);
                holder.checkBox.setVisibility(View.GONE);
            }
            holder.progressText.setText(model.getFinished() + "%");
            holder.progressBar.setProgress(model.getFinished());
            // A thumbnail found in the disk cache is shown at once. Otherwise a load is started
            // and the placeholder is shown until onLoadingComplete rebinds the grid.
            Bitmap bitName = getDiscCacheImage(model.getThumbUrl());
            if (bitName == null) {
                if (mImageLoader.isInited()) {
                    mImageLoader.loadImage(model.getThumbUrl(), mImageSize, mOptions, this);
                }
                holder.thumbImage.setImageBitmap(defultBitmap);
            } else holder.thumbImage.setImageBitmap(bitName);
            // The name is read as yyyyMMdd, one skipped character, then HHmmss, and shown as
            // "yyyy-MM-dd HH:mm:ss". A name shorter than 15 characters makes substring throw.
            String name = model.getFileName().substring(0, 4) + "-" + model.getFileName().substring(4, 6) + "-" + model.getFileName().substring(6, 8)
                    + " " + model.getFileName().substring(9, 11) + ":" + model.getFileName().substring(11, 13) + ":" + model.getFileName().substring(13, 15);
            holder.nameText.setText(name);
        }

        private void setKeyVisible(RecyclerView.ViewHolder viewHolder, DownLoadModel model) {
            final ItemHolder holder = (ItemHolder) viewHolder;
            // 视频已存在文件中
            if (model.getType() == DownLoadModel.TYPE_CHECKED) {
                holder.progressText.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
                holder.finishIcon.setVisibility(View.GONE);
                holder.checkBox.setEnabled(false);
            }
            // 视频不存在文件中
            else if (model.getType() == DownLoadModel.TYPE_NOCHECKED) {
                holder.progressText.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
                holder.finishIcon.setVisibility(View.GONE);
                holder.checkBox.setEnabled(true);
            }else if (model.getType() == DownLoadModel.TYPE_LOADING) {
                holder.progressText.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.finishIcon.setVisibility(View.GONE);
                holder.checkBox.setEnabled(false);
            }
            // 暂停下载
            else if (model.getType() == DownLoadModel.TYPE_PAUSE) {
                holder.progressText.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.finishIcon.setVisibility(View.GONE);
                holder.checkBox.setEnabled(false);
            }
            // 已下载完成
            else {
                holder.progressText.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
                holder.finishIcon.setVisibility(View.VISIBLE);
                holder.checkBox.setEnabled(false);
            }
        }

        /**
         * 记录更新进度并从新设置文字
         * @param file 获取下载的文件信息
         * @param finished 获取下载进度
         */
        public void updateProgress(DownLoadModel file, int finished) {
            // Every row whose file name matches is marked loading with the new percentage, and the
            // grid is rebound once for each match.
            for (DownloadGroup mode : mContent) {
                for (DownLoadModel info : mode.mDownLoadInfoList) {
                    if (file.getFileName().equals(info.getFileName())) {
                        info.setFinished(finished);
                        info.setLoadStatus(true);
                        info.setType(DownLoadModel.TYPE_LOADING);
                        notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * 记录下载结束状态
         * @param file 获取下载的文件信息
         */
        public void update(DownLoadModel file) {
            // A matching row becomes finished: unflagged, not loading, 100 percent and TYPE_OPEN.
            for (DownloadGroup mode : mContent) {
                for (DownLoadModel info : mode.mDownLoadInfoList) {
                    if (file.getFileName().equals(info.getFileName())) {
                        String fullPathName;
                        if (info.getFileName().endsWith(".mp4")) {
                            fullPathName = "file://" + mStoragePathVideo + "/" + info.getFileName();
                        } else if (info.getFileName().endsWith(".jpg")) {
                            fullPathName = "file://" + mStoragePathPhoto + "/" + info.getFileName();
                        }
                        info.setFlag(false);
                        info.setLoadStatus(false);
                        info.setFinished(100);
                        info.setType(DownLoadModel.TYPE_OPEN);
                        notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * 记录下载暂停状态
         * @param file 获取下载的文件信息
         */
        public void setPauseFlags(DownLoadModel file) {
            // Rows are only marked paused here, with no notify. The change shows at the next
            // rebind.
            for (DownloadGroup mode : mContent) {
                for (DownLoadModel info : mode.mDownLoadInfoList) {
                    if (file.getFileName().equals(info.getFileName())) {
                        info.setType(DownLoadModel.TYPE_PAUSE);
                    }
                }
            }
        }

        /**
         * 缓存图片完成时刷新列表
         * @param imageUri  缓存图片路径名
         * @param view  图片的数据结构
         * @param loadedImage  缓存的图片bitmap
         */
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // Rebinding lets setViewHolder find the image that has just been written to the disk
            // cache.
            notifyDataSetChanged();
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

        }

        // 当开始缓存图片时调用
        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        /**
         * This holder is for a date header and holds the single date text.
         */
        class HeaderHolder extends RecyclerView.ViewHolder {
            public TextView dateText;
            public HeaderHolder(View itemView) {
                super(itemView);
                dateText = (TextView) itemView.findViewById(R.id.tv_download_data);
            }
        }
        /**
         * This holder is for a file cell. setKeyVisible and setViewHolder fill its views, and
         * onBindViewHolder attaches the tap and long-press listeners to itemLayout.
         */
        class ItemHolder extends RecyclerView.ViewHolder {
            /**文件名称**/
            public TextView nameText;
            /**文件缩略图**/
            public ImageView thumbImage;
            /**下载完成后的图标**/
            public ImageView finishIcon;
            /**下载进度百分比**/
            public TextView progressText;
            /**下载进度条**/
            public ProgressBar progressBar;
            /**CheckBox**/
            public CheckBox checkBox;
            /**RelativeLayout 点击时切换CheckBox**/
            public RelativeLayout itemLayout;

            public ItemHolder(View itemView) {
                super(itemView);
                nameText = (TextView) itemView.findViewById(R.id.tv_photo_name);
                itemLayout = (RelativeLayout) itemView.findViewById(R.id.download_item_layout);
                thumbImage = (ImageView) itemView.findViewById(R.id.ivphotoImage);
                finishIcon = (ImageView) itemView.findViewById(R.id.iv_download_finish);
                progressText = (TextView) itemView.findViewById(R.id.tv_download_progress);
                checkBox = (CheckBox) itemView.findViewById(R.id.cb_checkbox);
                progressBar = (ProgressBar) itemView.findViewById(R.id.pb_progress);
            }
        }
    }

    /*
     * 文件大小单位转换
     */
    private class FileSize {
        private float size;
        private String unit;

        /**
         * 参数size的单位为Byte
         *
         * @param size 文件大小
         */
        public FileSize(float size) {
            // This converts a byte count into a value and unit for the title bar. The long total
            // is passed in as a float.
            this.size = size;
            this.computeUnit();
        }

        /**
         * 计算合适的文件大小单位
         */
        private void computeUnit() {
            // The size is divided by 1024 while it stays above 1024, so exactly 1024 bytes remains
            // "1024 B". For example, 1,536,000 becomes 1500 and then about 1.4648 after two
            // divisions, and an index of 2 selects MB.
            int index = 0;
            this.unit = "B";
            while (this.size > 1024) {
                this.size = this.size / 1024;
                index++;
            }
            switch (index) {
                case 0:
                    break;
                case 1:
                    this.unit = "KB";
                    break;
                case 2:
                    this.unit = "MB";
                    break;
                case 3:
                    this.unit = "GB";
                    break;
                case 4:
                    this.unit = "TB";
                    break;
                default:
                    break;
            }
        }

        /**
         * 返回文件大小的小数值
         *
         * @return 小数点保留后两位的数值
         */
        public float getSize() {
            // The value is rounded to two decimals. For example, 1.4648 gives Math.round(146.48) =
            // 146, which is 1.46.
            return Math.round(this.size * 100) / 100f;
        }

        /**
         * 返回文件大小的单位，如： B,KB,MB,GB,TB
         *
         * @return 文件大小的单位
         */
        public String getUnit() {
            return this.unit;
        }
    }
}
