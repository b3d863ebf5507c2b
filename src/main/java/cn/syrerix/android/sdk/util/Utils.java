package cn.syrerix.android.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.syrerix.android.sdk.R;
import cn.syrerix.android.sdk.impl.TransCodingInformation;

import com.google.gson.Gson;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * Definition suffixes from the lowest to the highest, the order in which definitions are
     * listed and fallen back to.
     */
    private static final String[] DEFINITION_ORDER = { "SMOOTH", "STANDARD", "HD" };

    private static final int[] DEFINITION_LABELS = { R.string.smooth, R.string.standard, R.string.HD };

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Maps the name of each FINISHED rendition, such as IOS_HD, to its playlist URL (urls.m3u8,
     * else urls.m3u8e).
     */
    public static Map<String, String> getDefinitionMap(JSONArray renditions) throws JSONException {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < renditions.length(); i++) {
            JSONObject rendition = renditions.getJSONObject(i);
            if (!SmvpConstants.TRANSCODE_STATUS_FINISHED.equals(rendition.optString("status"))) {
                continue;
            }
            JSONObject urls = rendition.getJSONObject("urls");
            JSONObject m3u8 = urls.has("m3u8") ? urls.getJSONObject("m3u8") : urls.getJSONObject("m3u8e");
            map.put(rendition.getString("name"), m3u8.getString("url"));
        }
        return map;
    }

    /**
     * The URL of the definition asked for, else the lowest one present; null for an empty map.
     */
    public static String getPlayUrl(String definition, Map<String, String> definitionMap) {
        if (definitionMap == null || definitionMap.isEmpty()) {
            return null;
        }
        if (definition != null && definitionMap.containsKey(definition)) {
            return definitionMap.get(definition);
        }
        for (String suffix : DEFINITION_ORDER) {
            for (Map.Entry<String, String> entry : definitionMap.entrySet()) {
                if (entry.getKey().endsWith("_" + suffix)) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    /**
     * The key whose URL has the same path as the given one (the local server keeps the remote
     * path and only replaces the host); null when none does.
     */
    public static String getKey(Map<String, String> map, String value) {
        if (map == null) {
            return null;
        }
        String path = URI.create(value).getPath();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (URI.create(entry.getValue()).getPath().equals(path)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * The localized labels of the definitions present in the map, lowest first.
     */
    public static ArrayList<String> createDefinitionList(Map<String, String> definitionMap, Context context) {
        ArrayList<String> list = new ArrayList<String>();
        if (definitionMap == null) {
            return list;
        }
        for (int i = 0; i < DEFINITION_ORDER.length; i++) {
            for (String key : definitionMap.keySet()) {
                if (key.endsWith("_" + DEFINITION_ORDER[i])) {
                    list.add(context.getString(DEFINITION_LABELS[i]));
                    break;
                }
            }
        }
        return list;
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static TransCodingInformation parseTIFromJson(String json) {
        return new Gson().fromJson(json, TransCodingInformation.class);
    }
}
