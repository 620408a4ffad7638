/*
 * Keeps the camera's file listings and downloads those files into local folders. Socket replies
 * arrive as broadcasts, are routed by prefix in dealSocketRevMsg and posted to mHandler, which
 * parses each listing or rename entry into four static, name-sorted lists and, when a listing
 * ends, drops entries that were not confirmed again. On the first pass the listing requests chain
 * from normal to lock to picture; later passes rebuild downloadQueue from partial files found in
 * TEMP_DIR. ACTION_START intents become handler message 0, which caps running tasks by
 * downloadingCount and lets lock videos pre-empt others. Each ACTION_FINISHED broadcast moves the
 * finished file out of TEMP_DIR and starts the next queued one.
 */
package com.dorlavia.dvr.DownLoadServer;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.dorlavia.dvr.DownLoadModel;
import com.dorlavia.dvr.DownloadFragment;
import com.dorlavia.dvr.MyVideoThumbLoader.MainApplication;
import com.dorlavia.dvr.SocketService;
import com.dorlavia.dvr.qx704.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class DownloadService extends Service {
	private String TAG = "DownloadService";
	/**
	 * Partial downloads and their sidecar files named by getXmlFileName stay here until moveFile
	 * moves the finished file out; collectQueue prunes whatever no queued entry claims.
	 */
	public static final String TEMP_DIR = Environment.getExternalStorageDirectory().getAbsolutePath()+"/SkyDVR/.tmp";
	/**
	 * Destination of finished .mp4 files, and the folder containsFile checks to decide whether a
	 * listed video already exists locally.
	 */
	private static final String mStoragePathVideo = Environment.getExternalStorageDirectory()+"/SkyDVR/DVRVideo";
	private static final String mStoragePathPhoto = Environment.getExternalStorageDirectory()+"/SkyDVR/DVRPhoto";
	/**
	 * Static, so every instance and the static accessors at the end share these lists; addFile and
	 * addOneFile re-sort each list by file name after every append.
	 */
	private static ArrayList<DownLoadModel> normalList = new  ArrayList<DownLoadModel>();
	/**
	 * Holds entries listed with type normal whose names end in _R.mp4 or _R_lock.mp4.
	 */
	private static ArrayList<DownLoadModel> rearList = new  ArrayList<DownLoadModel>();
	/**
	 * Holds entries listed with type lock whose names end in lock.mp4.
	 */
	private static ArrayList<DownLoadModel> lockList = new  ArrayList<DownLoadModel>();
	private static ArrayList<DownLoadModel> pictureList = new  ArrayList<DownLoadModel>();
	/**
	 * Files with partial data in TEMP_DIR, waiting or downloading; startNextDownload takes its
	 * next file from here, and other classes change it through enqueue and dequeue.
	 */
	private static ArrayList<DownLoadModel> downloadQueue = new  ArrayList<DownLoadModel>();
	
	/**
	 * Number of running tasks, checked against DownloadFragment.MAX_DOWNLOAD_COUNT in message 0.
	 * In this class it is raised only in the free-slot branch there and lowered on finish, stop or
	 * pause, never below 0.
	 */
	public static int downloadingCount = 0;
	/**
	 * Name of the most recently started task; the pre-emption branches of message 0 and
	 * stopCurrentDownload act on the task stored under this name.
	 */
	private String currentFileName;
	/**
	 * True while the startup chain of normal, lock and picture listings runs; cleared when the
	 * picture listing ends and set again by ACTION_LIST_UPDATE_ALL and ACTION_RESET_FIRST_VAL.
	 */
	private boolean isFirst = true;
	
	private DisplayImageOptions mOptions;
	/**
	 * Category of the listing in progress, which message 8 reads to know which list just ended. It
	 * is only ever assigned string literals, which Java interns, so the == tests in message 8
	 * match them.
	 */
	public String mDownLoadType = "normal";
	
	ImageSize thumbSize = null;
	/**
	 * One task per file name. A paused task stays in the map, so a later start request for the
	 * same name takes the swap branch of message 0.
	 */
	private Map<String,DownloadTask> taskMap = new LinkedHashMap<String,DownloadTask>();
	private SocketService mSocketService = SocketService.getInstance(); 
	private ImageLoader mImageLoader = ImageLoader.getInstance();
	/**
	 * Subscribes mReceiver to every action it handles; onDestroy must unregister the same
	 * receiver.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		IntentFilter filter = new IntentFilter();
		filter.addAction("ACTION_DOWNLOAD_FRAGMENT");
		filter.addAction("ACTION_LIST_UPDATE_VIDEO");
		filter.addAction("ACTION_LIST_UPDATE_PIC");
		filter.addAction("ACTION_LIST_UPDATE_LOCK_VIDEO");
		filter.addAction("ACTION_FINISHED");
		filter.addAction("ACTION_RESET_FIRST_VAL");
		filter.addAction("ACTION_LIST_UPDATE_ALL");
		filter.addAction("ACTION_STOP_RECORDING");
		filter.addAction("ACTION_START_RECORDING");
		filter.addAction("ACTION_STOP_DOWNLOAD");
		filter.addAction("ACTION_CLEAR_LIST");
		filter.addAction("CMD_CAMFILE_RENAME");

		registerReceiver(mReceiver,filter);
		initImageLoader();
		
		isFirst = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The lists are static, so without clearing they would carry over into the next instance
		// of the service.
		normalList.clear();
		rearList.clear();
		lockList.clear();
		pictureList.clear();
		downloadQueue.clear();
		unregisterReceiver(mReceiver);
	}

	/**
	 * Built with no Looper argument, so it is bound to the thread that creates the service, and
	 * its messages run one at a time on that thread. Codes: 0 start a download, 1 listing entry,
	 * 5, 6 and 7 refresh broadcasts, 8 listing end, 9 rename.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: {
				// start the requested download, pausing the current one if needed
				Log.d(TAG, "MSG_INIT download count:" + downloadingCount);
				// Branches in order: a free slot starts the file at once; a name that already has
				// a task takes over from the current one; a lock video displaces a non-lock
				// current one; anything else waits paused. With a limit of 1 while a.mp4 runs,
				// b_lock.mp4 pauses a.mp4 and starts, and c.mp4 is stored paused.
				DownLoadModel fileInfo = (DownLoadModel) msg.obj;
				if (downloadingCount < DownloadFragment.MAX_DOWNLOAD_COUNT) {
					downloadingCount++;
					if (taskMap.get(fileInfo.getFileName()) != null) {
						taskMap.remove(fileInfo.getFileName());
					}
					DownloadTask task = new DownloadTask(DownloadService.this, fileInfo, 1);
					task.isPaused = false;
					task.download();
					taskMap.put(fileInfo.getFileName(), task);
					currentFileName = fileInfo.getFileName();
					break;
				}
				// A swap rather than an addition: downloadingCount stays the same because the
				// current task is paused as this one starts.
				if (taskMap.get(fileInfo.getFileName()) != null) {
					DownloadTask currentTask = taskMap.get(currentFileName);
					if (currentTask != null) {
						currentTask.isPaused = true;
						for (DownLoadModel model : downloadQueue) {
							if (model.getFileName().equals(currentFileName)) {
								model.setType(DownLoadModel.TYPE_PAUSE);
							}
						}
					}
					taskMap.remove(fileInfo.getFileName());
					DownloadTask task = new DownloadTask(DownloadService.this, fileInfo, 1);
					task.isPaused = false;
					task.download();
					taskMap.put(fileInfo.getFileName(), task);
					currentFileName = fileInfo.getFileName();
					break;
				}
				// lock videos take priority over other downloads
				if (fileInfo.getFileName().endsWith("lock.mp4") && !currentFileName.endsWith("lock.mp4")) {
					DownloadTask currentTask = taskMap.get(currentFileName);
					if (currentTask != null) {
						currentTask.isPaused = true;
						for (DownLoadModel model : downloadQueue) {
							if (model.getFileName().equals(currentFileName)) {
								model.setType(DownLoadModel.TYPE_PAUSE);
							}
						}
						DownloadTask task = new DownloadTask(DownloadService.this, fileInfo, 1);
						task.isPaused = false;
						task.download();
						currentFileName = fileInfo.getFileName();
						taskMap.put(fileInfo.getFileName(), task);
					}
					break;
				}
				// Stored paused, so a later message 0 for this name, such as the one
				// startNextDownload sends, takes the swap branch above.
				DownloadTask task = new DownloadTask(DownloadService.this, fileInfo, 1);
				pauseQueued(fileInfo);
				task.isPaused = true;
				taskMap.put(fileInfo.getFileName(), task);
				break;
			}

			case 1:
				// 初始化文件信息
				parseMsg(msg.obj.toString());
				break;

			case 5:
				// 发送广播到界面
				Intent normalvideo = new Intent();
				normalvideo.setAction("CMD_UPDATE_VIDEO_LIST");
				getApplicationContext().sendBroadcast(normalvideo);
				break;
			case 6:
				Intent lockvideo = new Intent();
				lockvideo.setAction("CMD_UPDATE_LOCK_VIDEO_LIST");
				getApplicationContext().sendBroadcast(lockvideo);
				break;
			case 7:
				// 发送广播到界面
				Intent picture = new Intent();
				picture.setAction("CMD_UPDATE_PIC_LIST");
				getApplicationContext().sendBroadcast(picture);
				break;

			case 8:
				Log.d(TAG, "mDownLoadType "+mDownLoadType+" mIsFirst "+isFirst);
				// On the first pass each finished listing requests the next category. Later passes
				// rebuild the queue after normal and request normal again after lock.
				if (mDownLoadType == "normal") {
					removeUnconfirmed(normalList);
					removeUnconfirmed(rearList);
					
					// The refresh broadcast is posted as its own message, so it is sent after this
					// message has finished.
					mHandler.sendEmptyMessage(5);
					if (isFirst) {
						String nextTmp = "CMD_GETFCAMFILETYPE:lock";
						mSocketService.sendCommand(nextTmp,false);
						mDownLoadType = "lock";
					}else{
						// Cleared first because collectQueue only appends.
						downloadQueue.clear();
						collectQueue();
		        	}
				} else if (mDownLoadType == "lock") {
					removeUnconfirmed(lockList);
					
					mHandler.sendEmptyMessage(6);
					if (isFirst) {
						String nextTmp = "CMD_GETFCAMFILETYPE:picture";
						mSocketService.sendCommand(nextTmp,false);
						mDownLoadType = "picture";
					}else{
						String nextTmp = "CMD_GETFCAMFILETYPE:normal";
						mSocketService.sendCommand(nextTmp,false);
						mDownLoadType = "normal";
					}
				} else if (mDownLoadType == "picture") {
					removeUnconfirmed(pictureList);
					
					downloadQueue.clear();
					collectQueue();
					mHandler.sendEmptyMessage(7);
					
					if (isFirst) {
						// Thumbnail cleanup runs once per first pass, after all four listings have
						// been swept.
						cleanThumbCache();
						isFirst = false;
					}
		        }

				break;
			case 9:
				parseRenameMsg(msg.obj.toString());
				break;
			}
		}
	};

	/**
	 * Initializes the shared ImageLoader through MainApplication if it is not ready, then builds
	 * display options with one placeholder drawable, disk-only caching and RGB_565 bitmaps.
	 */
	private void initImageLoader(){
		if (!mImageLoader.isInited()) {
			MainApplication.getInstance().initImageLoader();
		}
		mOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.img_nopic_01)
		.showImageForEmptyUri(R.drawable.img_nopic_01)
		.showImageOnFail(R.drawable.img_nopic_01)
		.cacheInMemory(false)
		.cacheOnDisk(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.build();
	}
	
	/**
	 * Turns a socket reply into a handler message chosen by its prefix and passes the full string
	 * along as msg.obj; replies with other prefixes are dropped.
	 */
	private void dealSocketRevMsg(String string) {
		Message msg = new Message();
		if (string.startsWith("CMD_GETCAMFILENAME")) {
			msg.what = 1;
			msg.obj = string;
			mHandler.sendMessage(msg);
		}else if (string.startsWith("CMD_CAMFILE_RENAME")) {
			msg.what = 9;
			msg.obj = string;
			mHandler.sendMessage(msg);
		}else if (string.startsWith("CMD_DELSUCCESS")) {
			msg.what = 2;
			msg.obj = string;
			mHandler.sendMessage(msg);
		}else if (string.startsWith("CMD_ACK_GETCAMFILE")) {
			Log.d(TAG,"get CMD_ACK_GETCAMFILE");
			msg.what = 8;
			msg.obj = string;
			mHandler.sendMessage(msg);
		}
	}
	/**
	 * Runs on the main thread. Each list-update action clears the confirm flags before asking the
	 * camera for a listing, so entries the camera no longer reports are swept by removeUnconfirmed
	 * when message 8 arrives.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ( "ACTION_DOWNLOAD_FRAGMENT".equals(intent.getAction()) ){
				String info = intent.getStringExtra("msg");
				Log.d("tester4321"," "+info);
				dealSocketRevMsg(info);
			}else if ( "CMD_CAMFILE_RENAME".equals(intent.getAction()) ){
				String info = intent.getStringExtra("msg");
				dealSocketRevMsg(info);
			}else if ( "ACTION_LIST_UPDATE_VIDEO".equals(intent.getAction()) ){
				resetConfirm(normalList);
				resetConfirm(rearList);
				mDownLoadType = "normal";
				mSocketService.sendCommand("CMD_GETFCAMFILETYPE:normal",false);
			}else if ( "ACTION_LIST_UPDATE_LOCK_VIDEO".equals(intent.getAction()) ){
				resetConfirm(lockList);
				mDownLoadType = "lock";
				mSocketService.sendCommand("CMD_GETFCAMFILETYPE:lock",false);
			}else if ( "ACTION_LIST_UPDATE_PIC".equals(intent.getAction()) ){
				resetConfirm(pictureList);
				mDownLoadType = "picture";
				mSocketService.sendCommand("CMD_GETFCAMFILETYPE:picture",false);
			}else if ( "ACTION_FINISHED".equals(intent.getAction()) ){
				Log.d(TAG, "==== download finish one, download next");
				DownLoadModel fileInfo = (DownLoadModel) intent.getSerializableExtra("fileInfo");
				// Order matters: markFileOpen updates the listed entry, removeFromQueue frees the
				// slot and moves the file, and only then is the next download chosen.
				markFileOpen(fileInfo);
				removeFromQueue(fileInfo);
				startNextDownload(context);
			}else if ( "ACTION_LIST_UPDATE_ALL".equals(intent.getAction()) ){
				Log.d(TAG, "==== update all file");
				// A full refresh restarts the first-pass chain, so lock and picture listings
				// follow normal and the thumbnail cleanup runs again.
				isFirst = true;
				resetConfirm(normalList);
				resetConfirm(rearList);
				resetConfirm(lockList);
				resetConfirm(pictureList);
				mDownLoadType = "normal";
				mSocketService.sendCommand("CMD_GETFCAMFILETYPE:normal",false);
			}else if ( "ACTION_RESET_FIRST_VAL".equals(intent.getAction()) ){
				isFirst = true;
				mDownLoadType = "normal";
			}else if ("ACTION_START_RECORDING".equals(intent.getAction())){
	        	// Recording is switched back on only when no queued file has its load status set.
	        	if (isIdle()) {
	        		mSocketService.sendCommand("CMD_Control_Recording:on",false);
	        		mSocketService.sendCommand("CMD_Control_Lock_Record_Respond:Off",false);
				}
	        }else if ("ACTION_STOP_RECORDING".equals(intent.getAction())){
	        	mSocketService.sendCommand("CMD_Control_Recording:off",false);
	        	mSocketService.sendCommand("CMD_Control_Lock_Record_Respond:On",false);
	        }else if ("ACTION_STOP_DOWNLOAD".equals(intent.getAction())) {
				stopCurrentDownload();
			}else if ("ACTION_CLEAR_LIST".equals(intent.getAction())) {
				String what = intent.getStringExtra("type");
				Log.d(TAG, "onReceive: "+what);
				// init keeps pictures and the queue, all clears everything, and download clears
				// only the queue; any other value changes nothing.
				if (what.startsWith("init")) {
					normalList.clear();
					rearList.clear();
					lockList.clear();
				}else if(what.startsWith("all")) {
					normalList.clear();
					rearList.clear();
					lockList.clear();
					pictureList.clear();
					downloadQueue.clear();
				}else if(what.startsWith("download")) {
					downloadQueue.clear();
				}
			}
		}
	};
	
	/**
	 * True when no queued entry has load status set; an empty queue counts as idle.
	 */
	private boolean isIdle(){
		boolean isIdle = true;
		for (DownLoadModel model : downloadQueue) {
			if (model.getLoadStatus()) {
				isIdle = false;
				break;
			}
		}
		return isIdle;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is passed on with no work done.
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}

		// mkdir creates only the .tmp folder itself; its parent folder must already exist for it
		// to succeed.
		File file = new File(TEMP_DIR);
		if (!file.exists()) {
			file.mkdir();
		}

		if ("ACTION_START".equals(intent.getAction())) {
			DownLoadModel fileInfo = (DownLoadModel) intent.getSerializableExtra("fileInfo");
			Log.i(TAG, "Start:" + fileInfo.toString());
			// The start is posted to mHandler, so it runs in order with the listing and rename
			// messages.
			mHandler.obtainMessage(0, fileInfo).sendToTarget();

		} else if ("ACTION_STOP".equals(intent.getAction())) {
			DownLoadModel fileInfo = (DownLoadModel) intent.getSerializableExtra("fileInfo");
			Log.i(TAG, "Stop:" + fileInfo.toString());
			
			// The task is paused and the model marked paused, but the task stays in taskMap, so a
			// later start request for the same name takes the swap branch of message 0.
			DownloadTask stopTask = taskMap.get(fileInfo.getFileName());
			if (stopTask != null) {
				stopTask.isPaused = true;
				fileInfo.setLoadStatus(false);
				fileInfo.setType(DownLoadModel.TYPE_PAUSE);
				stopTask.isDeleteFile = (Boolean)intent.getSerializableExtra("isDeleteFile");
				
				// Only stopping the current file lowers downloadingCount here.
				if (fileInfo.getFileName().equals(currentFileName)) {
					if (downloadingCount>0) {
						downloadingCount--;
					}
				}
			}
		} 

		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * First half of a mark-and-sweep: after this, only entries confirmed again through addFile or
	 * containsFile survive removeUnconfirmed.
	 */
	void resetConfirm( ArrayList<DownLoadModel> list ){
		for (Iterator<DownLoadModel> iterator = list.iterator(); iterator.hasNext();) {
			DownLoadModel info = iterator.next();
			info.setConfirmStatus(false);
		}
	}
	
	void removeUnconfirmed(ArrayList<DownLoadModel> list) {
		// Walks backwards, so removing index i does not shift the entries still to be visited.
		for (int i = list.size()-1; i >= 0; i--) {  
			DownLoadModel f = list.get(i);
            if (!f.getConfirmStatus()) {
            	Log.d(TAG, "tester rm file: "+f.getFileName());
                list.remove(i);  
            }  
        }
	}
	
	/**
	 * Confirms the entry, then re-sorts the whole list by file name, so the list is ordered after
	 * every append.
	 */
	void addFile(ArrayList<DownLoadModel> list,DownLoadModel info){
		info.setConfirmStatus(true);
		list.add(info);
		prepareThumbSize(info);
		ModelNameComparator comparator = new ModelNameComparator();
		Collections.sort(list, comparator);
	}
	
	/**
	 * Handles one listing entry and ignores any string that does not end in END. Fields are cut
	 * out in tag order with split;
	 * NAME:a_R_lock.mp4TYPE:normalPATH:pFORM:fSIZE:0DAY:dTIME:tCOUNT:1END gives file a_R_lock.mp4,
	 * type normal, size 0 and time t. An entry lacking one of the tags makes the array indexing
	 * throw.
	 */
	private void parseMsg(String revString) {
		if (revString.endsWith("END")) {
			String[] names = revString.split("NAME:");
			String[] types = names[1].split("TYPE:");
			String file = types[0];
			String[] paths = types[1].split("PATH:");
			String type = paths[0];
			String[] forms = paths[1].split("FORM:");
			String path = forms[0];
			String[] sizes = forms[1].split("SIZE:");
			String form = sizes[0];
			String[] days = sizes[1].split("DAY:");
			String size = days[0];
			String[] times = days[1].split("TIME:");
			String day = times[0];
			String[] count = times[1].split("COUNT:");
			String time = count[0];

			if (type.equals("normal")) {
				// Rear names go to rearList and all others to normalList. A _lock suffix is cut at
				// the last underscore, so a_R_lock.mp4 becomes a_R.mp4, and the locked and
				// unlocked copies share one entry.
				if (file.endsWith("_R.mp4")
						|| file.endsWith("_R_lock.mp4")) {
					String fileName;
					if (file.endsWith("_lock.mp4")) {
						fileName = file.substring(0, file.lastIndexOf("_")) + ".mp4";
					} else {
						fileName = file;
					}
					// A size of 0 or less is replaced by a fixed fallback, so findFiles has a
					// non-zero divisor for its percentage; a non-numeric size makes parseLong
					// throw.
					if ( Long.parseLong(size)<=0 ) {
						size = String.valueOf(50331648);
					}
					
					// A name already listed is not added again; containsFile confirms the existing
					// entry and refreshes its local state.
					if (!containsFile(rearList,fileName)) {
						DownLoadModel fileInfo = new DownLoadModel(
								0,
								rearList.size(), 
								path, 0, 
								fileName, 
								size, day, time, type, form,
								file);
						
						addFile(rearList, fileInfo);
					}
				} else {
					String fileName;
					if (file.endsWith("_lock.mp4")) {
						fileName = file.substring(0, file.lastIndexOf("_")) + ".mp4";
					} else {
						fileName = file;
					}
					if ( Long.parseLong(size)<=0 ) {
						size = String.valueOf(125829120);
					}
					
					if (!containsFile(normalList,fileName)) {
						DownLoadModel fileInfo = new DownLoadModel(
								0,
								normalList.size(), path, 0,
								fileName, size, day, time, type, form,
								file);
						addFile(normalList, fileInfo);
					}
				}
			} else if (type.equals("lock")) {
				// 取得所有lock文件
				if (file.endsWith("lock.mp4")) {
					// The fallback sizes follow the same split between _R_lock names and others as
					// the normal branch.
					if ( Long.parseLong(size)<=0 ) {
						if (file.endsWith("_R_lock.mp4")) {
							size = String.valueOf(50331648);
						}else{
							size = String.valueOf(125829120);
						}
					}
					
					if (!containsFile(lockList,file)) {
						DownLoadModel fileInfo = new DownLoadModel(
								0,
								lockList.size(), path, 0,
								file, size, day, time, type, form,
								file);
						
						addFile(lockList, fileInfo);
					}
				}
			} else if (type.equals("picture")) {
				// 取得所有 图片 文件
				if (file.endsWith(".jpg")) {
					if ( Long.parseLong(size)<=0 ) {
						size = String.valueOf(3145728);
					}
					
					if (!containsFile(pictureList,file)) {
						DownLoadModel fileInfo = new DownLoadModel(
								0,
								pictureList.size(), path, 0,
								file, size, day, time, type, form,
								file);
						
						addFile(pictureList, fileInfo);
					}
				}
			}

		}
	}
	/**
	 * Applies one rename reply of the form DELETE:<entry or NULL>ADD:<entry or NULL>END, where an
	 * entry is NAME:...TYPE:...PATH:...FORM:...SIZE:...COUNT:...; the delete is applied before the
	 * add. The target list is chosen by file suffix, not by the TYPE field.
	 */
	private void parseRenameMsg(String revString) {
		int load = 0;
		if (revString.endsWith("END")) {
			String tmp = revString.split("DELETE:")[1];
			String[] deleteAndAdd = tmp.split("ADD:");
			String[] entity = deleteAndAdd[1].split("END");
			String deleteType = null;
			String addType = null;
			String file = null,path = null;
			String[] names = null,types = null,paths = null,forms = null,sizes = null,counts = null;
			String type = null,form = null,size = null;
			
			if (!deleteAndAdd[0].contains("NULL") ) {
				names = deleteAndAdd[0].split("NAME:");
				types = names[1].split("TYPE:");
				file = types[0];
				paths = types[1].split("PATH:");
				type = paths[0];
				forms = paths[1].split("FORM:");
				path = forms[0];
				sizes = forms[1].split("SIZE:");
				form = sizes[0];
				counts = sizes[1].split("COUNT:");
				size = counts[0];
				
				Log.d(TAG, "parseRenameFile: 111");
				// The delete matches by exact name, so a_lock.mp4 removes only a lockList entry
				// with that same stored name.
				if (file.endsWith(".mp4") 
						&& !file.endsWith("_lock.mp4")) {
					if (file.endsWith("_R.mp4")) {
						deleteOneFile(rearList,file,"rear");
					} else {
						deleteOneFile(normalList,file,"front");
					}
					deleteType = "normal";
				} else if (file.endsWith("_lock.mp4")) {
					deleteOneFile(lockList,file,"lock");
					deleteType = "lock";
				} else if (file.endsWith(".jpg")) {
					deleteOneFile(pictureList,file,"picture");
					deleteType = "picture";
				}
			}
			
			if (!entity[0].contains("NULL") ) {
				names = entity[0].split("NAME:");
				types = names[1].split("TYPE:");
				file = types[0];
				paths = types[1].split("PATH:");
				type = paths[0];
				forms = paths[1].split("FORM:");
				path = forms[0];
				sizes = forms[1].split("SIZE:");
				form = sizes[0];
				counts = sizes[1].split("COUNT:");
				size = counts[0];
				
				if (file.endsWith(".mp4") 
						&& !file.endsWith("_lock.mp4")) {
					if (file.endsWith("_R.mp4")) {
						DownLoadModel fileInfo = new DownLoadModel(load,
								rearList.size(), path, 0,
								file, size, null, null, type, form,
								file);
						addOneFile(rearList,fileInfo,"rear");
					} else {
						DownLoadModel fileInfo = new DownLoadModel(load,
								normalList.size(), path, 0,
								file, size, null, null, type, form,
								file);
						addOneFile(normalList,fileInfo,"front");
					}
					addType = "normal";
				} else if (file.endsWith("_lock.mp4")) {
					DownLoadModel fileInfo = new DownLoadModel(load,
							lockList.size(), path, 0,
							file, size, null, null, type, form,
							file);
					addOneFile(lockList,fileInfo,"lock");
					addType = "lock";
				} else if (file.endsWith(".jpg")) {
					DownLoadModel fileInfo = new DownLoadModel(load,
							pictureList.size(), path, 0,
							file, size, null, null, type, form,
							file);
					addOneFile(pictureList,fileInfo,"picture");
					addType = "picture";
				}
			}
			
			// Each affected category gets its own refresh; renaming a.mp4 to a_lock.mp4 sends both
			// message 5 and message 6.
			if ( (addType!= null&&addType.equals("normal")) 
					|| (deleteType!= null&&deleteType.equals("normal")) ) {
				mHandler.sendEmptyMessage(5);
			}
			
			if ( (addType!= null&&addType.equals("lock"))
					|| (deleteType!= null&&deleteType.equals("lock")) ) {
				mHandler.sendEmptyMessage(6);
			}
			
			if ( (addType!= null&&addType.equals("picture"))
					|| (deleteType!= null&&deleteType.equals("picture")) ) {
				mHandler.sendEmptyMessage(7);
			}
		}
	}

	/**
	 * Confirms the new entry so the next removeUnconfirmed sweep keeps it, then re-sorts the list
	 * by name. Unlike addFile, it does not call prepareThumbSize.
	 */
	private void addOneFile(ArrayList<DownLoadModel> list,DownLoadModel fileInfo,String what){
		if (fileInfo==null) {
			return;
		}
		Log.d(TAG, "addOneFile: fiel :" + fileInfo.getFileName());
		fileInfo.setConfirmStatus(true);
		list.add(fileInfo);
		ModelNameComparator comparator = new ModelNameComparator();
		Collections.sort(list, comparator);
	}
	
	/**
	 * Removes the first entry with this exact name from the given list, then the first queued
	 * entry with that name. A null or empty list returns before the queue is touched.
	 */
	private void deleteOneFile(ArrayList<DownLoadModel> list,String info,String what){
		if (list==null||list.isEmpty()) {
			return;
		}
		for (int i=0;i<list.size();i++) {
			DownLoadModel downLoadModel = list.get(i);
			if (downLoadModel.getFileName().equals(info)) {
				list.remove(i);
				Log.d(TAG, "deleteOneFile: fiel :" + downLoadModel.getFileName());
				break;
			}
		}
		if (downloadQueue==null||downloadQueue.isEmpty()) {
			return;
		}
		for (int i=0;i<downloadQueue.size();i++) {
			DownLoadModel downLoadModel = downloadQueue.get(i);
			if (downLoadModel.getFileName().equals(info)) {
				downloadQueue.remove(i);
				break;
			}
		}
	}
	
	
	/**
	 * On a match the entry is confirmed so removeUnconfirmed keeps it. If no file of that name is
	 * in the video folder (the photo folder for a .jpg, as moveFile places it), its progress is
	 * reset to 0 and it is marked unchecked. A null list gives false.
	 */
	private boolean containsFile(ArrayList<DownLoadModel> queue,String fileName){
		if (queue==null) {
			return false;
		}
		
		for (DownLoadModel fileInfo : queue) {
			if (fileInfo.getFileName().equals(fileName)) {
				// findFiles also rewrites the finished percentage from the size of the local file.
				if (!findFiles(fileName.endsWith(".jpg") ? mStoragePathPhoto : mStoragePathVideo, fileInfo)) {
					fileInfo.setLoadStatus(false);
					fileInfo.setFinished(0);
					fileInfo.setType(DownLoadModel.TYPE_NOCHECKED);
				}
				fileInfo.setConfirmStatus(true);
				return true;
			}
		}
		return false;
	}

	/**
	 * Makes sure the image loader is ready and sets the 240 by 144 thumbnail size on the first
	 * call; later calls change nothing.
	 */
	private void prepareThumbSize(DownLoadModel fileInfo){
		if (!mImageLoader.isInited()) {
			initImageLoader();
		}

		if (thumbSize==null) {
			thumbSize = new ImageSize(240,144);
		}
	}

	/* 把临时目录中未下载完成的文件加入下载队列 */
	private void collectQueue(){
		// Lists are scanned in the order normal, rear, lock, picture, which sets the queue order;
		// startNextDownload still picks the first lock video ahead of it. Each entry with a
		// partial file is reset to paused and not loading.
		for (DownLoadModel f : normalList) {
			if (checkFile(f)) {
				f.setFlag(false);
				f.setType(DownLoadModel.TYPE_PAUSE);
				f.setLoadStatus(false);
				downloadQueue.add(f);
			}
		}
		for (DownLoadModel f : rearList) {
			if (checkFile(f)) {
				f.setFlag(false);
				f.setType(DownLoadModel.TYPE_PAUSE);
				f.setLoadStatus(false);
				downloadQueue.add(f);
			}
		}
		for (DownLoadModel f : lockList) {
			if (checkFile(f)) {
				f.setFlag(false);
				f.setType(DownLoadModel.TYPE_PAUSE);
				f.setLoadStatus(false);
				downloadQueue.add(f);
			}
		}
		for (DownLoadModel f : pictureList) {
			if (checkFile(f)) {
				f.setFlag(false);
				f.setType(DownLoadModel.TYPE_PAUSE);
				f.setLoadStatus(false);
				downloadQueue.add(f);
			}
		}
		
		// With nothing to resume, the whole temp folder is emptied; otherwise only files that
		// match no queued entry by data or xml name are deleted.
		if (downloadQueue.isEmpty()) {
			deleteAllFiles(new File(TEMP_DIR));
		}else{
			cleanUnusedFiles(TEMP_DIR);
		}
	}
	
	/**
	 * The result depends only on findFiles finding the partial file in TEMP_DIR. The first line of
	 * the xml file is read and dropped, and a read failure is printed but still gives true.
	 */
	private boolean checkFile(DownLoadModel fileInfo){
		boolean ret = false;
		if (findFiles(TEMP_DIR, fileInfo)) {
			FileReader reader = null;
			try {
				reader = new FileReader(
						TEMP_DIR + "/"+ fileInfo.getXmlFileName());
				BufferedReader br = new BufferedReader(reader);
				br.readLine();
				br.close();
				reader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Besides testing that the file exists, this writes the progress percentage into the model.
	 * Names ending in .xml never count as found.
	 */
	private boolean findFiles( String path, DownLoadModel model ){
		File tempFile = new File(path + "/" + model.getFileName());
		if (tempFile.exists() && !tempFile.isDirectory()) {
			if (model.getFileName().endsWith(".xml")) {
				return false;
			}
			float ff = 0;
			// A size of zero would divide by zero, so progress is set to 0 instead.
			if ( Long.parseLong(model.getDownloadSize())==0 ) {
				ff = 0;
				model.setFinished((int) ff);
			}else{
				// downloaded percentage of the partial file
				ff = (tempFile.length() * 100 / Long.parseLong(model.getDownloadSize()));
				// Integer division runs before the float cast: 30000000 bytes of 125829120 gives
				// 3000000000 / 125829120 = 23. A listed size smaller than the file gives more than
				// 100.
				model.setFinished((int) ff);
			}

			return true;
		}
		return false;
	}
	
	/**
	 * Deletes every file under root, recursing into subfolders. Folders, root included, are kept,
	 * and a failure on one file is ignored.
	 */
	private void deleteAllFiles(File root){
		File files[] = root.listFiles();  
	    if (files != null)  
	        for (File f : files) {   
	            try {  
	                if (f.isDirectory()) { // 判断是否为文件夹  
	                    deleteAllFiles(f);  
	                } else {  
	                    if (f.isFile()) {  
	                        if (f.exists()) { // 判断是否存在  
	                            f.delete();  
	                        }  
	                    }  
	                }  
	            } catch (Exception e) {  
	            }  
	        } 
	}
	
	/**
	 * Walks the tree below cleanPath and deletes each file that isQueued does not claim; folders
	 * are kept.
	 */
	private void cleanUnusedFiles(String cleanPath){
		File tempFile = new File(cleanPath);
		if (tempFile.isFile()) {
			if (!isQueued(tempFile)) {
				tempFile.delete();
			}
		}else if (tempFile.isDirectory()) {
			File[] files = tempFile.listFiles();
			for (File f : files) {
				cleanUnusedFiles(f.getAbsolutePath());
			}
		}
	}
	
	/**
	 * A file is kept if its name equals the data name or the xml name of any queued entry.
	 */
	private boolean isQueued(File file){
		boolean isRetained = false;
		for (DownLoadModel model : downloadQueue) {
			if (model.getFileName().equals(file.getName())||
					model.getXmlFileName().equals(file.getName())) {
				isRetained = true;
				break;
			}
		}
		return isRetained;
	}
	
	/**
	 * Only the first match from the end is removed. A file not in the queue is neither moved nor
	 * counted down.
	 */
	private void removeFromQueue(DownLoadModel fileInfo){
		for (int i = downloadQueue.size()-1; i >= 0; i--) {
			if (downloadQueue.get(i).getFileName().equals(fileInfo.getFileName())) {
				Log.d(TAG, "==== remove file:"+fileInfo.getFileName());
				downloadQueue.remove(i);
				if (downloadingCount>0) {
					downloadingCount--;
				}
				moveFile(fileInfo);
				break;
			}
		}
	
	}
	
	/**
	 * Moves a finished .mp4 to the video folder or a .jpg to the photo folder, then deletes its
	 * xml file whether or not the move worked. renameTo reports failure by returning false, which
	 * is logged. The canonical-path check refuses a name that would resolve outside TEMP_DIR.
	 */
	private void moveFile(DownLoadModel fileInfo) {
		try {
			File sourceFile = new File(TEMP_DIR, fileInfo.getFileName());
			if (!isInFolder(TEMP_DIR, sourceFile)) {
				Log.d(TAG, "Error,"+fileInfo.getFileName() + " is not in " + TEMP_DIR);
				return;
			}
			if (!sourceFile.exists()) {
				Log.d(TAG, "Error,"+fileInfo.getFileName() + " does not exist!");
				return;
			}
			if ( sourceFile.getName().endsWith(".mp4") && 
					sourceFile.renameTo(new File(mStoragePathVideo, sourceFile.getName()))) {
				Log.d(TAG, "Video file is moved successful!");
			}else if (sourceFile.getName().endsWith(".jpg") && 
					sourceFile.renameTo(new File(mStoragePathPhoto, sourceFile.getName()))){
				Log.d(TAG, "Photo file is moved successful!");
			}else{
				Log.d(TAG, "File is failed to move!");
			}
			deleteFile(TEMP_DIR,fileInfo.getXmlFileName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes fileName only if it resolves inside floderPath.
	 */
	private void deleteFile(String floderPath,String fileName){
		File file = new File(floderPath, fileName);
		if (!isInFolder(floderPath, file)) {
			return;
		}
		if (file.exists()) {
			file.delete();
		}
	}
	
	/**
	 * Compares canonical paths with a trailing separator, so neither the folder itself nor a
	 * sibling such as .tmp2 counts as inside. An IOException counts as outside.
	 */
	private boolean isInFolder(String folderPath, File file) {
		try {
			String base = new File(folderPath).getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Lock videos go first: the loop stops at the first name ending in lock.mp4, and when none is
	 * found, i equals the size and index 0 is taken. [a.mp4, b_lock.mp4] picks b_lock.mp4, and
	 * [a.mp4, c.mp4] picks a.mp4.
	 */
	private void startNextDownload(Context context) {
		if (!downloadQueue.isEmpty()) {
			int i;
			DownLoadModel fileInfo = null;
			for (i=0; i<downloadQueue.size(); i++) {
				fileInfo = downloadQueue.get(i);
				if (fileInfo.getFileName().endsWith("lock.mp4")) {
					break;
				}
			}
			if (i==downloadQueue.size()) {
				fileInfo = downloadQueue.get(0);
			}
			fileInfo.setLoadStatus(true);
			Log.d(TAG, "=== download next file:"+fileInfo.getFileName());
			mHandler.obtainMessage(0, fileInfo).sendToTarget();
		}else{
			// The queue is empty here, so isIdle returns true and CHECK_RECORDING is sent.
			if (isIdle()) {
				Intent intent = new Intent("CHECK_RECORDING");
				getBaseContext().sendBroadcast(intent);
			}
		} 
	}
	
	/**
	 * Lists are searched in the order normal, rear, lock, picture. Every match in the first list
	 * that holds the name is marked opened at 100 percent, and later lists are skipped.
	 */
	private void markFileOpen(DownLoadModel fileInfo) {
		boolean found = false;
		for (DownLoadModel f : normalList) {
			if (f.getFileName().equals(fileInfo.getFileName())) {
				f.setFlag(false);
				f.setType(DownLoadModel.TYPE_OPEN);
				f.setLoadStatus(false);
				f.setFinished(100);
				found = true;
			}
		}
		if (!found) {
			for (DownLoadModel f : rearList) {
				if (f.getFileName().equals(fileInfo.getFileName())) {
					f.setFlag(false);
					f.setType(DownLoadModel.TYPE_OPEN);
					f.setLoadStatus(false);
					f.setFinished(100);
					found = true;
				}
			}
		}
		if (!found) {
			for (DownLoadModel f : lockList) {
				if (f.getFileName().equals(fileInfo.getFileName())) {
					f.setFlag(false);
					f.setType(DownLoadModel.TYPE_OPEN);
					f.setLoadStatus(false);
					f.setFinished(100);
					found = true;
				}
			}
		}
		if (!found) {
			for (DownLoadModel f : pictureList) {
				if (f.getFileName().equals(fileInfo.getFileName())) {
					f.setFlag(false);
					f.setType(DownLoadModel.TYPE_OPEN);
					f.setLoadStatus(false);
					f.setFinished(100);
				}
			}
		}
	}
	
	/**
	 * Pauses the current task and frees its slot only if it was running, so repeated stop requests
	 * do not lower downloadingCount twice.
	 */
	private void stopCurrentDownload(){
		DownloadTask stopTask = taskMap.get(currentFileName);
		if (stopTask != null) {
			if (!stopTask.isPaused) {
				stopTask.isPaused = true;
				if (downloadingCount>0) {
					downloadingCount--;
				}
			}
		}
		
	}
	
	/**
	 * Marks every queued entry with this name as paused and not loading.
	 */
	private void pauseQueued(DownLoadModel fileInfo){
		for (DownLoadModel f : downloadQueue) {
			if (f.getFileName().equals(fileInfo.getFileName())) {
				f.setLoadStatus(false);
				f.setType(DownLoadModel.TYPE_PAUSE);
			}
		}
	}
	
	/***
	 * 启动线程删除缓存图片: keep the thumbnails of known files and remove the others
	 *****/
	private void cleanThumbCache() {
		// thumbMap is keyed by cache file path, and a file in DVRCache survives only if its exact
		// path is a key. If the loader is not initialized, each lookup loop breaks at once and
		// adds nothing for that source.
		new Thread() {
			public void run() {
				Map<String,String> thumbMap = new LinkedHashMap<String,String>();
				String cachedPhotoPath = Environment
						.getExternalStorageDirectory().getPath()
						+ "/SkyDVR/DVRPhoto/";
				String cachedVideoPath = Environment
						.getExternalStorageDirectory().getPath()
						+ "/SkyDVR/DVRVideo/";
				String cachePath = Environment
						.getExternalStorageDirectory().getPath()
						+ "/SkyDVR/DVRCache/";
				
				String[] files;
				File file;
				File thumbFile;

				files = new File(cachedPhotoPath).list();
				for (int i = 0; i < files.length; i++) {
					file = new File(cachedPhotoPath, files[i]);
					if (!mImageLoader.isInited()) {
						break;
					}
					thumbFile = com.nostra13.universalimageloader.utils.DiskCacheUtils.findInCache("file://"+file.getPath(), mImageLoader.getDiskCache());
					if (thumbFile!=null) {
						thumbMap.put(thumbFile.getPath(), file.getPath());
					}
				}
				files = new File(cachedVideoPath).list();
				for (int i = 0; i < files.length; i++) {
					file = new File(cachedVideoPath, files[i]);
					if (!mImageLoader.isInited()) {
						break;
					}
					thumbFile = com.nostra13.universalimageloader.utils.DiskCacheUtils.findInCache("file://"+file.getPath(), 
							mImageLoader.getDiskCache());
					if (thumbFile!=null) {
						thumbMap.put(thumbFile.getPath(), file.getPath());
					}
				}
				
				// Listed entries also keep the cache file stored under their thumb URL.
				if (normalList!=null&&!normalList.isEmpty()) {
					for (int i=0;i<normalList.size();i++) {
						DownLoadModel model = normalList.get(i);
						if (!mImageLoader.isInited()) {
							break;
						}
						thumbFile = com.nostra13.universalimageloader.utils.DiskCacheUtils.findInCache(model.getThumbUrl(), mImageLoader.getDiskCache());
						if (thumbFile!=null) {
							thumbMap.put(thumbFile.getPath(), model.getThumbUrl());
						}
					}
				}
				if (rearList!=null&&!rearList.isEmpty()) {
					for (int i=0;i<rearList.size();i++) {
						DownLoadModel model = rearList.get(i);
						if (!mImageLoader.isInited()) {
							break;
						}
						thumbFile = com.nostra13.universalimageloader.utils.DiskCacheUtils.findInCache(model.getThumbUrl(), mImageLoader.getDiskCache());
						if (thumbFile!=null) {
							thumbMap.put(thumbFile.getPath(), model.getThumbUrl());
						}
					}
				}
				if (lockList!= null&&!lockList.isEmpty()) {
					for (int i=0;i<lockList.size();i++) {
						DownLoadModel model = lockList.get(i);
						if (!mImageLoader.isInited()) {
							break;
						}
						thumbFile = com.nostra13.universalimageloader.utils.DiskCacheUtils.findInCache(model.getThumbUrl(), mImageLoader.getDiskCache());
						if (thumbFile!=null) {
							thumbMap.put(thumbFile.getPath(), model.getThumbUrl());
						}
					}
				}
				if (pictureList!=null&&!pictureList.isEmpty()) {
					for (int i=0;i<pictureList.size();i++) {
						DownLoadModel model = pictureList.get(i);
						if (!mImageLoader.isInited()) {
							break;
						}
						thumbFile = com.nostra13.universalimageloader.utils.DiskCacheUtils.findInCache(model.getThumbUrl(), mImageLoader.getDiskCache());
						if (thumbFile!=null) {
							thumbMap.put(thumbFile.getPath(), model.getThumbUrl());
						}
					}
				}
				
				files = new File(cachePath).list();
				for (int i=0;i<files.length;i++) {
					file = new File(cachePath, files[i]);
					// Matching is by exact path string, so the cache's paths must be built the
					// same way as cachePath plus the file name.
					if (thumbMap.get(file.getPath())==null) {
						file.delete();
					}
					
				}
			}
		}.start();
	}
	
	// get the size of the download queue
	public static int getQueueSize() {
		return downloadQueue.size();
	}

	/**
	 * Returns the shared static list itself, not a copy: 1 normal, 2 rear, 3 lock, 4 picture, 5
	 * the download queue, and null for anything else. Changes callers make act directly on the
	 * service's state.
	 */
	public static ArrayList<DownLoadModel> getListByType(int type){
		ArrayList<DownLoadModel> list = null; 
		
		switch (type) {
		case 1:
			list = normalList;
			break;
			
		case 2:
			list = rearList;
			break;
			
		case 3:
			list = lockList;
			break;
			
		case 4:
			list = pictureList;
			break;
			
		case 5:
			list = downloadQueue;
			break;

		default:
			break;
		}
		return list;
	}
	
	// remove a file from download queue
	public static void dequeue(DownLoadModel fileInfo) {
		// Removes the first element equal to fileInfo according to DownLoadModel.equals.
		downloadQueue.remove(fileInfo);
	}

	// enqueue a file
	public static void enqueue(DownLoadModel fileInfo) {
		// There is no duplicate check, so the same model can be queued twice.
		downloadQueue.add(fileInfo);
	}
	
	/**
	 * Raw Comparator that casts both sides to DownLoadModel. Names compare case-sensitively, so
	 * a_R.mp4 sorts before a_lock.mp4 because R comes before l.
	 */
	private class ModelNameComparator implements Comparator {

		public int compare(Object lhs, Object rhs) {
			DownLoadModel o1 = (DownLoadModel) lhs;
			DownLoadModel o2 = (DownLoadModel) rhs;
			return o1.getFileName().compareTo(o2.getFileName());// 字符串则按照asicc码升序排列
		}

	}

}
