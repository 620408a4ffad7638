/*
 * Hosts the three screens in one container: the camera lists, the download queue and the album.
 * They are switched by hide and show, and mCurrentFragment is the fragment shown, which decides
 * where each tab, edit, select-all, delete and download click goes. mReceiver turns the socket's
 * broadcasts into work: a connect asks for the lists and the device values, a list update reloads
 * the matching list, each GET answer stores the text after its first colon for AboutDevice and
 * CollisionLevelChange, and an SD card message opens tip 16. Confirming tip 16 sends the card
 * check and shows tip 17. Fragments report their selection back through the public change methods.
 */
package com.dorlavia.dvr;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorlavia.dvr.DownLoadServer.DownloadService;
import com.dorlavia.dvr.qx704.R;

import java.io.File;
import java.util.Arrays;

/**
 * The main screen: the camera's lists (one DownloadFragment), the download queue and the local
 * album, with the edit buttons that act on the one shown, and the entries to the device screens.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    static final String TAG = "MainActivity";
    /**
     * A value's index here is the level handed to CollisionLevelChange; "High" gives 3, and a
     * value not in the array gives -1.
     */
    private static final String[] LEVELS = {"Close", "Low", "Middle", "High"};
    /** The screen that is resumed in front; BaseActivity keeps it. */
    static Activity sResumedActivity = null;

    private TextView mTitle;
    private Button mEditButton;
    private Button mCancelButton;
    private Button mSelectAllButton;
    private Button mDeleteButton;
    private Button mDownloadButton;
    /**
     * The tab drawn as selected; selectTab clears it before marking the next one.
     */
    private View mSelectedTab;
    private DownloadFragment mDownloadFragment;
    private LoadingShowFragment mLoadingShowFragment;
    private AlbumGridFragment mAlbumGridFragment;
    /**
     * Compared by identity in every branch that must reach the shown fragment.
     */
    private Fragment mCurrentFragment;
    /**
     * Lets cancelEdit and outsideChangeBtnEdit act only when the mode really changes.
     */
    private boolean mEditMode = false;
    /**
     * The state select-all last set; the next click sends the opposite.
     */
    private boolean mSelectAll = false;
    // The camera's answers, handed to AboutDevice and CollisionLevelChange.
    private String mWifiName;
    private String mCapacity;
    private String mVersion;
    /**
     * Stays 0 until the camera answers CMD_GET_ColloLevel.
     */
    private int mCollisionLevel = 0;
    private SocketService mSocketService = SocketService.getInstance();

    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String msg = intent.getStringExtra("msg");
            // Text after the first colon, so "CMD_ACK_GET_WifiName:abc" gives "abc"; with no colon
            // indexOf gives -1 and the whole msg is kept, and a broadcast without msg, such as
            // SOCKET_CONNECT, gives null.
            String value = msg == null ? null : msg.substring(msg.indexOf(':') + 1);
            if ("SOCKET_CONNECT".equals(action)) {
                // The lists come first, then the device's values.
                AppUpdateManager.getInstance().socketConnected = true;
                sendBroadcast(new Intent("ACTION_LIST_UPDATE_ALL"));
                // On each connect, the camera is again told to hold recording off while a camera
                // list or the queue is in front.
                if (mCurrentFragment != mAlbumGridFragment) {
                    sendBroadcast(new Intent("ACTION_STOP_RECORDING"));
                }
                queryDevice();
            } else if ("CMD_UPDATE_VIDEO_LIST".equals(action)) {
                // Each list update reaches only a matching list in front; refreshLists decides.
                refreshLists("normal");
            } else if ("CMD_UPDATE_LOCK_VIDEO_LIST".equals(action)) {
                refreshLists("lock");
            } else if ("CMD_UPDATE_PIC_LIST".equals(action)) {
                refreshLists("picture");
            } else if ("CMD_ACK_GET_WifiName".equals(action)) {
                mWifiName = value;
            } else if ("CMD_ACK_GET_SDCapacity".equals(action)) {
                mCapacity = value;
            } else if ("CMD_ACK_GET_Version".equals(action)) {
                mVersion = value;
            } else if ("CMD_ACK_GET_ColloLevel".equals(action)) {
                // An answer outside LEVELS stores -1.
                mCollisionLevel = Arrays.asList(LEVELS).indexOf(value);
            } else if ("CHECK_RECORDING".equals(action)) {
                // Downloads are over; the album is the one screen that does not hold recording off.
                if (mCurrentFragment == mAlbumGridFragment) {
                    sendBroadcast(new Intent("ACTION_START_RECORDING"));
                }
            } else if (isForeground(MainActivity.this)) {
                // An SD card message: tip 16, as on the device screens.
                Intent tip = new Intent(getApplication(), OperateTipActivity.class);
                // Only the four CMD_Control_Sdcard actions registered in onCreate reach this
                // branch, and only the screen in front shows the tip.
                tip.putExtra("tipType", 16);
                // Request code 16 lets onActivityResult know the card check was confirmed.
                startActivityForResult(tip, 16);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // mkdirs does nothing for folders that are already there, so this runs safely on every
        // start.
        String root = Environment.getExternalStorageDirectory() + "/SkyDVR";
        new File(root + "/DVRVideo").mkdirs();
        new File(root + "/DVRPhoto").mkdirs();

        mTitle = (TextView) findViewById(R.id.tv_title);
        mEditButton = (Button) findViewById(R.id.btn_edit);
        mCancelButton = (Button) findViewById(R.id.btn_cancel);
        mSelectAllButton = (Button) findViewById(R.id.btn_select_all);
        mDeleteButton = (Button) findViewById(R.id.btn_delete);
        mDownloadButton = (Button) findViewById(R.id.btn_download);
        int[] clickable = {R.id.btn_edit, R.id.btn_cancel, R.id.btn_select_all, R.id.btn_delete, R.id.btn_download,
                R.id.btn_about, R.id.btn_collision, R.id.tab_normal, R.id.tab_lock, R.id.tab_picture, R.id.tab_queue, R.id.tab_album};
        // Every button and tab goes to onClick, which switches on the view id.
        for (int id : clickable) {
            findViewById(id).setOnClickListener(this);
        }

        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"SOCKET_CONNECT", "CMD_UPDATE_VIDEO_LIST", "CMD_UPDATE_LOCK_VIDEO_LIST",
                "CMD_UPDATE_PIC_LIST", "CMD_ACK_GET_WifiName", "CMD_ACK_GET_SDCapacity", "CMD_ACK_GET_Version",
                "CMD_ACK_GET_ColloLevel", "CHECK_RECORDING", "CMD_Control_Sdcard_Readonly", "CMD_Control_Sdcard_Error",
                "CMD_Control_Sdcard_Status_Readonly", "CMD_Control_Sdcard_Status_Error"}) {
            filter.addAction(action);
        }
        // The receiver stays registered until onDestroy, so it also runs while paused;
        // isForeground keeps tips from opening then.
        registerReceiver(mReceiver, filter);

        // Restored fragments hide themselves; the screen always gets new ones.
        Bundle args = new Bundle();
        // The list fragment starts on the normal camera list.
        args.putString("param", "normal");
        mDownloadFragment = new DownloadFragment();
        mDownloadFragment.setArguments(args);
        mLoadingShowFragment = new LoadingShowFragment();
        mAlbumGridFragment = new AlbumGridFragment();
        // All three fragments are added at once and two are hidden; later switches only hide and
        // show them, so each one keeps its state.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fl_content, mDownloadFragment)
                .add(R.id.fl_content, mLoadingShowFragment).hide(mLoadingShowFragment)
                .add(R.id.fl_content, mAlbumGridFragment).hide(mAlbumGridFragment)
                .commit();
        mCurrentFragment = mDownloadFragment;
        selectTab(findViewById(R.id.tab_normal));

        // connect returns at once and is a no-op when already connected; SOCKET_CONNECT arrives
        // later through mReceiver.
        startService(new Intent(this, DownloadService.class));
        mSocketService.connect();
        AppUpdateManager.getInstance().setContext(getApplicationContext());
        AppUpdateManager.getInstance().scheduleFirmwareCheck();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Device values are asked for again on every return to this screen; queryDevice does
        // nothing while disconnected.
        queryDevice();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A back press gives result 0 and null data, so the result check comes first and data is
        // only read for result 3 from tip 16.
        if (16 == requestCode && 3 == resultCode && data.getBooleanExtra("val", false)) {
            mSocketService.sendCommand("CMD_SYSTEM_Fsck_SDCard", false);
            Intent intent = new Intent(getApplication(), OperateTipActivity.class);
            intent.putExtra("tipType", 17);
            // No branch handles request 17; tip 17 only shows that the check runs.
            startActivityForResult(intent, 17);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_normal:
                showList(v, "normal");
                break;
            case R.id.tab_lock:
                showList(v, "lock");
                break;
            case R.id.tab_picture:
                showList(v, "picture");
                break;
            case R.id.tab_queue:
                // The switch and recording stop happen only when coming from elsewhere; the queue
                // refreshes on every tap.
                if (mCurrentFragment != mLoadingShowFragment) {
                    cancelEdit();
                    showFragment(v, mLoadingShowFragment, getString(R.string.tab_queue));
                    sendBroadcast(new Intent("ACTION_STOP_RECORDING"));
                }
                mLoadingShowFragment.refresh(false);
                break;
            case R.id.tab_album:
                cancelEdit();
                // No start is sent here; within this class ACTION_START_RECORDING goes out only on
                // CHECK_RECORDING while the album is shown.
                showFragment(v, mAlbumGridFragment, getString(R.string.tab_album));
                mAlbumGridFragment.refresh();
                break;
            case R.id.btn_edit:
                outsideChangeBtnEdit();
                break;
            case R.id.btn_cancel:
                cancelEdit();
                break;
            case R.id.btn_select_all:
                // Select-all toggles, so a second tap clears the selection.
                boolean all = !mSelectAll;
                if (mCurrentFragment == mDownloadFragment) {
                    mDownloadFragment.reciveSelectAll(all);
                } else if (mCurrentFragment == mLoadingShowFragment) {
                    mLoadingShowFragment.reciveSelectAll(all);
                } else {
                    mAlbumGridFragment.reciveSelectAll(all);
                }
                changeSelectMode(all);
                break;
            case R.id.btn_delete:
                // Delete is only visible off the camera lists, so the other case is the album.
                if (mCurrentFragment == mLoadingShowFragment) {
                    mLoadingShowFragment.reciveDelete(true);
                } else {
                    mAlbumGridFragment.reciveDelete(true);
                }
                cancelEdit();
                break;
            case R.id.btn_download:
                // Without enough space, edit mode stays on and the selection is kept.
                if (mDownloadFragment.checkDownSpace()) {
                    mDownloadFragment.bulkDownload();
                    cancelEdit();
                } else {
                    // Duration 0 is Toast.LENGTH_SHORT.
                    CustomToast.makeText(this, 0, getString(R.string.space_not_enough), 0).show();
                }
                break;
            case R.id.btn_about:
                Intent about = new Intent(this, AboutDevice.class);
                // Each value is null until the camera has answered.
                about.putExtra("wifiname", mWifiName);
                about.putExtra("capacity", mCapacity);
                about.putExtra("version", mVersion);
                startActivity(about);
                break;
            case R.id.btn_collision:
                // Can be -1 for an answer not in LEVELS.
                startActivity(new Intent(this, CollisionLevelChange.class).putExtra("param", mCollisionLevel));
                break;
        }
    }

    /** Shows the camera list of the type; entering the lists from elsewhere stops recording. */
    private void showList(View tab, String type) {
        // Edit mode is ended before the type changes, so it ends on the list that entered it.
        cancelEdit();
        // The type is set first, so the refresh titles the list it shows.
        mDownloadFragment.setDownLoadType(type);
        // Already shown: only the tab and the list contents change.
        if (mCurrentFragment == mDownloadFragment) {
            selectTab(tab);
            mDownloadFragment.refresh(type);
        } else {
            // Shown again, the fragment refreshes the type it holds.
            showFragment(tab, mDownloadFragment, null);
            // From the queue this repeats a stop already sent; from the album it holds recording
            // off again.
            sendBroadcast(new Intent("ACTION_STOP_RECORDING"));
        }
    }

    private void showFragment(View tab, Fragment fragment, String title) {
        // commitNow applies the swap at once, so the fragment is shown when the caller's refresh
        // runs right after.
        getSupportFragmentManager().beginTransaction().hide(mCurrentFragment).show(fragment).commitNow();
        mCurrentFragment = fragment;
        selectTab(tab);
        // The camera lists pass null and keep the title their refresh sets.
        if (title != null) {
            setTitleName(title);
        }
    }

    private void selectTab(View tab) {
        if (mSelectedTab != null) {
            mSelectedTab.setSelected(false);
        }
        tab.setSelected(true);
        mSelectedTab = tab;
    }

    /** Reloads the list shown: the camera list of that type, or the queue. */
    private void refreshLists(String type) {
        // A camera list reloads only for its own type; the queue reloads on any list update, and
        // the album ignores them.
        if (mCurrentFragment == mDownloadFragment && type.equals(mDownloadFragment.getDownLoadType())) {
            mDownloadFragment.refreshInfo(type);
        } else if (mCurrentFragment == mLoadingShowFragment) {
            mLoadingShowFragment.refresh(false);
        }
    }

    /** Asks the camera for the values that the device screens show. */
    private void queryDevice() {
        // The four answers come back as the CMD_ACK_GET actions handled in mReceiver.
        if (getConnectFlags()) {
            mSocketService.sendCommand("CMD_GET_WifiName", false);
            mSocketService.sendCommand("CMD_GET_SDCapacity", false);
            mSocketService.sendCommand("CMD_GET_Version", false);
            mSocketService.sendCommand("CMD_GET_ColloLevel", false);
        }
    }

    private void setEditButtons(boolean editMode) {
        // Download is offered only on camera lists, Delete only on the queue and the album.
        boolean list = mCurrentFragment == mDownloadFragment;
        mEditButton.setVisibility(editMode ? View.GONE : View.VISIBLE);
        mCancelButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
        mSelectAllButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
        mDownloadButton.setVisibility(editMode && list ? View.VISIBLE : View.GONE);
        mDeleteButton.setVisibility(editMode && !list ? View.VISIBLE : View.GONE);
        // Both start disabled on every mode change until a fragment calls changeDownloadEnable or
        // changeDeleteEnable, and select-all is reset to select.
        mDownloadButton.setEnabled(false);
        mDeleteButton.setEnabled(false);
        changeSelectMode(false);
    }

    private void cancelEdit() {
        // A no-op outside edit mode, so tab switches can call it freely.
        if (!mEditMode) {
            return;
        }
        mEditMode = false;
        setEditButtons(false);
        // Every switch calls cancelEdit before changing mCurrentFragment, so the fragment told
        // here is the one that entered edit mode.
        if (mCurrentFragment == mDownloadFragment) {
            mDownloadFragment.reciveCancle(false);
        } else if (mCurrentFragment == mLoadingShowFragment) {
            mLoadingShowFragment.reciveCancle(false);
        } else {
            mAlbumGridFragment.reciveCancle(false);
        }
    }

    /** Enters edit mode, from the Edit button or a long press in a list. */
    public void outsideChangeBtnEdit() {
        if (mEditMode) {
            return;
        }
        mEditMode = true;
        setEditButtons(true);
        // The queue is told through reciveEdit; the camera lists and album through reciveSelect.
        if (mCurrentFragment == mDownloadFragment) {
            mDownloadFragment.reciveSelect(true);
        } else if (mCurrentFragment == mLoadingShowFragment) {
            mLoadingShowFragment.reciveEdit(true);
        } else {
            mAlbumGridFragment.reciveSelect(true);
        }
    }

    public void changeEditEnable(boolean enable) {
        mEditButton.setEnabled(enable);
    }

    public void changeDeleteEnable(boolean enable) {
        mDeleteButton.setEnabled(enable);
    }

    public void changeDownloadEnable(boolean enable) {
        mDownloadButton.setEnabled(enable);
    }

    /** With all selected, the select-all button offers to clear all. */
    public void changeSelectMode(boolean selectAll) {
        // The flag and the button text are changed together, so the next select-all click sends
        // the opposite.
        mSelectAll = selectAll;
        mSelectAllButton.setText(selectAll ? R.string.clear_all : R.string.select_all);
    }

    public void setTitleName(String name) {
        mTitle.setText(name);
    }

    public boolean getConnectFlags() {
        return mSocketService.isConnected();
    }

    /** True while the screen given is the one resumed in front. */
    public static boolean isForeground(Context context) {
        // Identity with sResumedActivity, which BaseActivity keeps; a null context gives false.
        return context != null && context == sResumedActivity;
    }
}
