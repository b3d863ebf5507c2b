/*
 * Persists the upload queue in the private SharedPreferences file "data" as a Gson JSON array of
 * UploadData, one list per key. writeUploadTasks stores only each task's UploadData.
 * readUploadTasks builds fresh UploadTask objects around the restored data and normalises their
 * status.
 */
package cn.syrerix.android.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.syrerix.android.sdk.impl.UploadData;
import cn.syrerix.android.sdk.impl.UploadTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class Preferences {

	private static final String PREFERENCE_NAME = "data";

	private SharedPreferences mPreferences;

	/**
	 * One editor is created in the constructor and reused for every write.
	 */
	private SharedPreferences.Editor editor;

	private Context mContext;

	public Preferences(Context mContext) {
		super();
		this.mContext = mContext;
		mPreferences = this.mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		editor = mPreferences.edit();
	}

	public void writeUploadTasks(String key, List<UploadTask> taskList) {
		List<UploadData> uploadDataList = new ArrayList<>(taskList.size());
		for (UploadTask task : taskList) {
			uploadDataList.add(task.getUploadData());
		}
		Gson gson = new Gson();
		String value = gson.toJson(uploadDataList);
		editor.putString(key, value);
		// commit() writes synchronously before returning.
		editor.commit();
	}

	public List<UploadTask> readUploadTasks(String key, String defValue) {
		List<UploadTask> uploadTaskList = null;
		String value = mPreferences.getString(key, defValue);
		// Returns null, not an empty list, when nothing is stored under the key and defValue is
		// empty.
		if (!TextUtils.isEmpty(value)) {
			Gson gson = new Gson();
			List<UploadData> dataList = gson.fromJson(value, new TypeToken<List<UploadData>>() {
			}.getType());
			uploadTaskList = new ArrayList<>(dataList.size());
			for (UploadData data : dataList) {
				UploadTask task = new UploadTask(mContext, data);

				int status = task.getUploadStatus();
				// Every restored task that is not already successful is reset to FAILURE with zero
				// bytes, so no restored task appears pending or running. A saved RUNNING upload,
				// for example, comes back as failed at 0%.
				if (SDKConstants.STATUS_SUCCESS != status) {
					task.setTotalBytes(0);
					task.setTransferedBytes(0);
					task.setUploadStatus(SDKConstants.STATUS_FAILURE);
				}
				uploadTaskList.add(task);
			}
		}
		return uploadTaskList;
	}
}
