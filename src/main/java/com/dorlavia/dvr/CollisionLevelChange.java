/*
 * Lets the user pick one of four collision levels (close, low, middle, high) and sends the choice
 * to the device through the shared SocketService. onCreate registers a broadcast receiver, wires
 * the four rows to onClick, and shows the check image of the level passed in the "param" extra.
 * mCurrentImageView holds the image now marked; each click on another row hides it, shows the new
 * one and sends that level's command. Broadcasts close the screen on disconnect, or open a tip
 * screen on SD card problems; confirming that tip sends a file system check command.
 */
package com.dorlavia.dvr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorlavia.dvr.qx704.R;

public class CollisionLevelChange extends BaseActivity implements View.OnClickListener {

	private LinearLayout mCloseLinearLayout;
	private LinearLayout mLowLinearLayout;
	private LinearLayout mMiddleLinearLayout;
	private LinearLayout mHightLinearLayout;
	private ImageView mCloseImageView;
	private ImageView mLowImageView;
	private ImageView mMiddleImageView;
	private ImageView mHightImageView;
	/**
	 * Singleton taken once per activity instance; every command this screen sends goes through it.
	 */
	private SocketService mSocketService = SocketService.getInstance();
	/**
	 * Image of the selected level, or null when "param" was outside 0 to 3, which is why onClick
	 * checks for null before hiding it.
	 */
	private ImageView mCurrentImageView;
	private LinearLayout mBackLinearLayout;
	static final String TAG = "CollisionLevelChange";
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("SOCKET_DISCONNECT".equals(intent.getAction())) {
				finish();
			} else if ("CMD_Control_Sdcard_Readonly".equals(intent.getAction())
					|| "CMD_Control_Sdcard_Error".equals(intent.getAction())
					|| "CMD_Control_Sdcard_Status_Readonly".equals(intent.getAction())
					|| "CMD_Control_Sdcard_Status_Error".equals(intent.getAction())) {
				// The tip opens only while MainActivity.isForeground reports this activity, so an
				// instance in the background starts no tip screen.
				if (MainActivity.isForeground(CollisionLevelChange.this)) {
					Intent intent1 = new Intent(getApplication(), OperateTipActivity.class);
					intent1.putExtra("tipType", 16);
					// The request code equals the tipType, and onActivityResult matches on that
					// same value.
					startActivityForResult(intent1, 16);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.collision_level_change);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("SOCKET_DISCONNECT");
		intentFilter.addAction("CMD_Control_Sdcard_Readonly");
		intentFilter.addAction("CMD_Control_Sdcard_Error");
		intentFilter.addAction("CMD_Control_Sdcard_Status_Readonly");
		intentFilter.addAction("CMD_Control_Sdcard_Status_Error");
		// The receiver is registered here for the whole life of the activity and removed in
		// onDestroy, so each instance registers exactly once.
		registerReceiver(mReceiver, intentFilter);
		mCloseLinearLayout = (LinearLayout) findViewById(R.id.collision_close);
		mLowLinearLayout = (LinearLayout) findViewById(R.id.collision_low);
		mMiddleLinearLayout = (LinearLayout) findViewById(R.id.collision_middle);
		mHightLinearLayout = (LinearLayout) findViewById(R.id.collision_hight);
		mCloseImageView = (ImageView) findViewById(R.id.collision_close_imageview);
		mLowImageView = (ImageView) findViewById(R.id.collision_low_imageview);
		mMiddleImageView = (ImageView) findViewById(R.id.collision_middle_imageview);
		mHightImageView = (ImageView) findViewById(R.id.collision_hight_imageview);
		mCloseLinearLayout.setOnClickListener(this);
		mLowLinearLayout.setOnClickListener(this);
		mMiddleLinearLayout.setOnClickListener(this);
		mHightLinearLayout.setOnClickListener(this);
		mBackLinearLayout = (LinearLayout) findViewById(R.id.collision_back);
		mBackLinearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Intent mIntent = getIntent();
		// Index of the current level: 0 close, 1 low, 2 middle, 3 high. A missing extra falls back
		// to 0 and marks close. Any other value marks no row and leaves mCurrentImageView null.
		int m = mIntent.getIntExtra("param", 0);
		switch (m) {

		case 0:
			mCurrentImageView = mCloseImageView;
			mCurrentImageView.setVisibility(View.VISIBLE);
			break;
		case 1:
			mCurrentImageView = mLowImageView;
			mCurrentImageView.setVisibility(View.VISIBLE);
			break;
		case 2:
			mCurrentImageView = mMiddleImageView;
			mCurrentImageView.setVisibility(View.VISIBLE);
			break;
		case 3:
			mCurrentImageView = mHightImageView;
			mCurrentImageView.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		Intent mIntent = new Intent();
		mIntent.setAction("ACTION_STOP_RECORDING");
		switch (v.getId()) {

		case R.id.collision_close:
			// Clicking the row that is already selected changes nothing and sends no command. For
			// example, with "param" 1, tapping low finds mCurrentImageView equal to mLowImageView
			// and skips the block.
			if (mCurrentImageView != mCloseImageView) {
				if (mCurrentImageView != null) mCurrentImageView.setVisibility(View.INVISIBLE);
				mCloseImageView.setVisibility(View.VISIBLE);
				mCurrentImageView = mCloseImageView;
				mSocketService.sendCommand("CMD_ARGSETTINGColloLevel:Close", false);
			}
			break;
		case R.id.collision_low:
			if (mCurrentImageView != mLowImageView) {
				if (mCurrentImageView != null) mCurrentImageView.setVisibility(View.INVISIBLE);
				mLowImageView.setVisibility(View.VISIBLE);
				mCurrentImageView = mLowImageView;
				mSocketService.sendCommand("CMD_ARGSETTINGColloLevel:Low", false);
			}
			break;
		case R.id.collision_middle:
			if (mCurrentImageView != mMiddleImageView) {
				if (mCurrentImageView != null) mCurrentImageView.setVisibility(View.INVISIBLE);
				mMiddleImageView.setVisibility(View.VISIBLE);
				mCurrentImageView = mMiddleImageView;
				mSocketService.sendCommand("CMD_ARGSETTINGColloLevel:Middle", false);
			}
			break;
		case R.id.collision_hight:
			if (mCurrentImageView != mHightImageView) {
				if (mCurrentImageView != null) mCurrentImageView.setVisibility(View.INVISIBLE);
				mHightImageView.setVisibility(View.VISIBLE);
				mCurrentImageView = mHightImageView;
				mSocketService.sendCommand("CMD_ARGSETTINGColloLevel:High", false);
			}
			break;
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Balances the registerReceiver call in onCreate.
		unregisterReceiver(mReceiver);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The SD card tip was confirmed: start a file system check and show its tip
		if (16 == requestCode && 3 == resultCode && true == data.getBooleanExtra("val", false)) {
			mSocketService.sendCommand("CMD_SYSTEM_Fsck_SDCard", false);
			Intent intent = new Intent(getApplication(), OperateTipActivity.class);
			intent.putExtra("tipType", 17);
			startActivityForResult(intent, 17);
		}
	}
}
