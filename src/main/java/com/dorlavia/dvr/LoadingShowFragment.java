/*
 * Shows the download queue as a list, with per-row progress, pause and resume, and an edit mode in
 * which rows are selected and deleted. Items come from DownloadService.getListByType and are held
 * in mDownLoadInfoList. The same list object is the adapter's items, so every change needs
 * notifyDataSetChanged to appear. Broadcasts from the download service update a row's progress,
 * drop finished rows, or clear the list when the SD card is unmounted. MainActivity drives edit
 * mode through the recive* methods, and this fragment calls back to enable its edit, delete and
 * select-all controls. mDownLoadCount and mSelectCount are kept next to the list, and each path
 * that changes the list adjusts them.
 */
package com.dorlavia.dvr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.dorlavia.dvr.DownLoadServer.DownloadService;
import com.dorlavia.dvr.MyVideoThumbLoader.MainApplication;
import com.dorlavia.dvr.qx704.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LoadingShowFragment extends Fragment {
    /**
     * Shared by reference with DownloadAdapter.items, so removing here and removing in the adapter
     * change the same rows.
     */
    private  ArrayList<DownLoadModel> mDownLoadInfoList =  new ArrayList<>(); // item 的数组
    private LinearLayout mStartALL;
    private LinearLayout mPauseAll;
    private String mDownLoadType = null; // 下载的类型
    private DownloadAdapter mDownloadAdapter;
    private ListView mListView;
    private TextView mNoFileText;
    private ImageView mNoFilePic = null;
    /**
     * While true, rows show checkboxes and a row click toggles selection instead of pausing or
     * resuming.
     */
    private Boolean mEditMode = false ;

    private TextView mEditButton;
    /**
     * Tracks the number of rows. It is raised per item in initList, lowered in removeList and
     * deleteSelected, and reset to 0 wherever the list is cleared.
     */
    private int mDownLoadCount = 0;// 下载数量
    /**
     * Counts rows whose flag is set. Comparing it with mDownLoadCount tells MainActivity when
     * every row is selected; reaching 0 disables delete.
     */
    private int mSelectCount = 0;// 选中的文件数量
    static final String TAG = "LoadingShowFragment";
    /**
     * Spinner container that refresh(true) shows while a new list is awaited and refresh(false)
     * hides.
     */
    private LinearLayout mLoadingProgress; // pb控件
    private static final String STATE_SAVE_IS_HIDDEN = "STATE_SAVE_IS_HIDDEN";
    private static final String TYPE_NORMAL  = "normal";
    private static final String TYPE_LOCK  = "lock";
    private static final String TYPE_PICTURE  = "picture";
    // ImageLoader
    private ImageLoader mImageLoader = ImageLoader.getInstance();
    private DisplayImageOptions mOptions;
    private SocketService mSocketService = SocketService.getInstance();
    /**
     * getDiscCacheImage reads from the loader's disk cache, so the shared loader must be
     * initialised first. The options cache to disk only, not to memory, and use the img_nopic_01
     * drawable for an empty or failed URI.
     */
    private void initImageLoader() {
        if (!mImageLoader.isInited()) {
            MainApplication.getInstance().initImageLoader();
        }
        mOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.img_nopic_01)
                .showImageOnFail(R.drawable.img_nopic_01)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Whatever the saved flag holds, a restored instance hides itself through a new
        // transaction.
        if(savedInstanceState != null){
            savedInstanceState.getBoolean(STATE_SAVE_IS_HIDDEN);
            android.support.v4.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.hide(this);
            ft.commit();
        }
        initImageLoader();
        // Only actions added to this filter reach mReceiver. CMD_ACK_GET_Control_Recording_IDLE
        // matches no branch there and only reaches the log line.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_UPDATE");
        intentFilter.addAction("ACTION_FINISHED");
        intentFilter.addAction("CMD_ACK_GET_Control_Recording_IDLE");
        intentFilter.addAction("CMD_Control_Sdcard_Unmount");
        // Registered against the activity, so onDestroy must unregister it before the fragment
        // goes away.
        getActivity().registerReceiver(mReceiver, intentFilter);
        mDownLoadType = TYPE_NORMAL;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.loading_show_fragment, container, false);
        mNoFileText = (TextView) view.findViewById(R.id.download_no_file);
        mNoFilePic = (ImageView) view.findViewById(R.id.no_file_pic);
        mListView = (ListView) view.findViewById(R.id.lv_loading_list);
        // The adapter gets the fragment's own list rather than a copy, which is how the receiver's
        // updates reach the rows.
        mDownloadAdapter = new LoadingShowFragment.DownloadAdapter(getActivity(), mDownLoadInfoList);
        mListView.setAdapter(mDownloadAdapter);
        mPauseAll = (LinearLayout) view.findViewById(R.id.ll_pause_all);
        mStartALL = (LinearLayout) view.findViewById(R.id.ll_start_all);
        mLoadingProgress = (LinearLayout) view.findViewById(R.id.pb);
        // Both bulk buttons start hidden; initList, progress updates and row clicks decide which
        // one becomes visible.
        mPauseAll.setVisibility(View.GONE);
        mPauseAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDownloadAdapter.pauseAll();
            }
        });
        mStartALL.setVisibility(View.GONE);
        mStartALL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mDownloadAdapter.startAll();
            }
        });
        // Needs the adapter and the bulk-button views assigned above, because it notifies the
        // adapter and sets their visibility.
        initList();
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Restored in onCreate, which hides any re-created instance.
        outState.putBoolean(STATE_SAVE_IS_HIDDEN, this.isHidden());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding this screen broadcasts ACTION_START_RECORDING and re-enables MainActivity's edit
        // control.
        if(hidden){
            Intent recordStartIntent = new Intent();
            recordStartIntent.setAction("ACTION_START_RECORDING");
            getContext().sendBroadcast(recordStartIntent);
            ((MainActivity)getActivity()).changeEditEnable(true);
        }
    }

    @Override
    public void onDestroy() {
        // Sends ACTION_STOP for every running row before the receiver is unregistered, so the
        // service stops those downloads without deleting their files.
        mDownloadAdapter.pauseAll();
        getActivity().unregisterReceiver(mReceiver);
        super.onDestroy();
    }
    /**
     * The argument is ignored. It leaves edit mode, clears every row's flag and resets the
     * selection count; rebinding then hides the checkboxes.
     */
    public void reciveCancle(boolean e){
        mEditMode = false;
        for (DownLoadModel fileInfo : mDownLoadInfoList) {
            fileInfo.setFlag(false);
        }
        mSelectCount = 0;
        mDownloadAdapter.notifyDataSetChanged();
    }
    /**
     * Sets every flag to e. Delete is enabled only when selecting all with at least one row;
     * deselecting always disables it.
     */
    public void reciveSelectAll(boolean e){
        for (DownLoadModel fileInfo : mDownLoadInfoList) {
            fileInfo.setFlag(e);
        }
        if(e){
            mSelectCount = mDownLoadInfoList.size();
            if(mSelectCount>0){
                ((MainActivity)getActivity()).changeDeleteEnable(true);
            }
        }else{
            mSelectCount = 0;
            ((MainActivity)getActivity()).changeDeleteEnable(false);
        }
        mDownloadAdapter.notifyDataSetChanged();
    }
    /**
     * Rebinding the rows makes bindItem show a checkbox on each one.
     */
    public void reciveEdit(boolean e){
        mEditMode = true;
        mDownloadAdapter.notifyDataSetChanged();
    }
    /**
     * deleteSelected removes the flagged rows. If none remain, the empty view is shown, edit is
     * disabled and recording is asked to start again.
     */
    public void reciveDelete(boolean e){
        mDownloadAdapter.deleteSelected();
        if(mDownLoadInfoList.isEmpty()){
            mPauseAll.setVisibility(View.GONE);
            mStartALL.setVisibility(View.GONE);
            mNoFileText.setVisibility(View.VISIBLE);
            mNoFilePic.setVisibility(View.VISIBLE);
            ((MainActivity)getActivity()).changeEditEnable(false);
            Intent recordStartIntent = new Intent("ACTION_START_RECORDING");
            getContext().sendBroadcast(recordStartIntent);
        }
        mSelectCount = 0;
        mDownloadAdapter.notifyDataSetChanged();

    }
    /**
     * Returns true only when no row is marked as running. For example, one running row and two
     * paused rows return false.
     */
    public boolean judgeCanDownLoad(){
        int downLoadingCount = 0;
        for(DownLoadModel info : mDownLoadInfoList){
            if(info.getLoadStatus() == true){
                downLoadingCount += 1;
            }
        }
        if(downLoadingCount<1){
            return true;
        }
        return false;
    }
    /**
     * Called with true before a new list arrives: it empties the list and shows the spinner.
     * Called with false afterwards: it hides the spinner and then shows the empty view if the
     * service queue is empty, or reloads from the service otherwise.
     */
    public void refresh(boolean isFirstList){
        if(isFirstList==true){
            mDownLoadCount = 0;
            mDownLoadInfoList.clear();
            mDownLoadType = TYPE_NORMAL;
            mPauseAll.setVisibility(View.GONE);
            mStartALL.setVisibility(View.GONE);
            mNoFileText.setVisibility(View.GONE);
            mNoFilePic.setVisibility(View.GONE);
            mLoadingProgress.setVisibility(View.VISIBLE);
            ((MainActivity)getActivity()).changeEditEnable(true);
        }else{
            if(mLoadingProgress.getVisibility() == View.VISIBLE){
                mLoadingProgress.setVisibility(View.GONE);
            }
            if(DownloadService.getQueueSize()==0){
                mPauseAll.setVisibility(View.GONE);
                mStartALL.setVisibility(View.GONE);
                mNoFileText.setVisibility(View.VISIBLE);
                mNoFilePic.setVisibility(View.VISIBLE);
                mDownLoadCount = 0;
                mDownLoadInfoList.clear();
                mDownLoadType = TYPE_NORMAL;
                ((MainActivity)getActivity()).changeEditEnable(false);
            }else{
                mStartALL.setVisibility(View.GONE);
                mPauseAll.setVisibility(View.GONE);
                // initList appends, so the list and count are cleared first to avoid duplicate
                // rows.
                mDownLoadCount = 0;
                mDownLoadInfoList.clear();
                mDownLoadType = TYPE_NORMAL;
                initList();
                ((MainActivity)getActivity()).changeEditEnable(true);
            }
        }
        mDownloadAdapter.notifyDataSetChanged();
    }



    // 接收下载的广播
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Each branch takes the DownLoadModel serialised under the "fileInfo" extra and
            // matches it to a row by file name, not by object identity.
            Log.d(TAG,"onReceive, intent.getAction(): "+intent.getAction());
            if ("ACTION_UPDATE".equals(intent.getAction())) {
                int finished = intent.getIntExtra("finished", 0);
                DownLoadModel model = (DownLoadModel) intent
                        .getSerializableExtra("fileInfo");
                updateProgress(model, finished);

            } else if ("ACTION_FINISHED".equals(intent
                    .getAction())) {
                DownLoadModel model = (DownLoadModel) intent
                        .getSerializableExtra("fileInfo");
                removeList(model);

            } else if ("ACTION_PAUSE".equals(intent
                    .getAction())) {
                DownLoadModel model = (DownLoadModel) intent
                        .getSerializableExtra("fileInfo");

            } else if ("ACTION_DOWNLOAD_FRAGMENT".equals(intent.getAction())) {
                String connetInfo = intent.getStringExtra("msg");
                dealSocketRevMsg(connetInfo);
            }else if ("CMD_Control_Sdcard_Unmount".equals(intent.getAction())) {
                // An unmounted SD card drops every row and selection and switches to the empty
                // view.
                mDownLoadCount = 0;
                mDownLoadInfoList.clear();
                mDownLoadType = TYPE_NORMAL;
                mPauseAll.setVisibility(View.GONE);
                mStartALL.setVisibility(View.GONE);
                mNoFileText.setVisibility(View.VISIBLE);
                mNoFilePic.setVisibility(View.VISIBLE);
                ((MainActivity)getActivity()).changeEditEnable(false);
                mSelectCount = 0;
                mDownloadAdapter.notifyDataSetChanged();
            }
        }

    };
    // 添加item到list当中
    private void addList(DownLoadModel model) {
        // On an empty list the model is added here. The loop below then finds the same file name
        // and skips a second add, so each name appears once.
        if (mDownLoadInfoList.isEmpty()) {
            mDownLoadInfoList.add(model);
            mDownloadAdapter.notifyDataSetChanged();
        }
        boolean flag = false;
        for (DownLoadModel fileInfo : mDownLoadInfoList) {
            if (fileInfo.getFileName().equals(model.getFileName())) {
                flag = true;
                break;
            }
        }
        if (!flag) {
            mDownLoadInfoList.add(model);
            mDownloadAdapter.notifyDataSetChanged();
        }
    }

    // 移除相对应的list当中的item，任务完成
    private void removeList(DownLoadModel model) {
        // Index of the matching row. It is incremented only for rows passed before the match, so
        // it is the position to remove once the loop ends.
        int removeNum = 0;


        if (mDownLoadInfoList != null) {
            boolean flag = false;
            for (DownLoadModel fileInfo : mDownLoadInfoList) {
                if (fileInfo.getFileName().equals(model.getFileName())) {
                    // A finished row that was selected leaves the selection. If it was the last
                    // one selected, delete is disabled.
                    if (fileInfo.getFlag()) {
                        mSelectCount--;
                        if (mSelectCount == 0)
                            ((MainActivity)getActivity()).changeDeleteEnable(false);
                    }
                    flag = true;
                    fileInfo.setFinished(100);
                    break;
                }
                removeNum++;
            }
            if (flag) {
                // Removal happens after the loop so the list is not changed while it is being
                // iterated. Nothing is removed when no name matched.
                mDownLoadInfoList.remove(removeNum);
                mDownLoadCount--;
                // Example: in edit mode with 3 rows and 2 selected, the unselected row finishes;
                // the count drops to 2, equals the selection, and MainActivity switches to
                // select-all.
                if (mEditMode && mSelectCount == mDownLoadCount) {
                    ((MainActivity) getActivity()).changeSelectMode(true);
                }
            }
            mDownloadAdapter.notifyDataSetChanged();

        }

        // Runs even when no row matched, so an already empty list still shows the empty view.
        if (mDownLoadInfoList.isEmpty()) {
            mStartALL.setVisibility(View.GONE);
            mPauseAll.setVisibility(View.GONE);
            mNoFileText.setVisibility(View.VISIBLE);
            mNoFilePic.setVisibility(View.VISIBLE);
            ((MainActivity)getActivity()).changeEditEnable(false);
        }
    }

    // 更新下载信息
    private void updateProgress(DownLoadModel model, int finished) {
        for (DownLoadModel fileInfo : mDownLoadInfoList) {
            if (fileInfo.getFileName().equals(model.getFileName())) {
                // Only rows marked as running take the new percentage. Paused rows keep their
                // value, though the adapter is still notified.
                if (fileInfo.getLoadStatus()) {
                    // Makes sure pause-all shows and start-all hides while any download reports
                    // progress.
                    if (mPauseAll.getVisibility() != View.VISIBLE || mStartALL.getVisibility() != View.GONE) {
                        mStartALL.setVisibility(View.GONE);
                        mPauseAll.setVisibility(View.VISIBLE);
                    }
                    fileInfo.setFinished(finished);
                    fileInfo.setType(DownLoadModel.TYPE_LOADING);
                }
                mDownloadAdapter.notifyDataSetChanged();
            }

        }
    }

    // 下载列表的适配器
    public class DownloadAdapter extends BaseAdapter {
        private List<DownLoadModel> items;
        private Context context;

        public DownloadAdapter(Context context, List<DownLoadModel> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;

            // Final so the click, long-click and checkbox listeners below act on this position's
            // model even after the row view is recycled.
            final DownLoadModel model = items.get(position);
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = ((LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.loading_show_item, null);
                initViews(convertView, holder);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // A recycled row still holds the listener of the item it showed before.
            holder.checkBox.setOnCheckedChangeListener(null);
            // The checkbox listener was cleared above, so setChecked inside bindItem cannot write
            // a flag into a different model.
            bindItem(holder, model);
            final ViewHolder finalHolder = holder;
            finalHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Rows at 100 percent ignore clicks.
                    if(model.getFinished() == 100){
                        return;
                    }
                    boolean downLoadStatus = model.getLoadStatus();
                    if(mEditMode){
                        if(!model.getFlag()){
                            // setChecked fires the checkbox listener set further down, which
                            // stores the flag on the model; this branch only keeps the counters
                            // and MainActivity in step.
                            finalHolder.checkBox.setChecked(true);
                            ((MainActivity)getActivity()).changeDeleteEnable(true);
                            mSelectCount++;
                            // Example: 4 rows with 3 selected; the fourth click makes 4 == 4 and
                            // switches MainActivity to select-all.
                            if (mSelectCount == mDownLoadCount)
                                ((MainActivity)getActivity()).changeSelectMode(true);
                        }else{
                            finalHolder.checkBox.setChecked(false);
                            mSelectCount--;
                            if(mSelectCount == 0){
                                ((MainActivity)getActivity()).changeDeleteEnable(false);
                            }
                            ((MainActivity)getActivity()).changeSelectMode(false);
                        }
                        return;
                    }else if(downLoadStatus == true){
                        // Pauses a running row: the service is told to stop without deleting the
                        // partial file, and start-all replaces pause-all.
                        model.setLoadStatus(false);
                        Intent intent = new Intent(context, DownloadService.class);
                        intent.setAction("ACTION_STOP");
                        intent.putExtra("fileInfo", model);
                        intent.putExtra("isDeleteFile", false);
                        context.startService(intent);
                        finalHolder.pauseIcon.setVisibility(View.VISIBLE);
                        model.setType(DownLoadModel.TYPE_PAUSE);
                        mPauseAll.setVisibility(View.GONE);
                        mStartALL.setVisibility(View.VISIBLE);
                        mStartALL.setEnabled(true);
                    }else if (downLoadStatus == false){
                        model.setLoadStatus(true);
                        // Recomputes the row's percentage from the partial file in TEMP_DIR before
                        // the service resumes it.
                        checkFile(model);
                        Intent intent = new Intent(context,
                                DownloadService.class);
                        intent.setAction("ACTION_START");
                        intent.putExtra("fileInfo", model);

                        context.startService(intent);
                        finalHolder.pauseIcon.setVisibility(View.GONE);
                        model.setType(DownLoadModel.TYPE_LOADING);
                        mStartALL.setVisibility(View.GONE);
                        mPauseAll.setVisibility(View.VISIBLE);
                        mPauseAll.setEnabled(true);
                    }
                }
            });
            finalHolder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // A long press outside edit mode enters edit mode and selects this item. It
                    // returns true there, so no click follows to toggle the selection back.
                    if (mEditMode)
                        return false;
                    ((MainActivity)getActivity()).outsideChangeBtnEdit();
                    finalHolder.checkBox.setChecked(true);
                    ((MainActivity)getActivity()).changeDeleteEnable(true);
                    // Same bookkeeping as a click in edit mode. The flag is set directly as well
                    // as through the checkbox listener.
                    mSelectCount++;
                    if (mSelectCount == mDownLoadCount)
                        ((MainActivity)getActivity()).changeSelectMode(true);
                    model.setFlag(true);
                    return true;
                }
            });
            finalHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    model.setFlag(isChecked);
                }
            });
            return convertView;
        }

        private void initViews(View convertView, ViewHolder holder) {
            holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.ll_loading_show_item);
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_loading_show_name);
            holder.loadedText = (TextView) convertView.findViewById(R.id.tv_show_loaded);
            holder.loadSizeText = (TextView) convertView.findViewById(R.id.tv_show_load_size);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.loading_show_progress);
            holder.thumbView =(ImageView) convertView.findViewById(R.id.iv_loading_show);
            holder.pauseIcon=(ImageView) convertView.findViewById(R.id.iv_loading_pause);
            holder.checkBox = (CheckBox)convertView.findViewById(R.id.cb_select);
            // The checkbox only displays state; the user changes selection by tapping the row,
            // which calls setChecked in code.
            holder.checkBox.setEnabled(false);
        }

        private void bindItem(ViewHolder holder, DownLoadModel model) {
            holder.nameText.setText(model.getFileName());
            // The downloaded-label string is followed by the whole percentage, e.g. 40 gives the
            // label then "40%".
            holder.loadedText.setText(getResources().getString(R.string.downloaded) + model.getFinished() + "%");

            holder.progressBar.setProgress(model.getFinished());
            // downloadSize is a decimal byte count, so non-numeric text throws
            // NumberFormatException here.
            LoadingShowFragment.FileSize fsize = new LoadingShowFragment.FileSize(model.getDownloadSize());
            // Integer arithmetic on the scaled size: 5242880 bytes becomes 5 MB, and at 40 percent
            // the loaded part is 5*40/100 = 2, shown as "2MB/5MB".
            int loaded = fsize.getSize()*model.getFinished()/100;
            holder.loadSizeText.setText(loaded+fsize.getUnit()+"/"
                    +fsize.getSize()+fsize.getUnit());
            if (model.getType() == DownLoadModel.TYPE_PAUSE) {
                holder.pauseIcon.setVisibility(View.VISIBLE);
            } else {
                holder.pauseIcon.setVisibility(View.GONE);
            }

            if (mEditMode) {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setChecked(model.getFlag());
            } else {
                // Outside edit mode each bind also clears the model's flag, so leaving edit mode
                // drops any selection.
                holder.checkBox.setChecked(false);
                model.setFlag(false);
                holder.checkBox.setVisibility(View.GONE);
            }
            // Uses the thumbnail only if it is already in the image loader's disk cache; otherwise
            // the img_nopic_04 placeholder is decoded.
            Bitmap bm = getDiscCacheImage(model.getThumbUrl());

            if(bm==null){
                holder.thumbView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.img_nopic_04));
            }else{
                holder.thumbView.setImageBitmap(bm);
            }
        }

        public void pauseAll() {
            for (DownLoadModel model : items) {
                // Only rows marked as running get ACTION_STOP. Each is kept as a paused row and
                // its partial file is kept.
                if (model.getLoadStatus()) {
                    model.setLoadStatus(false);
                    model.setType(DownLoadModel.TYPE_PAUSE);
                    Intent intent = new Intent(context, DownloadService.class);
                    intent.putExtra("fileInfo", model);
                    intent.putExtra("isDeleteFile", false);
                    intent.setAction("ACTION_STOP");
                    context.startService(intent);
                }
            }
            mDownloadAdapter.notifyDataSetChanged();
            mPauseAll.setVisibility(View.GONE);
            mStartALL.setVisibility(View.VISIBLE);
            mStartALL.setEnabled(true);
            mPauseAll.setEnabled(false);
        }



        public void startAll() {
            // Starts one row, not the whole queue: the first whose name ends in "lock.mp4", or
            // else the first row. It needs a non-empty list, since get(0) throws on an empty one;
            // the button is hidden when the list is empty.
            DownLoadModel currModel = items.get(0);
            for (DownLoadModel model : items) {
                if (model.getFileName().endsWith("lock.mp4")) {
                    currModel = model;
                    break;
                }
            }
            currModel.setLoadStatus(true);
            Intent intent = new Intent(context, DownloadService.class);
            intent.putExtra("fileInfo", currModel);
            intent.setAction("ACTION_START");
            context.startService(intent);
            currModel.setType(DownLoadModel.TYPE_LOADING);
            mDownloadAdapter.notifyDataSetChanged();
            mStartALL.setVisibility(View.GONE);
            mPauseAll.setVisibility(View.VISIBLE);
            mPauseAll.setEnabled(true);
            mStartALL.setEnabled(false);


        }

        public void deleteSelected() {
            // Walks backwards so removing a row does not shift the rows still to be checked.
            for (int i = items.size()-1; i >= 0; i--) {
                DownLoadModel model = items.get(i);
                if(model.getFlag()){
                    // A running row is stopped through the service with isDeleteFile true. For a
                    // paused row, its partial file and its XML file are deleted from TEMP_DIR
                    // here.
                    if (model.getType() == DownLoadModel.TYPE_LOADING) {
                        Intent intent = new Intent(context, DownloadService.class);
                        intent.setAction("ACTION_STOP");
                        intent.putExtra("fileInfo", model);
                        intent.putExtra("isDeleteFile", true);
                        context.startService(intent);
                    }else if(model.getType() == DownLoadModel.TYPE_PAUSE){
                        File oneFile = new File(DownloadService.TEMP_DIR, model.getFileName());
                        if(oneFile.exists()){
                            oneFile.delete();
                        }
                        File twoFile = new File(DownloadService.TEMP_DIR, model.getXmlFileName());
                        if(twoFile.exists()){
                            twoFile.delete();
                        }
                    }
                    items.remove(model);
                    // Also removes the item from the service's queue and lowers the row count.
                    // mSelectCount is reset by the caller, reciveDelete.
                    DownloadService.dequeue(model);
                    mDownLoadCount--;
                }
            }
            // Only hides the bulk buttons; the caller shows the empty view.
            if(items.isEmpty()){
                mStartALL.setVisibility(View.GONE);
                mPauseAll.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Turns a byte count given as a decimal string into a whole number and a unit for display.
     * Long.parseLong throws NumberFormatException on non-numeric text.
     */
    public class FileSize{
        private String unit ="B";
        private long size;

        public FileSize(String size){
            this.size = Long.parseLong(size);
            changeSize();
        }

        /**
         * Divides by 1024 while the value is above 1024 and counts the steps to pick the unit.
         * 1536 becomes 1 KB after integer division, while exactly 1024 stays 1024 B.
         */
        private void changeSize(){
            int count = 0;
            while(size>1024){
                size = size/1024;
                count ++;
            }
            switch(count){
                case 1:unit = "KB"; break;
                case 2:unit = "MB"; break;
                case 3:unit = "GB"; break;
                case 4:unit = "TB"; break;
                default:break;
            }

        }

        public int getSize(){
            // Narrowed to int; after scaling, the value is at most 1024 in the units listed.
            return (int)size;
        }
        public String getUnit(){
            return  unit;
        }


    }

    /**
     * Returns null when the loader is not initialised or the file cannot be decoded. If
     * findInCache yields no file, getPath throws and the catch returns null.
     */
    public Bitmap getDiscCacheImage(String uri) {
        Bitmap bm = null;
        if(mImageLoader.isInited()){
            File file = com.nostra13.universalimageloader.utils.DiskCacheUtils.findInCache(uri,mImageLoader.getDiskCache());
            try{
                String path = file.getPath();
                bm = BitmapFactory.decodeFile(path);

            }catch (Exception e) {
                e.printStackTrace();
                bm = null;
            }
        }

        return bm ;

    }
    /**
     * Looks for a partial file named after the model under TEMP_DIR and, when found, also updates
     * the model's percentage.
     */
    private boolean checkFile(DownLoadModel model) {
        String localFilePath = DownloadService.TEMP_DIR;
        boolean flag = findFiles(localFilePath, model);
        if (flag) {
            return true;
        }
        return false;
    }
    private boolean findFiles(String baseDirName, DownLoadModel model) {
        File baseDir = new File(baseDirName); // 创建一个File对象
        // A missing or non-directory base means no partial file exists yet.
        if (!baseDir.exists() || !baseDir.isDirectory()) { // 判断目录是否存在
            return false;
        }
        String[] filelist = baseDir.list();
        for (int i = 0; i < filelist.length; i++) {
            File readfile = new File(baseDirName, filelist[i]);
            if (!readfile.exists() || readfile.isDirectory()) {
                if (readfile.isDirectory()) {
                    // Recurses into subdirectories. A match there still sets the model's
                    // percentage, but the nested result is not returned, so the return value
                    // reflects only files directly in baseDirName.
                    findFiles(baseDirName + "/" + filelist[i], model);
                }
            } else {
                if (readfile.getName().equals(model.getFileName())) {
                    // xml文件不计算进度
                    if (!model.getFileName().endsWith(".xml")){
                        // Percentage of the file on disk against the expected size, e.g. 2621440
                        // of 5242880 bytes gives 50. A zero expected size gives 0 instead of
                        // dividing by zero.
                        if(Long.parseLong(model.getDownloadSize()) !=0){
                            model.setFinished((int)(readfile.length()*100/Long.parseLong(model.getDownloadSize())));
                        }else {
                            model.setFinished(0);
                        }
                    }

                    return true;
                }
            }
        }
        return false;
    }
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
        }
    };
    /**
     * Message codes that dealSocketRevMsg posts to mHandler.
     */
    private static final int MSG_LOAD_FINISH = 0; // 消息请求成功完成请求
    private static final int MSG_DELETE_FINISH = 1; // 删除请求成功完成
    private static final int MSG_IMAGE_FINISH = 2;
    private static final int MSG_FILELOAD_FINISH = 3; // 文件列表加载完成
    public static final String CMD_GETCAMFILENAME = "CMD_GETCAMFILENAME"; // 获取文件命令
    public static final String CMD_DELSUCCESS = "CMD_DELSUCCESS";          //  删除命令
    public static final String CMD_ACK_GETCAMFILE = "CMD_ACK_GETCAMFILE";          //  接收ACK
    public static final String CMD_DELFAULT = "CMD_DELFAULT";          //  删除失败报文
    /**
     * Maps a socket reply to a handler message by its prefix: a file-name reply or a
     * delete-success reply is posted with its full text, a file-list ACK is posted with no
     * payload, and any other text is ignored.
     */
    private void dealSocketRevMsg(String connetInfo){
        Message msg = new Message();
        if (connetInfo.startsWith(CMD_GETCAMFILENAME)) {
            msg.what = MSG_LOAD_FINISH;
            msg.obj = connetInfo;
            mHandler.sendMessage(msg);
        } else if (connetInfo.startsWith(CMD_DELSUCCESS)) {
            msg.what = MSG_DELETE_FINISH;
            msg.obj = connetInfo;
            mHandler.sendMessage(msg);
        } else if(connetInfo.startsWith(CMD_ACK_GETCAMFILE)){
            mHandler.sendEmptyMessage(MSG_FILELOAD_FINISH);
        }
    }

    /**
     * Expects text shaped as NAME:…TYPE:…PATH:…FORM:…SIZE:…DAY:…TIME:…COUNT:…END and cuts each
     * field out by splitting on the next marker. A missing marker throws
     * ArrayIndexOutOfBoundsException. Example:
     * "NAME:a.mp4TYPE:tPATH:pFORM:sSIZE:2048DAY:dTIME:60COUNT:1END" yields file name "a.mp4", path
     * "p", server path "s", size "2048" and duration "60".
     */
    private void parseMsg(String connetInfo) {
        if (connetInfo.endsWith("END")) {

            String str = connetInfo.split("NAME:")[1];
            String names[] = str.split("TYPE:");
            String fileName = names[0];
            String temp1 = names[1];
            String type[] = temp1.split("PATH:");
            String fileType = type[0];
            String temp2 = type[1];
            String path[] = temp2.split("FORM:");
            String localPathAndSeverPath = path[0];
            String temp3 = path[1];
            String form[] = temp3.split("SIZE:");
            String serverPath = form[0];
            String temp4 = form[1];
            String size[] = temp4.split("DAY:");
            String downloadSize = size[0];
            String temp5 = size[1];
            String day[] = temp5.split("TIME:");
            String videoDate = day[0];
            String temp6 = day[1];


            String timer[] = temp6.split("COUNT:");
            String videoDuring = timer[0];

            DownLoadModel model = new DownLoadModel(0,mDownLoadInfoList.size(), localPathAndSeverPath,0, fileName, downloadSize,
                    videoDate, videoDuring, fileType, serverPath,fileName);
            // The entry is added only when its partial file already exists under TEMP_DIR. It
            // joins as a paused row, and addList drops it if the name is already listed.
            if(checkFile(model)){
                model.setType(DownLoadModel.TYPE_PAUSE);
                model.setLoadStatus(false);
                this.addList(model);
                mPauseAll.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Appends to the list and does not clear it first, so callers that reload, like refresh, empty
     * the list and reset the count before calling.
     */
    private void initList() {
        ArrayList<DownLoadModel> list = DownloadService.getListByType(5);

        for(DownLoadModel model : list){
            mDownLoadInfoList.add(model);
            mDownLoadCount += 1;
            mDownloadAdapter.notifyDataSetChanged();
        }
        if(!mDownLoadInfoList.isEmpty()){
            // Start-all is offered only when pause-all is not already showing.
            if(mPauseAll.getVisibility()==View.GONE)
                mStartALL.setVisibility(View.VISIBLE);
            mNoFileText.setVisibility(View.GONE);
            mNoFilePic.setVisibility(View.GONE);
            ((MainActivity)getActivity()).changeEditEnable(true);
        }else{
            mPauseAll.setVisibility(View.GONE);
            mStartALL.setVisibility(View.GONE);
            mNoFileText.setVisibility(View.VISIBLE);
            mNoFilePic.setVisibility(View.VISIBLE);
            ((MainActivity)getActivity()).changeEditEnable(false);
        }
        // Both buttons are re-enabled whether or not they are visible.
        mPauseAll.setEnabled(true);
        mStartALL.setEnabled(true);
        mDownloadAdapter.notifyDataSetChanged();
    }

    /**
     * Hides the empty view and enables editing, without checking whether the list has rows.
     */
    public void hideNoFileText() {
        mNoFileText.setVisibility(View.GONE);
        mNoFilePic.setVisibility(View.GONE);
        ((MainActivity)getActivity()).changeEditEnable(true);
    }

    // The views of one queue row.
    static class ViewHolder {
        LinearLayout itemLayout;
        TextView nameText;
        TextView loadedText;
        TextView loadSizeText;
        ProgressBar progressBar;
        ImageView thumbView;
        ImageView pauseIcon;
        CheckBox checkBox;
    }
}
