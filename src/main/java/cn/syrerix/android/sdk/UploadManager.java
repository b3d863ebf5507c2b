package cn.syrerix.android.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import cn.syrerix.android.sdk.impl.UploadData;
import cn.syrerix.android.sdk.impl.UploadTask;
import cn.syrerix.android.sdk.util.Logger;
import cn.syrerix.android.sdk.util.Preferences;
import cn.syrerix.android.sdk.util.SDKConstants;
import cn.syrerix.android.sdk.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Keeps upload tasks in a synchronized list that is persisted to Preferences, and runs them one at
 * a time on a single thread. Saved tasks are restored at construction, and tasks with status 7 are
 * retried when connectivity returns.
 */
public class UploadManager {

	private Context mContext;
	private Preferences mPreferences;
	private ExecutorService mExecutorService;
	private NetworkReceiver mNetworkReceiver;
	private List<UploadTask> mTaskList;
	private String mToken;

	private static int TIMEOUT = 2;
	private final static String KEY_UPLOAD_TASK_LIST = "uploadTaskList";
	private final String LOG_TAG = getClass().getSimpleName();

	protected UploadManager(Context context, String token) {
		// Any exception is only logged, so the manager can come back partly built, for example
		// with no receiver registered.
		try {
			mContext = context;
			mToken = token;
			mExecutorService = Executors.newSingleThreadExecutor();
			mTaskList = Collections.synchronizedList(new ArrayList<UploadTask>());
			mPreferences = new Preferences(mContext);
			// This needs the list, preferences and executor above, because it ends in uploadAll().
			readLastTasks();
			registerListener();
		} catch (Exception e) {
			Logger.w(LOG_TAG, "Exception", e);
		}
	}

	/**
	 * This method will start the upload task immediately.
	 * 
	 * @param videoUploadData The upload data.
	 * @return The UploadTask
	 */
	synchronized public UploadTask upload(UploadData videoUploadData) {
		// When offline this returns null and adds nothing; callers must handle null.
		if (!Utils.isNetworkConnected(mContext)) {
			return null;
		}
		UploadTask uploadTask = new UploadTask(mContext, videoUploadData);
		if (!mTaskList.contains(uploadTask)) { // if the list don't contains the task, just add it.
			mTaskList.add(uploadTask);
			uploadTask.getUploadData().setToken(mToken);
			// The success listener rewrites the persisted list each time a task succeeds.
			uploadTask.setSuccessListener(mListener);
			uploadTask.executeOnExecutor(mExecutorService);
		} else { // if the list contains the task
			int taskPosition = mTaskList.indexOf(uploadTask);
			UploadTask oldTask = mTaskList.get(taskPosition);
			// A running task is reused, so a repeated call never queues a duplicate.
			if (oldTask.isRunning()) { // if old task still runnning, just use old task
				Logger.i(LOG_TAG, "old task isRunning");
				uploadTask = oldTask;
			} else { // if old task stopped, execute a new task
				// A stopped task is replaced at the same position by a new task over the same
				// UploadData.
				uploadTask = new UploadTask(mContext, oldTask.getUploadData());
				uploadTask.setUploadListener(videoUploadData.getUploadListener());
				// status 4 means the upload has already completed
				if (uploadTask.getUploadStatus() != SDKConstants.STATUS_SUCCESS) {
					// re-execute the upload task
					uploadTask.setUploadStatus(-1);
					uploadTask.setSuccessListener(mListener);
					mTaskList.set(taskPosition, uploadTask);
					uploadTask.executeOnExecutor(mExecutorService);
				} else {
					// A completed upload is not queued, and no listener is called.
					Logger.i(LOG_TAG, "Upload Success!");
				}
			}
		}

		return uploadTask;
	}

	/**
	 * This method will start all the upload tasks according to the UploadData list
	 * 
	 * @param uploadDataList
	 * @return The UploadTask list
	 */
	synchronized public List<UploadTask> upload(List<UploadData> uploadDataList) {
		// Each entry goes through upload(), so when offline every entry is skipped and the
		// returned list is unchanged.
		Iterator<UploadData> uploadDataIterator = uploadDataList.iterator();
		while (uploadDataIterator.hasNext()) {
			UploadData uploadData = uploadDataIterator.next();
			upload(uploadData);
		}
		return mTaskList;
	}

	/**
	 * This method will start all the unfinished tasks in the task list.
	 * 
	 * @return The UploadTask list
	 */
	synchronized public List<UploadTask> uploadAll() {
		// The data is copied out first, so upload() can replace entries with set() without
		// disturbing this loop.
		List<UploadData> uploadDataList = new ArrayList<UploadData>(mTaskList.size());
		Iterator<UploadTask> iterator = mTaskList.iterator();
		while (iterator.hasNext()) {
			UploadTask uploadTask = iterator.next();
			if (uploadTask.getUploadData().getUploadStatus() != SDKConstants.STATUS_SUCCESS) {
				uploadDataList.add(uploadTask.getUploadData());
			}
		}
		return upload(uploadDataList);
	}

	/**
	 * This method will remove the UploadTask
	 * 
	 * @param uploadTask The task to remove.
	 */
	synchronized public void cancel(UploadTask uploadTask) {
		// After release() the list is null, and the task is not cancelled either.
		if (mTaskList == null) {
			return;
		}
		uploadTask.cancel();
		int taskPosition = mTaskList.indexOf(uploadTask);
		// Preferences are rewritten only when the task was actually in the list.
		if (taskPosition != -1) {
			mTaskList.remove(taskPosition);
			saveTasks();
		}
	}

	/**
	 * This method will remove all the UploadTask
	 */
	synchronized public void cancelAll() {
		try {
			for (UploadTask uploadTask : mTaskList) {
				uploadTask.cancel();
			}
			mTaskList.clear();
			saveTasks();
		} catch (Exception e) {
			Logger.w(LOG_TAG, "Exception", e);
		}
	}

	/**
	 * This method will return the UploadTask list
	 * 
	 * @return The UploadTask list
	 */
	public List<UploadTask> getTaskList() {
		return mTaskList;
	}

	/**
	 * This method will restore the previous UploadTask list
	 */
	private void readLastTasks() {
		List<UploadTask> uploadTaskList = mPreferences.readUploadTasks(KEY_UPLOAD_TASK_LIST, "");
		// A null list from Preferences means nothing was saved.
		if (uploadTaskList == null) {
			return;
		}
		Iterator<UploadTask> iterator = uploadTaskList.iterator();
		while (iterator.hasNext()) {
			UploadTask task = iterator.next();
			task.getUploadData().setToken(mToken);
		}
		mTaskList.addAll(uploadTaskList);
		// Requeues every restored task whose status is not 4.
		uploadAll();
	}

	public void release() {
		unregisterListener();
		// The list is saved before tasks are cancelled and cleared, so the next construction
		// restores them.
		saveTasks();
		for (UploadTask uploadTask : mTaskList) {
			uploadTask.cancel();
		}
		mTaskList.clear();
		mTaskList = null;
		mContext = null;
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
		Logger.i(LOG_TAG, "release");
	}

	/**
	 * Writes the whole list under KEY_UPLOAD_TASK_LIST, replacing what was stored before.
	 */
	private void saveTasks() {
		mPreferences.writeUploadTasks(KEY_UPLOAD_TASK_LIST, mTaskList);
	}

	/**
	 * This listener saves the task list when an UploadTask reports success before release().
	 */
	private UploadSuccessListener mListener = new UploadSuccessListener() {

		@Override
		public void onSuccess() {
			if (mTaskList != null) {
				saveTasks();
			}
		}

	};

	/**
	 * This interface is used to observe that an UploadTask succeeded.
	 */
	public interface UploadSuccessListener {
		void onSuccess();
	}

	/**
	 * register the broadcastReceiver to listen network change.
	 */
	private void registerListener() {
		mNetworkReceiver = new NetworkReceiver();
		IntentFilter netIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		mContext.registerReceiver(mNetworkReceiver, netIntentFilter);
	}

	/**
	 * unregister the receiver who is listening the network change
	 */
	private void unregisterListener() {
		if (mNetworkReceiver != null) {
			mContext.unregisterReceiver(mNetworkReceiver);
		}
	}

	private class NetworkReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION) && Utils.isNetworkConnected(mContext)) { // auto upload
				try {
					// Matching data is gathered first and then uploaded in one synchronized call,
					// so entries are not replaced while this loop walks the list.
					Iterator<UploadTask> taskIterator = mTaskList.iterator();
					List<UploadData> uploadDataList = new ArrayList<UploadData>();
					while (taskIterator.hasNext()) {
						UploadTask uploadTask = taskIterator.next();
						UploadData uploadData = uploadTask.getUploadData();
						if (SDKConstants.STATUS_WAIT_NETWORK == uploadData.getUploadStatus()) {
							uploadDataList.add(uploadData);
						}
					}
					upload(uploadDataList);
				} catch (Exception e) {
					Logger.i(LOG_TAG, "NetWorkReceiver Exception: ", e);
				}
			}
		}
	}

}
