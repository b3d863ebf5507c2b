/*
 * Keeps the list of download tasks, runs them on a fixed pool of three threads and restarts them
 * by status. On construction it restores tasks from an info file in each subdirectory of the
 * storage directory, then starts the ones marked auto-stopped. A connectivity receiver restarts
 * tasks waiting for the network. download() is the single entry for starting, and every bulk
 * method goes through it. After release() the list is null and the manager cannot be used again.
 */
package cn.syrerix.android.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import cn.syrerix.android.sdk.callback.DownloadListener;
import cn.syrerix.android.sdk.impl.DownloadData;
import cn.syrerix.android.sdk.impl.DownloadTask;
import cn.syrerix.android.sdk.util.FileUtils;
import cn.syrerix.android.sdk.util.Logger;
import cn.syrerix.android.sdk.util.SDKConstants;
import cn.syrerix.android.sdk.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class DownloadManager {

	private Context mContext;
	private String mToken;
	private ExecutorService mExecutorService;
	private File mStorageDirectory;
	private List<DownloadTask> mDownloadTaskList = null;
	private NetworkReceiver mNetworkReceiver;

	/**
	 * Seconds per wait in release(); there are two waits, so release() can block for about four
	 * seconds.
	 */
	private static int TIMEOUT = 2;
	private static final int POOL_SIZE = 3;
	public static final String INFO_FILE_NAME = "info";
	private final String LOG_TAG = getClass().getSimpleName();

	protected DownloadManager(Context context, String token, File storageDirectory) {
		mContext = context;
		mToken = token;
		mStorageDirectory = storageDirectory;
		// At most three tasks download at once; later tasks queue inside the pool.
		mExecutorService = Executors.newFixedThreadPool(POOL_SIZE);
		mDownloadTaskList = Collections.synchronizedList(new ArrayList<DownloadTask>());
		// Must follow the field assignments: autoStart() inside readLastTasks() calls download(),
		// which reads mToken, mStorageDirectory and mExecutorService.
		readLastTasks();
		registerListener();
	}

	/**
	 * This method will create a new DownloadTask based on the DownloadData, execute it immediately
	 * @param videoDownloadData
	 * @return The DownloadTask
	 */
	synchronized public DownloadTask download(DownloadData videoDownloadData) {
		// Built first only to test membership; contains and indexOf use DownloadTask.equals to
		// find a matching entry.
		DownloadTask downloadTask = new DownloadTask(mContext, videoDownloadData);
		if (!mDownloadTaskList.contains(downloadTask)) {
			videoDownloadData.setToken(mToken);
			videoDownloadData.setStorageDirectory(mStorageDirectory);
			// The -1 status is set before queueing, the same reset used on the rerun path below.
			downloadTask.getDownloadData().setDownloadStatus(-1);
			mDownloadTaskList.add(downloadTask);
			downloadTask.executeOnExecutor(mExecutorService);
		} else {
			int taskIndex = mDownloadTaskList.indexOf(downloadTask);
			DownloadTask oldTask = mDownloadTaskList.get(taskIndex);
			if (oldTask.isRunning()) {
				// The caller gets the running task, and the listener in videoDownloadData is not
				// attached to it.
				downloadTask = oldTask;
			} else {
				// A new task wraps the stored data rather than the caller's, and takes the
				// caller's listener.
				downloadTask = new DownloadTask(mContext, oldTask.getDownloadData());
				downloadTask.setDownloadListener(videoDownloadData.getDownloadListener());
				// status 4 means the download has already completed
				if (SDKConstants.STATUS_SUCCESS != downloadTask.getDownloadStatus()) {
					// re-execute the download task
					downloadTask.getDownloadData().setDownloadStatus(-1);
					// set() replaces the entry at the same index, so the list's order and size
					// stay the same.
					mDownloadTaskList.set(taskIndex, downloadTask);
					downloadTask.executeOnExecutor(mExecutorService);
				} else {
					// An already finished download is not queued again; the stored data's listener
					// is told of success synchronously.
					DownloadListener listener = downloadTask.getDownloadData().getDownloadListener();
					if (listener != null) {
						listener.onSuccess();
					}
					Logger.i(LOG_TAG, "download success");
				}
			}
		}
		return downloadTask;
	}

	/**
	 * this method will start all the DownloadTask
	 */
	synchronized public List<DownloadTask> downloadAll() {
		try {
			// When download() takes its existing-entry path it only calls set(), which ArrayList
			// does not treat as a structural change, so this loop continues; an add() would make
			// the iterator throw, and that is caught below.
			for (DownloadTask downloadTask : mDownloadTaskList) {
				if (downloadTask.getDownloadStatus() != SDKConstants.STATUS_SUCCESS) {
					download(downloadTask.getDownloadData());
				}
			}
		} catch (Exception e) {
			Logger.i(LOG_TAG, "downloadAll", e);
		}
		// Returns the live synchronized list, not a copy.
		return mDownloadTaskList;
	}

	/**
	 * This method will start the DownloadTask which status is 2
	 */
	synchronized private List<DownloadTask> autoStart() {
		try {
			for (DownloadTask downloadTask : mDownloadTaskList) {
				if (downloadTask.getDownloadStatus() == SDKConstants.STATUS_AUTO_STOP) {
					download(downloadTask.getDownloadData());
				}
			}
		} catch (Exception e) {
			Logger.i(LOG_TAG, "Auto Download Exception:", e);
		}
		return mDownloadTaskList;
	}

	/**
	 * This method will stop the DownloadTask
	 * @param downloadTask The DownloadTask to stop
	 */
	synchronized public void stop(DownloadTask downloadTask) {
		if (downloadTask != null) {
			downloadTask.stop();
		} else {
			Logger.i(LOG_TAG, "download task is null");
		}
	}

	/**
	 * This method will stop all the DownloadTask
	 */
	synchronized public void stopAll() {
		Iterator<DownloadTask> iterator = mDownloadTaskList.iterator();
		while (iterator.hasNext()) {
			DownloadTask downloadTask = iterator.next();
			stop(downloadTask);
		}
	}

	/**
	 * This method will remove the DownloadTask
	 * @param downloadTask The DownloadTask to remove
	 */
	synchronized public void cancel(DownloadTask downloadTask) {
		// remove() also matches by equals, so an equal task that is not the same instance is
		// removed.
		downloadTask.cancel();
		mDownloadTaskList.remove(downloadTask);
	}

	/**
	 * This method will remove all the DownloadTask
	 */
	synchronized public void cancelAll() {
		try {
			for (DownloadTask downloadTask : mDownloadTaskList) {
				downloadTask.cancel();
			}
			// Cleared after the loop, because removing inside a for-each would throw
			// ConcurrentModificationException.
			mDownloadTaskList.clear();
		} catch (Exception e) {
			Logger.w(LOG_TAG, "Exception", e);
		}
	}

	public List<DownloadTask> getTaskList() {
		return mDownloadTaskList;
	}

	public boolean isRunning() {
		// The list is null only after release().
		if (mDownloadTaskList == null) {
			return false;
		}
		for (DownloadTask downloadTask : mDownloadTaskList) {
			if (downloadTask.isRunning()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Read in last DownloadTask, and start them auto
	 */
	private void readLastTasks() {
		try {
			// With no usable directory nothing is restored and autoStart() is not reached.
			if (mStorageDirectory == null || !mStorageDirectory.exists() || !mStorageDirectory.isDirectory()) {
				return;
			}
			// If listFiles() returns null, Arrays.asList throws; the catch below logs it and no
			// tasks are restored.
			List<File> files = Arrays.asList(mStorageDirectory.listFiles());

			for (File file : files) {
				if (file.isDirectory()) {
					File infoFile = new File(file, INFO_FILE_NAME);
					DownloadData videoDownloadData = FileUtils.getDownloadData(infoFile);
					// A directory without a readable info file is skipped.
					if (videoDownloadData == null) {
						continue;
					}
					videoDownloadData.setToken(mToken);
					DownloadTask downloadTask = new DownloadTask(mContext, videoDownloadData);
					// A running status in the file was left by a process that ended mid-download;
					// marked as release() marks running tasks, autoStart() resumes it.
					downloadTask.onAppExit();
					mDownloadTaskList.add(downloadTask);
				}
			}
			// Runs once every directory has been read, so all restored tasks are in the list
			// before any starts.
			autoStart();
		} catch (Exception e) {
			Logger.i(LOG_TAG, "exception:", e);
		}
	}

	public void release() {
		// Unregistering first stops broadcasts from iterating the list once it is cleared and set
		// to null below.
		unregisterListener();
		for (DownloadTask downloadTask : mDownloadTaskList) {
			downloadTask.onAppExit();
		}
		mDownloadTaskList.clear();
		mDownloadTaskList = null;
		mContext = null;
		// shutdown() refuses new tasks; if they have not finished after TIMEOUT, shutdownNow()
		// interrupts them and waits once more.
		mExecutorService.shutdown();
		try {
			if (!mExecutorService.awaitTermination(TIMEOUT, TimeUnit.SECONDS)) {
				mExecutorService.shutdownNow();
				if (!mExecutorService.awaitTermination(TIMEOUT, TimeUnit.SECONDS)) {
					Logger.w(LOG_TAG, "ExecutorService did not terminate");
				}
			}
		} catch (InterruptedException ie) {
			Logger.w(LOG_TAG, "InterruptedException occurred while shutdown",ie);
		}
		mContext = null;
		Logger.i(LOG_TAG, "release");
	}

	/**
	 * register the broadcastReceiver to listen network change.
	 */
	private void registerListener() {
		mNetworkReceiver = new NetworkReceiver();
		IntentFilter netIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		// The receiver is registered on the constructor's context; unregisterListener() needs that
		// context, so it must run before mContext is cleared.
		mContext.registerReceiver(mNetworkReceiver, netIntentFilter);
	}

	/**
	 * unregister the receiver who is listening the network change
	 */
	private void unregisterListener() {
		mContext.unregisterReceiver(mNetworkReceiver);
	}

	private class NetworkReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Connectivity is checked with mContext rather than the broadcast's context; nothing
			// happens while the network is down.
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION) && Utils.isNetworkConnected(mContext)) { // auto download
				try {
					for (DownloadTask downloadTask : mDownloadTaskList) {
						// Only tasks in STATUS_WAIT_NETWORK are resumed; download() is
						// synchronized, so this loop runs in turn with the manager's other calls.
						if (downloadTask.getDownloadStatus() == SDKConstants.STATUS_WAIT_NETWORK) {
							download(downloadTask.getDownloadData());
						}
					}
				} catch (Exception e) {
					Logger.i(LOG_TAG, "NetWorkReceiver Exception: ", e);
				}
			}
		}
	}

}
