/*
 * Keeps the upload tasks for one token, restoring them from preferences when built and saving them
 * on app exit and after each successful upload. upload() reuses a task equal to one already in the
 * list instead of adding a duplicate. All tasks share the manager's success listener, which writes
 * the whole list.
 */
package cn.syrerix.android.sdk.entries;

import android.content.Context;

import cn.syrerix.android.sdk.util.SmvpConstants;
import cn.syrerix.android.sdk.util.SmvpLogger;
import cn.syrerix.android.sdk.util.SmvpPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UploadManager {
	private Context mContext;
	private String mToken;

	private List<UploadTask> mTaskList;
	private SmvpPreferences mPreferences;
	private static final String KEY_UPLOAD_TASK_LIST = "uploadTaskList";

	private final String LOG_TAG = this.getClass().getSimpleName();

	protected interface UploadSuccessListener {
		public void onSuccess();
	}

	protected UploadManager(Context context, String token) {
		mContext = context;
		mToken = token;
		mTaskList = Collections.synchronizedList(new ArrayList<UploadTask>());
		mPreferences = new SmvpPreferences(mContext);
		readLastTasks();
	}

	/**
	 * Upload a video file, or resume an equal task that is already known
	 * 
	 * @param data
	 * @return the upload task
	 */
	public synchronized UploadTask upload(UploadData data) {
		// A running equal task is returned as is; a stopped one is rebuilt from its stored data
		// with the caller's listener and restarted in the same slot, unless it already succeeded.
		UploadTask newTask = new UploadTask(data);
		if (mTaskList.contains(newTask)) {
			int index = mTaskList.indexOf(newTask);
			UploadTask oldTask = mTaskList.get(index);
			if (oldTask.isRunning()) {
				newTask = oldTask;
				SmvpLogger.i(LOG_TAG, "old task isRunning");
			} else {
				newTask = new UploadTask(oldTask.getUploadData());
				newTask.setUploadListener(data.getUploadListener());
				// status 3: already uploaded; -1: initial status
				if (newTask.getUploadStatus() != SmvpConstants.STATUS_SUCCESS) {
					// Resetting to -1 puts the rebuilt task back in its initial status before it
					// runs again.
					newTask.setUploadStatus(-1);
					newTask.setSuccessListener(mListener);
					mTaskList.remove(oldTask);
					mTaskList.add(index, newTask);
					newTask.execute();
				} else {
					newTask = oldTask;
				}
			}
		} else {
			// New tasks get the manager's token before running; restored tasks get it in
			// readLastTasks.
			mTaskList.add(newTask);
			newTask.getUploadData().setToken(mToken);
			newTask.setSuccessListener(mListener);
			newTask.execute();
		}
		return newTask;
	}

	/**
	 * Upload videos In batches.
	 * 
	 * @param uploadDatas
	 * @return Return full task list
	 */
	public List<UploadTask> uploadAll(List<UploadData> uploadDatas) {
		for (UploadData data : uploadDatas) {
			upload(data);
		}
		// Returns the live synchronized list, not a copy, so callers see later changes.
		return mTaskList;
	}

	public void cancel(UploadTask task) {
		// After onAppExit the list is null, so nothing is cancelled.
		if (mTaskList != null) {
			task.cancel();
			int index = mTaskList.indexOf(task);
			if (index != -1) {
				mTaskList.remove(index);
			}
		}
	}

	public List<UploadTask> getTaskList() {
		return mTaskList;
	}

	private void readLastTasks() {
		// Null means nothing was stored; restored tasks are added but not executed here.
		List<UploadTask> taskList = mPreferences.readUploadTasks(KEY_UPLOAD_TASK_LIST, "");
		if (null == taskList) {
			return;
		}
		for (UploadTask task : taskList) {
			task.getUploadData().setToken(mToken);
		}
		mTaskList.addAll(taskList);
	}

	protected void onAppExit() {
		// Tasks are saved before being cancelled and cleared; afterwards getTaskList returns null.
		writeTasks();
		for (UploadTask task : mTaskList) {
			task.cancel();
		}
		mTaskList.clear();
		mTaskList = null;
	}

	private void writeTasks() {
		SmvpLogger.i(LOG_TAG, "writeTasks");
		mPreferences.writeUploadTasks(KEY_UPLOAD_TASK_LIST, mTaskList);
	}

	/**
	 * Every successful upload saves the whole task list, so finished statuses survive a restart;
	 * one that ends after onAppExit saves nothing.
	 */
	private UploadSuccessListener mListener = new UploadSuccessListener() {

		@Override
		public void onSuccess() {
			if (mTaskList != null) {
				writeTasks();
			}
		}
	};

}
