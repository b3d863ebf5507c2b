package cn.syrerix.android.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.syrerix.android.sdk.entries.UploadData;
import cn.syrerix.android.sdk.entries.UploadTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Saves and restores upload task lists as Gson JSON under a caller-chosen key in the private
 * "smvp_data" preferences. Writing keeps only each task's UploadData. Reading rebuilds UploadTask
 * objects from that data and marks every task that had not succeeded as failed with its byte
 * counts cleared.
 */
public class SmvpPreferences {

	private SharedPreferences.Editor editor;
    private SharedPreferences mPreferences;
    private static final String PREFERENCE_NAME = "smvp_data";
    private Context mContext;

    public SmvpPreferences(Context context) {
        mContext = context;
        mPreferences = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // One editor, created here, serves every later write on this instance.
        editor = mPreferences.edit();
    }

    public void writeUploadTasks(String key, List<UploadTask> uploadTaskList) {
        // The task list must not be null; an empty list is stored as "[]".
        List<UploadData> uploadDataList = new ArrayList<UploadData>(uploadTaskList.size());
        for (UploadTask uploadTask : uploadTaskList) {
            uploadDataList.add(uploadTask.getUploadData());
        }

        Gson gson = new Gson();
        String saveInfo = gson.toJson(uploadDataList);
        editor.putString(key, saveInfo);
        // commit writes synchronously before returning.
        editor.commit();
    }

    public List<UploadTask> readUploadTasks(String key, String defValue) {
        String data = mPreferences.getString(key, defValue);
        // A missing key falls back to defValue. If that result is null or "", the method returns
        // null rather than an empty list.
        if (!TextUtils.isEmpty(data)) {
            Gson gson = new Gson();
            List<UploadData> uploadDataList = gson.fromJson(data, new TypeToken<List<UploadData>>() {
            }.getType());
            List<UploadTask> uploadTaskList = new ArrayList<UploadTask>(uploadDataList.size());
            for (UploadData uploadData : uploadDataList) {
                UploadTask uploadTask = new UploadTask(uploadData);
                int status = uploadTask.getUploadStatus();
                // Any task not at SUCCESS (3) comes back as FAILURE (5) with zero byte counts. For
                // example, a task saved as RUNNING (1) reads back as a failed task with nothing
                // transferred.
                if (SmvpConstants.STATUS_SUCCESS != status) {
                    uploadTask.setTotalBytes(0L);
                    uploadTask.setTransferedBytes(0L);
                    uploadTask.setUploadStatus(SmvpConstants.STATUS_FAILURE);// 设置当前任务为上传失败
                }
                uploadTaskList.add(uploadTask);
            }
            return uploadTaskList;
        }

        return null;
    }
}
