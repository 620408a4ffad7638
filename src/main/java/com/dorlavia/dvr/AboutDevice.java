/*
 * Shows an about screen for the connected recorder and for the app. On create it registers a
 * receiver for disconnect and SD card broadcasts. When a current device is set, it fills the Wi-Fi
 * name, capacity and version rows from the launching intent's extras. It builds the app version
 * label from the package info. A disconnect clears the rows and closes the screen; an SD card
 * error opens a tip screen under request 16, and a confirmed result sends a check-disk command
 * over the shared socket service and opens a second tip screen.
 */
package com.dorlavia.dvr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorlavia.dvr.MyVideoThumbLoader.MainApplication;
import com.dorlavia.dvr.qx704.R;

public class AboutDevice extends BaseActivity {
    private static final String TAG = "AboutDevice";
    public static final int mAppVersionNum = 1;
    private TextView mAppVersion;
    private LinearLayout mBackLinearLayout;
    private LinearLayout mCapacityLinearLayout;
    private TextView mCapacitytext;
    private LinearLayout mDVRNameLinearLayout;
    /**
     * Full version string from the intent, kept untrimmed for the five-tap toast while the visible
     * row shows a shortened form; stays null when no version extra was passed.
     */
    private String mDVRVersion = null;
    private SocketService mSocketService = SocketService.getInstance();
    private TextView mVersion;
    private LinearLayout mVersionLinearLayout;
    private TextView mWifiNametext;
    /**
     * Handles the five actions registered in onCreate; any other action is ignored.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("SOCKET_DISCONNECT".equals(intent.getAction())) {
                AboutDevice.this.mWifiNametext.setText(" ");
                AboutDevice.this.mCapacitytext.setText("0M");
                AboutDevice.this.finish();
            } else if ((("CMD_Control_Sdcard_Readonly".equals(intent.getAction()) || "CMD_Control_Sdcard_Error".equals(intent.getAction())) || "CMD_Control_Sdcard_Status_Readonly".equals(intent.getAction())) || "CMD_Control_Sdcard_Status_Error".equals(intent.getAction())) {
                // The tip screen is started only while this app is in the foreground; its result
                // comes back to onActivityResult under request code 16.
                if (MainActivity.isForeground(AboutDevice.this)) {
                    Intent tipIntent = new Intent(AboutDevice.this.getApplication(), OperateTipActivity.class);
                    tipIntent.putExtra("tipType", 16);
                    AboutDevice.this.startActivityForResult(tipIntent, 16);
                }
            }
        }
    };
    private CustomToast toast = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_device);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("SOCKET_DISCONNECT");
        intentFilter.addAction("CMD_Control_Sdcard_Readonly");
        intentFilter.addAction("CMD_Control_Sdcard_Error");
        intentFilter.addAction("CMD_Control_Sdcard_Status_Readonly");
        intentFilter.addAction("CMD_Control_Sdcard_Status_Error");
        registerReceiver(this.mReceiver, intentFilter);
        this.mWifiNametext = (TextView) findViewById(R.id.wifi_name_tv);
        this.mCapacitytext = (TextView) findViewById(R.id.capacity_tv);
        this.mVersion = (TextView) findViewById(R.id.version_tv);
        this.mAppVersion = (TextView) findViewById(R.id.app_version_tv);
        this.mBackLinearLayout = (LinearLayout) findViewById(R.id.about_device_back);
        this.mBackLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutDevice.this.finish();
            }
        });
        this.mDVRNameLinearLayout = (LinearLayout) findViewById(R.id.wifi_name_click);
        this.mCapacityLinearLayout = (LinearLayout) findViewById(R.id.capacity_click);
        this.mVersionLinearLayout = (LinearLayout) findViewById(R.id.version_click);
        this.mVersionLinearLayout.setOnClickListener(new View.OnClickListener() {
            // Times of the last five taps; five taps within 3 seconds show the full DVR version.
            long[] clickTimes = new long[5];

            @Override
            public void onClick(View v) {
                // Shifts the window left so index 0 holds the tap four taps before this one and
                // the newest time goes last. Example: taps at 1000, 1500, 2000, 2500 and 3200 ms
                // leave 1000 at index 0, and 1000 >= 3200 - 3000, so the version is shown.
                System.arraycopy(this.clickTimes, 1, this.clickTimes, 0, this.clickTimes.length - 1);
                this.clickTimes[this.clickTimes.length - 1] = SystemClock.uptimeMillis();
                if (this.clickTimes[0] >= SystemClock.uptimeMillis() - 3000) {
                    // The first qualifying burst creates and shows the toast; later bursts reuse
                    // the stored toast and only pass the new text to setCustomText.
                    if (AboutDevice.this.toast == null) {
                        AboutDevice.this.toast = CustomToast.makeText(AboutDevice.this.getApplicationContext(), 0, AboutDevice.this.mDVRVersion, 100);
                        AboutDevice.this.toast.show();
                        return;
                    }
                    CustomToast.setCustomText(AboutDevice.this.getApplicationContext(), 0, AboutDevice.this.mDVRVersion);
                }
            }
        });
        // Without a current device the three device rows are hidden and only the app version is
        // filled in.
        if (ConnectionState.currentDevice != null) {
            this.mDVRNameLinearLayout.setVisibility(View.VISIBLE);
            this.mCapacityLinearLayout.setVisibility(View.VISIBLE);
            this.mVersionLinearLayout.setVisibility(View.VISIBLE);
            Intent intent = getIntent();
            String wifiname = intent.getStringExtra("wifiname");
            String capacity = intent.getStringExtra("capacity");
            String version = intent.getStringExtra("version");
            if (capacity != null) {
                // Only the text after the last hyphen counts: "x-2048" becomes "2048MB", while no
                // hyphen or a tail starting with "NOSDCard" becomes "NO SD Card".
                int lastIndex = capacity.lastIndexOf("-");
                if (-1 == lastIndex) {
                    capacity = "NO SD Card";
                } else if (capacity.substring(lastIndex + 1).startsWith("NOSDCard")) {
                    capacity = "NO SD Card";
                } else {
                    capacity = capacity.substring(lastIndex + 1) + "MB";
                }
            }
            if (wifiname != null) {
                this.mWifiNametext.setText(wifiname);
            }
            if (capacity != null) {
                this.mCapacitytext.setText(capacity);
            }
            if (version != null) {
                this.mDVRVersion = version;
                // When "CAMS" appears after the first character, the span from it through the
                // first dot after it is cut out: "ABC-CAMS.12" becomes "ABC-12". If no dot
                // follows, indexOf gives -1, so the whole tail from "CAMS" is kept.
                if (version.indexOf("CAMS") > 0) {
                    String fromCams = version.substring(version.indexOf("CAMS"));
                    version = version.substring(0, version.indexOf("CAMS")) + fromCams.substring(fromCams.indexOf(".") + 1);
                }
                this.mVersion.setText(version);
            }
        } else {
            this.mDVRNameLinearLayout.setVisibility(View.GONE);
            this.mCapacityLinearLayout.setVisibility(View.GONE);
            this.mVersionLinearLayout.setVisibility(View.GONE);
        }
        // Fallback label, kept if the package lookup throws.
        String versionname = "SkyDVR V0.1";
        try {
            String pkName = getPackageName();
            // Below API 28 the int versionCode is read; from API 28 the long value from
            // getLongVersionCode. The code is appended after a dot only when shouldShowVersionCode
            // returns true.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                if (MainApplication.getInstance().shouldShowVersionCode(MainApplication.getInstance().getApplicationContext()) == true) {
                    versionname = "SkyDVR V" + getPackageManager().getPackageInfo(pkName, 0).versionName + "." + getPackageManager().getPackageInfo(pkName, 0).versionCode;
                } else {
                    versionname = "SkyDVR V" + getPackageManager().getPackageInfo(pkName, 0).versionName;
                }
            } else if (MainApplication.getInstance().shouldShowVersionCode(MainApplication.getInstance().getApplicationContext()) == true) {
                versionname = "SkyDVR V" + getPackageManager().getPackageInfo(pkName, 0).versionName + "." + getPackageManager().getPackageInfo(pkName, 0).getLongVersionCode();
            } else {
                versionname = "SkyDVR V" + getPackageManager().getPackageInfo(pkName, 0).versionName;
            }
        } catch (Exception e) {
        } catch (NoSuchMethodError e) {
        }
        this.mAppVersion.setText(versionname);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the receiver lives only as long as this
        // activity.
        unregisterReceiver(this.mReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request-16 tip screen returning result code 3 with the boolean extra "val" set
        // to true triggers the check; the extra is read only after both codes match, since &&
        // stops early.
        if (16 == requestCode && 3 == resultCode && true == data.getBooleanExtra("val", false)) {
            this.mSocketService.sendCommand("CMD_SYSTEM_Fsck_SDCard", false);
            Intent intent = new Intent(getApplication(), OperateTipActivity.class);
            intent.putExtra("tipType", 17);
            startActivityForResult(intent, 17);
        }
    }
}
