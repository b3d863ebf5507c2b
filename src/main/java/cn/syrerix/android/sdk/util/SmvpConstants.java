/*
 * Shared constants: rendition names for each platform in smooth, standard and HD grades, a
 * transcode-finished status, a no-rendition error code, option keys, and the integer states of a
 * transfer task.
 */
package cn.syrerix.android.sdk.util;

public interface SmvpConstants {

	public static final String DEFINITION_IOS_SMOOTH = "IOS_SMOOTH";// 流畅
	public static final String DEFINITION_IOS_STANDARD = "IOS_STANDARD";// 标清
	public static final String DEFINITION_IOS_HD = "IOS_HD";// 高清
	public static final String DEFINITION_ANDROID_SMOOTH = "ANDROID_SMOOTH";// ANDROID
																			// 流畅
	public static final String DEFINITION_ANDROID_STANDARD = "ANDROID_STANDARD";// ANDROID
																				// 标清
	public static final String DEFINITION_ANDROID_HD = "ANDROID_HD";// ANDROID
																	// 高清

	/************ TRANSCODE STATUS *******************/
	public static final String TRANSCODE_STATUS_FINISHED = "FINISHED";

	/****************** ERROR ************/
	public static final String ERROR_NO_AVAILABLE_BITRATE = "NO_RENDITION_AVAILABLE";

	/*************** KEY *****************/

	public static final String KEY_VIDEO_DIRECTORY = "directory";

	public static final String KEY_AUTO_START = "autoStart";

	/******************** STATUS *****************/
	public static final int STATUS_WAIT = 0;

	/**
	 * Each state is the previous one plus 1, starting from STATUS_WAIT = 0: RUNNING is 1, STOP 2,
	 * SUCCESS 3, CANCELLED 4 and FAILURE 5. Inserting a state shifts every value after it.
	 */
	public static final int STATUS_RUNNING = STATUS_WAIT + 1;

	public static final int STATUS_STOP = STATUS_RUNNING + 1;

	public static final int STATUS_SUCCESS = STATUS_STOP + 1;

	public static final int STATUS_CANCELLED = STATUS_SUCCESS + 1;

	public static final int STATUS_FAILURE = STATUS_CANCELLED + 1;

}
