/*
 * Holds the string names of request and response fields, the endpoint paths built from the entries
 * key, and fixed request values for the rendition type and events.
 */
package cn.syrerix.android.sdk.util;

public interface HttpConstants {

	public static final String KEY_ENTRY_ID = "entry_id";

	public static final String KEY_TYPE = "types";

	public static final String KEY_USE_SEGMENT = "use_segment";

	public static final String KEY_TOKEN = "token";

	public static final String KEY_PUBLISHER_ID = "publisher_id";

	public static final String KEY_PROGRESS = "progress";

	public static final String KEY_ENTRY = "entry";

	public static final String KEY_TITLE = "title";

	public static final String KEY_DESCRIPTION = "description";

	public static final String KEY_CATEGORY = "category";

	public static final String KEY_ACTIVATED = "activated";

	public static final String KEY_TAGS = "tags";

	public static final String KEY_FILE = "File";

	public static final String KEY_FILE_SIZE = "file_size";

	public static final String KEY_URL = "url";

	public static final String KEY_THUMBNAILS = "thumbnails";

	public static final String KEY_RENDITIONS = "renditions";

	public static final String KEY_ENTRIES = "entries";

	/**
	 * Joins the entries key with a suffix to give "entries/json". ENTRIES_UPLOAD below gives
	 * "entries/upload" the same way.
	 */
	public static final String ENTRIES_JSON = KEY_ENTRIES + "/json";

	public static final String ENTRIES_UPLOAD = KEY_ENTRIES + "/upload";

	/**
	 * Request parameter
	 */
	public static final String VALUE_TYPE_ANDROID = "[\"ANDROID\"]";

	/**
	 * Both type values are JSON array literals with one element, sent as ready-made text rather
	 * than built from a list.
	 */
	public static final String VALUE_TYPE_IOS = "[\"IOS\"]";

	public static final String VALUE_EVENT_PL = "pl";

	public static final String VALUE_EVENT_VS = "vs";
}
