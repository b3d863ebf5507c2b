/*
 * Makes a selected rendition name and a map of rendition entries passable through an Android
 * Parcel. writeToParcel and the private parcel constructor must handle the fields in the same
 * order, and CREATOR routes unparcelling to that constructor.
 */
package cn.syrerix.android.sdk.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * @description 码率信息封装类
 */
public class DefinitionInfo implements Parcelable {
	private final String LOG_TAG = DefinitionInfo.class.getSimpleName();
	public String mCurDefinition;// 当前选择码率
	public Map<String, String> mDefinitionMap;// 码率信息集合
	public DefinitionInfo() {}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The string goes first and the map second. The private constructor reads them back in
		// that order, so changing one side alone would misread the parcel.
		dest.writeString(mCurDefinition);
		dest.writeMap(mDefinitionMap);
	}
	
	@Override
	public int describeContents() {
		// Zero means the parcel carries no file descriptors.
		return 0;
	}
	
	public static final Parcelable.Creator<DefinitionInfo> CREATOR = new Parcelable.Creator<DefinitionInfo>() {

		@Override
		public DefinitionInfo createFromParcel(Parcel source) {
			return new DefinitionInfo(source);
		}

		@Override
		public DefinitionInfo[] newArray(int size) {
			return new DefinitionInfo[size];
		}
		
	};
	
	/**
	 * Restores an instance from a parcel.
	 * 
	 * @param source
	 */
	private DefinitionInfo(Parcel source) {
		//反序列化
		mCurDefinition = source.readString();
		// readHashMap always returns a HashMap, so after a round trip the map is a HashMap
		// whatever Map type was written.
		mDefinitionMap = source.readHashMap(HashMap.class.getClassLoader());
	}
}
