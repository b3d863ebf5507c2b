/*
 * Manages download tasks on a fixed pool of three threads. The constructor reloads tasks from each
 * subfolder's info file and restarts unfinished ones through downloadAll. download either starts a
 * new task or reuses the listed equal one, replacing it with a fresh task when it is not running.
 * Most mutating methods are synchronized on the manager. onAppExit must be the last call, since it
 * sets the task list to null and shuts down the pool.
 */
package cn.syrerix.android.sdk.entries;

import android.content.Context;
import android.text.TextUtils;

import cn.syrerix.android.sdk.callback.SmvpDownloadListener;
import cn.syrerix.android.sdk.util.FileUtils;
import cn.syrerix.android.sdk.util.SmvpConstants;
import cn.syrerix.android.sdk.util.SmvpLogger;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class DownloadManager {
	private File mStorageDirectory;
	private ExecutorService mExecutorService;
	private List<DownloadTask> mDownloadTaskList = null;
	private String mToken;
	private Context mContext;

	/**
	 * Seconds for each awaitTermination wait in onAppExit, which can block for up to two such
	 * waits.
	 */
	private static int TIMEOUT = 2;
	private static final int POOL_SIZE = 3;
	public static final String INFO_FILE_NAME = "info";
	private final String LOG_TAG = getClass().getSimpleName();

	protected DownloadManager(Context context, String token,
			File storageDirectory) {
		mContext = context;
		mToken = token;
		mStorageDirectory = storageDirectory;
		// Tasks run with executeOnExecutor on this pool, so at most three downloads run at once.
		mExecutorService = Executors.newFixedThreadPool(POOL_SIZE);
		mDownloadTaskList = new ArrayList<DownloadTask>();
		// Runs in the constructor, so saved tasks are restarted as soon as the manager exists.
		readLastTasks();
	}

	public synchronized DownloadTask download(DownloadData downloadData) {
		DownloadTask downloadTask = new DownloadTask(downloadData);

		// Membership uses DownloadTask equality; a new task gets the token and its per-video
		// folder only on this branch.
		if (!mDownloadTaskList.contains(downloadTask)) {

			downloadData.setToken(mToken);
			downloadData.setStorageDirectory(mStorageDirectory);

			downloadTask.getDownloadData().setDownloadStatus(-1);
			mDownloadTaskList.add(downloadTask);

			SmvpLogger.i(LOG_TAG, "add download task");
			downloadTask.executeOnExecutor(mExecutorService);
		} else {
			// For a known download, the listed task is returned unchanged while it is running.
			int index = mDownloadTaskList.indexOf(downloadTask);
			SmvpLogger.i(LOG_TAG, "the video is downloading");
			downloadTask = mDownloadTaskList.get(index);

			DownloadTask newTask = downloadTask;
			if (!newTask.isRunning()) {
				// a finished or stopped AsyncTask cannot be executed again
				newTask = new DownloadTask(downloadTask.getDownloadData());
				// A finished download is not run again; its listener, if any, gets onSuccess at
				// once.
				if (SmvpConstants.STATUS_SUCCESS != newTask.getDownloadStatus()) {
					newTask.getDownloadData().setDownloadStatus(-1);
					mDownloadTaskList.set(index, newTask);
					newTask.executeOnExecutor(mExecutorService);
				} else {
					SmvpDownloadListener downloadListener = newTask
							.getDownloadData().getDownloadListener();

					if (null != downloadListener) {
						downloadListener.onSuccess();
					}
					SmvpLogger.i(LOG_TAG, "download success");
				}
			}
			downloadTask = newTask;
		}

		return downloadTask;
	}

	/**
	 * Calls download for each entry not yet successful; replacing an entry with set is not a
	 * structural change, so the loop goes on. Any exception ends the loop and is logged.
	 */
	public synchronized List<DownloadTask> downloadAll() {
		SmvpLogger.i(LOG_TAG, "downloadAll");

		try {
			for (DownloadTask downloadTask : mDownloadTaskList) {
				if (downloadTask.getDownloadStatus() != SmvpConstants.STATUS_SUCCESS) {
					DownloadData downloadData = downloadTask.getDownloadData();
					download(downloadData);
				}
			}
		} catch (Exception e) {
			SmvpLogger.i(LOG_TAG, "downloadAll", e);
		}

		return mDownloadTaskList;
	}

	public synchronized void stop(DownloadTask downloadTask) {
		if (null != downloadTask) {
			downloadTask.stop();
		} else {
			SmvpLogger.i(LOG_TAG, "download task is null");
		}
	}

	public synchronized void stopAll() {
		for (DownloadTask downloadTask : mDownloadTaskList) {
			stop(downloadTask);
		}
	}

	/**
	 * Expects a non-null task; it is cancelled before being taken off the list.
	 */
	public synchronized void cancel(DownloadTask downloadTask) {
		downloadTask.cancel();
		mDownloadTaskList.remove(downloadTask);
	}

	/**
	 * An exception in the loop is logged and skips the clear, so the list keeps its entries.
	 */
	public synchronized void cancelAll() {
		try {
			for (DownloadTask downloadTask : mDownloadTaskList) {
				downloadTask.cancel();
			}

			mDownloadTaskList.clear();
		} catch (Exception e) {
			SmvpLogger.w(LOG_TAG, "Exception", e);
		}
	}

	/**
	 * Returns the live list, not a copy; it is null after onAppExit.
	 */
	public List<DownloadTask> getTaskList() {
		return mDownloadTaskList;
	}

	private void readLastTasks() {
		SmvpLogger.i(LOG_TAG, "readLastTasks");

		String infoContent;
		Gson gson;
		DownloadData downloadData;
		
		try {
			// A missing or non-directory storage folder loads nothing, and downloadAll is not
			// called.
			if (null == mStorageDirectory || !mStorageDirectory.exists()
					|| !mStorageDirectory.isDirectory()) {
				return;
			}

			List<File> fileList = Arrays
					.asList(mStorageDirectory.listFiles());

			for (File file : fileList) {
				if (file.isDirectory()) {
					File infoFile = new File(file, INFO_FILE_NAME);
					if (infoFile.exists()) {
						infoContent = FileUtils.read(infoFile);
						// Empty or unreadable info files are skipped.
						if (TextUtils.isEmpty(infoContent)) {
							continue;
						}

						gson = new Gson();
						downloadData = gson
								.fromJson(
										infoContent,
										new TypeToken<DownloadData>() {
										}.getType());
						// The token is transient and not stored in the info file, so it is
						// restored here.
						downloadData.setToken(mToken);

						DownloadTask downloadTask = new DownloadTask(downloadData);
						// A running status in the file was left by a process that ended
						// mid-download; stopped, the task is resumed by downloadAll() below.
						if (downloadTask.isRunning()) {
							downloadTask.stop();
						}
						mDownloadTaskList.add(downloadTask);
					}
				}
			}

			// Restarts every loaded task that has not reached the success status.
			downloadAll();
		} catch (Exception e) {
			SmvpLogger.i(LOG_TAG, "exception:", e);
		}
	}

	public void onAppExit() {
		SmvpLogger.i(LOG_TAG, "onAppExit");

		for (DownloadTask task : mDownloadTaskList) {
			task.stop();
		}

		mDownloadTaskList.clear();
		mDownloadTaskList = null;

		// Waits TIMEOUT seconds for tasks to end, then interrupts them with shutdownNow and waits
		// again; with TIMEOUT 2 this blocks for up to about 4 seconds.
		mExecutorService.shutdown();

		try {
			if (!mExecutorService.awaitTermination(TIMEOUT, TimeUnit.SECONDS)) {
				mExecutorService.shutdownNow();
				if (!mExecutorService.awaitTermination(TIMEOUT,
						TimeUnit.SECONDS)) {
					SmvpLogger.w(LOG_TAG, "ExecutorService did not terminate");
				}
			}
		} catch (InterruptedException e) {
			SmvpLogger.w(LOG_TAG, "InterruptedException occurred while shutdown",
					e);
		}
	}
}
