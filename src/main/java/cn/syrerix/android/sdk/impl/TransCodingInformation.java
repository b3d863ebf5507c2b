/*
 * Wraps a parsed transcoding response (entries and title, filled from JSON by Gson) and derives
 * playback data from the first entry on demand. Publisher id, entry id and the two thumbnail URLs
 * are read lazily from entries[0] and cached in their m-prefixed fields, so entries must hold at
 * least one entry before those getters run. The URL, rendition-id and definition-list methods all
 * share mDefinitionUtils, which the first of them to run builds from the finished renditions of
 * entries[0] and sorts smooth, standard, HD; the public setDefinitionList installs a caller's list
 * instead. getUrl records the chosen definition in mCurDefinition, and the Context-taking methods
 * translate between raw rendition names and localised labels.
 */
package cn.syrerix.android.sdk.impl;

import android.content.Context;
import android.text.TextUtils;

import cn.syrerix.android.sdk.R;
import cn.syrerix.android.sdk.util.Logger;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TransCodingInformation {

    /**
     * Tag for the definition log lines written by getDefinitionArrayEN.
     */
    private final String LOG_TAG = TransCodingInformation.class.getSimpleName();

    /**
     * Filled from the response; the derived getters read only entries[0], and getPublisherId,
     * getEntryId and setThumbnailUrl index it without checks, so they throw when it is null or
     * empty.
     */
    private Entry[] entries;

    private String title;
    /**
     * Cached publisher id; null or empty means not yet derived, so getPublisherId refills it from
     * the first thumbnail, and an empty value passed to setPublisherId is replaced the same way.
     */
    private String mPublisherId;
    /**
     * Cached entry id, taken from entries[0].id by getEntryId under the same empty-means-unset
     * rule.
     */
    private String mEntryId;
    /**
     * Raw name of the definition last chosen by getUrl or set by setCurrentDefinition; null until
     * either runs.
     */
    private String mCurDefinition;
    /**
     * Sorted definition list shared by all lookups; null means not built yet, and each reader
     * rebuilds it from entries whenever it finds it null, so it can be empty but is non-null once
     * a reader has run.
     */
    private ArrayList<DefinitionUtil> mDefinitionUtils;

    /**
     * Both thumbnail URLs are filled together by setThumbnailUrl when either getter finds its own
     * value empty.
     */
    private String mSmallThumbnailUrl;
    private String mBigThumbnailUrl;

    public TransCodingInformation() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCurrentDefinition() {
        return mCurDefinition;
    }

    public String getPublisherId() {
        if (TextUtils.isEmpty(mPublisherId)) {
            // Takes the id from the first thumbnail of the first entry, so both arrays must be
            // non-empty.
            mPublisherId = entries[0].thumbnails[0].publisher_id;
        }
        return mPublisherId;
    }

    public void setPublisherId(String publisherId) {
        this.mPublisherId = publisherId;
    }

    /**
     * Matches by suffix, so a partial path works: a stored URL ending in /v/hd.m3u8 matches the
     * argument hd.m3u8. The first match in sorted order wins; null when nothing matches or the
     * list is empty, and a null argument throws from endsWith.
     */
    public String getRenditionIdFromUrl(String currentPlayUrl) {
        if (mDefinitionUtils == null) {
            setDefinitionList();
        }
        for (DefinitionUtil definitionUtil : mDefinitionUtils) {
            if (definitionUtil.url.endsWith(currentPlayUrl)) {
                return definitionUtil.renditionId;
            }
        }
        return null;
    }

    /**
     * Exact match on the raw name such as ANDROID_HD; unlike getUrl it neither falls back to
     * another definition nor changes mCurDefinition, returning null when no listed rendition has
     * that name.
     */
    public String getRenditionId(String definition) {
        if (mDefinitionUtils == null) {
            setDefinitionList();
        }
        for (DefinitionUtil definitionUtil : mDefinitionUtils) {
            if (definitionUtil.definition.equals(definition)) {
                return definitionUtil.renditionId;
            }
        }
        return null;
    }


    public String getEntryId() {
        if (TextUtils.isEmpty(mEntryId)) {
            // Reads the id of entries[0]; throws when entries is null or empty.
            mEntryId = entries[0].id;
        }
        return mEntryId;
    }

    public void setEntryId(String entryId) {
        this.mEntryId = entryId;
    }

    public String getSmallThumbnailUrl() {
        if (TextUtils.isEmpty(mSmallThumbnailUrl)) {
            setThumbnailUrl();
        }
        return mSmallThumbnailUrl;
    }

    public String getBigThumbnailUrl() {
        if (TextUtils.isEmpty(mBigThumbnailUrl)) {
            setThumbnailUrl();
        }
        return mBigThumbnailUrl;
    }

    /**
     * Looks only at the first two thumbnails of entries[0], so it needs at least two. The one with
     * the smaller file_size becomes the small URL: sizes 20000 and 5000 make thumbnail1 small and
     * thumbnail0 big.
     */
    private void setThumbnailUrl() {
        Thumbnail thumbnail0 = entries[0].thumbnails[0];
        Thumbnail thumbnail1 = entries[0].thumbnails[1];
        long size0 = thumbnail0.file_size;
        long size1 = thumbnail1.file_size;
        // On equal sizes the else branch runs, making thumbnail1 small and thumbnail0 big.
        if (size0 < size1) {
            mSmallThumbnailUrl = thumbnail0.url;
            mBigThumbnailUrl = thumbnail1.url;
        } else {
            mSmallThumbnailUrl = thumbnail1.url;
            mBigThumbnailUrl = thumbnail0.url;
        }
    }

    /**
     * Asks for HD; when no HD rendition is listed, getUrl(String) falls back to the head of the
     * sorted list.
     */
    public String getUrl() {
        return getUrl("ANDROID_HD");
    }

    /**
     * Returns the URL of the rendition named definition and records that name as current. A null
     * or unmatched name falls back to index 0: with only smooth and standard finished,
     * getUrl("ANDROID_HD") returns the smooth URL and sets mCurDefinition to ANDROID_SMOOTH.
     * Returns null, leaving mCurDefinition unchanged, when the list is empty.
     */
    public String getUrl(String definition) {
        if (mDefinitionUtils == null) {
            setDefinitionList();
        }
        if (definition != null) {
            for (DefinitionUtil definitionUtil : mDefinitionUtils) {
                if (definitionUtil.definition.equals(definition)) {
                    mCurDefinition = definitionUtil.definition;
                    return definitionUtil.url;
                }
            }
        }
        if (mDefinitionUtils.size() == 0) {
            return null;
        }
        mCurDefinition = mDefinitionUtils.get(0).definition;
        return mDefinitionUtils.get(0).url;
    }

    /**
     * Rebuilds the definition list from the first entry's renditions. With no entries or no
     * renditions the list is left empty.
     */
    private void setDefinitionList() {
        if (entries == null || entries.length == 0) {
            mDefinitionUtils = new ArrayList<DefinitionUtil>(0);
            return;
        }
        Rendition[] renditions = entries[0].renditions;
        if (renditions == null || renditions.length == 0) {
            mDefinitionUtils = new ArrayList<DefinitionUtil>(0);
            return;
        }

        if (null != mDefinitionUtils) {
            mDefinitionUtils.clear();
        }
        mDefinitionUtils = new ArrayList<DefinitionUtil>(3);
        // add only FINISHED renditions
        for (Rendition rendition : renditions) {
            if (rendition.status.equals("FINISHED")) {
                // The rendition name is the key every lookup and the sort compare against.
                String definition = rendition.name;
                // getM3U8Url prefers the m3u8 item and falls back to m3u8e.
                String url = rendition.urls.getM3U8Url();
                String renditionId = rendition.id;
                mDefinitionUtils.add(new DefinitionUtil(definition, url, renditionId));
            }
        }
        // trimToSize drops spare capacity from the initial size of three; sorting then puts
        // ANDROID_SMOOTH first and ANDROID_HD last, which makes index 0 the fallback in getUrl.
        mDefinitionUtils.trimToSize();
        Collections.sort(mDefinitionUtils);
    }

    /**
     * Installs the caller's list as the shared state without the FINISHED filter and sorts that
     * same object in place, so the caller sees it reordered. Any list held before is cleared
     * first, which also empties it for whoever else holds it. A null argument is stored and then
     * throws on trimToSize.
     */
    public void setDefinitionList(ArrayList<DefinitionUtil> definitionUtils) {
        if (null != mDefinitionUtils) {
            mDefinitionUtils.clear();
        }
        mDefinitionUtils = definitionUtils;
        mDefinitionUtils.trimToSize();
        Collections.sort(mDefinitionUtils);
    }

    /**
     * Maps the three known names to localised labels from string resources, keeping sorted order;
     * other names are skipped, so the result can be shorter than the definition list, and only
     * when every name is known do its positions match getDefinitionArrayEN.
     */
    public ArrayList<String> getDefinitionList(Context context) {
        if (mDefinitionUtils == null) {
            setDefinitionList();
        }
        ArrayList<String> definitionList = new ArrayList<String>(mDefinitionUtils.size());
        for (int i = 0; i < mDefinitionUtils.size(); i++) {
            DefinitionUtil definitionUtil = mDefinitionUtils.get(i);
            if (definitionUtil.definition.equals("ANDROID_SMOOTH")) {
                definitionList.add(context.getString(R.string.smooth));
            }
            if (definitionUtil.definition.equals("ANDROID_STANDARD")) {
                definitionList.add(context.getString(R.string.standard));
            }
            if (definitionUtil.definition.equals("ANDROID_HD")) {
                definitionList.add(context.getString(R.string.HD));
            }
        }
        return definitionList;
    }

    public void setCurrentDefinition(String definition){
        mCurDefinition = definition;
    }

    /**
     * Same labels and order as getDefinitionList, as an array.
     */
    public String[] getDefinitionArray(Context context) {
        List<String> definitions = getDefinitionList(context);
        return definitions.toArray(new String[definitions.size()]);
    }

    /**
     * Returns the raw names in sorted order, including names that have no localised label, and
     * logs each one.
     */
    public String[] getDefinitionArrayEN(Context context) {
        if (mDefinitionUtils == null) {
            setDefinitionList();
        }
        String[] definitionArray = new String[mDefinitionUtils.size()];
        for (int i = 0; i < mDefinitionUtils.size(); i++) {
            definitionArray[i] = mDefinitionUtils.get(i).definition;
        }

        for (int i = 0; i < definitionArray.length; i++) {
            Logger.i(LOG_TAG, "definition=" + definitionArray[i]);
        }

        return definitionArray;
    }

    /**
     * Inverse of the label mapping: compares the label with each localised string and returns the
     * matching raw name, or null for any other label, including null.
     */
    public String getDefinitionEN(Context context, String definition) {
        if (context.getResources().getString(R.string.smooth).equals(definition))
            return "ANDROID_SMOOTH";
        if (context.getResources().getString(R.string.standard).equals(definition))
            return "ANDROID_STANDARD";
        if (context.getResources().getString(R.string.HD).equals(definition))
            return "ANDROID_HD";

        return null;
    }


    @Override
    public String toString() {
        // Prints every entry through the nested toString methods but none of the cached derived
        // fields.
        return "TranscodingInformation{" +
                "entries=" + Arrays.toString(entries) +
                ", title='" + title + '\'' +
                '}';
    }

    /**
     * DO NOT MODIFY THE PROPERTY BELOW!!!
     * They were produced by the TransCoding JSON Callback parsed by Gson.
     **/
    private class Entry {
        public Entry() {
        }

        /**
         * Of these fields only id, renditions and thumbnails are read outside toString, and only
         * those of entries[0].
         */
        private String id;
        private String[] subtitles;
        private long duration;

        private String title;

        private Rendition[] renditions;

        private String description;

        private CuePoint[] cuepoints;

        private Thumbnail[] thumbnails;

        private String password = null;

        public String toString() {
            return "Entry{" +
                    "id='" + id + '\'' +
                    ", subtitles=" + Arrays.toString(subtitles) +
                    ", duration=" + duration +
                    ", title='" + title + '\'' +
                    ", renditions=" + Arrays.toString(renditions) +
                    ", description='" + description + '\'' +
                    ", cuepoints=" + Arrays.toString(cuepoints) +
                    ", thumbnails=" + Arrays.toString(thumbnails) +
                    ", password='" + password + '\'' +
                    '}';
        }

        private class CuePoint {
            public CuePoint() {
            }

            private String point;
            private String publisher_id;
            private String entry_id;
            private String type;
            private Data data;
            private String id;

            public String toString() {
                return "CuePoint{" +
                        "point='" + point + '\'' +
                        ", publisher_id='" + publisher_id + '\'' +
                        ", entry_id='" + entry_id + '\'' +
                        ", type='" + type + '\'' +
                        ", data=" + data +
                        ", id='" + id + '\'' +
                        '}';
            }

            private class Data {
                public Data() {
                }

                private String text;

                public String toString() {
                    return "Data{" +
                            "text='" + text + '\'' +
                            '}';
                }
            }
        }
    }

    private class Rendition {
        public Rendition() {
        }

        private int file_size;
        /**
         * Compared with FINISHED when the definition list is built; only matching renditions are
         * offered.
         */
        private String status;
        private Url urls;
        private int width;
        private String error_code;
        private String type;
        private String id;
        private int height;
        /**
         * Maps the JSON key default, a Java keyword, onto key_default.
         */
        @SerializedName("default")
        private boolean key_default;
        private int kbps;
        private String download_url;
        /**
         * Becomes DefinitionUtil.definition; the lookups compare it with ANDROID_SMOOTH,
         * ANDROID_STANDARD and ANDROID_HD.
         */
        private String name;
        private String setting_id;
        private int framerate;

        public String toString() {
            return "Rendition{" +
                    "file_size=" + file_size +
                    ", status='" + status + '\'' +
                    ", urls=" + urls +
                    ", width=" + width +
                    ", error_code='" + error_code + '\'' +
                    ", type='" + type + '\'' +
                    ", id='" + id + '\'' +
                    ", height=" + height +
                    ", key_default=" + key_default +
                    ", kbps=" + kbps +
                    ", download_url='" + download_url + '\'' +
                    ", name='" + name + '\'' +
                    ", setting_id='" + setting_id + '\'' +
                    ", framerate=" + framerate +
                    '}';
        }


        private class Url {
            public Url() {
            }

            private Item smf;
            private Item m3u8;
            private Item m3u8e;
            private Item thumbnail;


            /**
             * Prefers the m3u8 item; when it is absent, m3u8e must be present or this throws.
             */
            public String getM3U8Url() {
                if (m3u8 != null)
                    return m3u8.url;
                return m3u8e.url;
            }

            public String toString() {
                return "Url{" +
                        "smf=" + smf +
                        ", m3u8=" + m3u8 +
                        ", m3u8e=" + m3u8e +
                        ", thumbnail=" + thumbnail +
                        '}';
            }

            private class Item {
                public Item() {
                }

                private String url;
                private String expires;

                public String toString() {
                    return "Item{" +
                            "url='" + url + '\'' +
                            ", expires='" + expires + '\'' +
                            '}';
                }
            }
        }
    }

    private class Thumbnail {
        public Thumbnail() {
        }

        private String publisher_id;
        /**
         * Compared by setThumbnailUrl to tell the small thumbnail from the big one.
         */
        private int file_size;
        private String rendition_id = null;
        private int width;
        private String data;
        private String type;
        private boolean deleted;
        private String url;
        private String id;
        private String entry_id;
        private int height;
        private String refer_id;
        private String file_key;
        private long group;
        private String created_time;

        public String toString() {
            return "Thumbnail{" +
                    "publisher_id='" + publisher_id + '\'' +
                    ", file_size=" + file_size +
                    ", rendition_id='" + rendition_id + '\'' +
                    ", width=" + width +
                    ", data='" + data + '\'' +
                    ", type='" + type + '\'' +
                    ", deleted=" + deleted +
                    ", url='" + url + '\'' +
                    ", id='" + id + '\'' +
                    ", entry_id='" + entry_id + '\'' +
                    ", height=" + height +
                    ", refer_id='" + refer_id + '\'' +
                    ", file_key='" + file_key + '\'' +
                    ", group=" + group +
                    ", created_time='" + created_time + '\'' +
                    '}';
        }
    }

    /**
     * One playable choice: definition name, stream URL and rendition id. Ordering looks only at
     * the definition name, while equals and hashCode dereference all three fields, so none may be
     * null.
     */
    public static class DefinitionUtil implements Comparable<DefinitionUtil> {
        private String url;
        private String definition;
        private String renditionId;

        public DefinitionUtil(String definition, String url, String renditionId) {
            this.url = url;
            this.definition = definition;
            this.renditionId = renditionId;
        }

        @Override
        public int compareTo(DefinitionUtil another) {
            if (this == another) {
                return 0;
            }
            if (definition.equals(another.definition)) {
                return 0;
            } else {
                if ("ANDROID_SMOOTH".equals(definition)) {
                    return -1;
                }
                if ("ANDROID_HD".equals(definition)) {
                    return 1;
                }
                if ("ANDROID_SMOOTH".equals(another.definition)) {
                    return 1;
                } else {
                    return -1;
                }
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof DefinitionUtil)) return false;

            DefinitionUtil that = (DefinitionUtil) o;

            if (!definition.equals(that.definition)) return false;
            if (!renditionId.equals(that.renditionId)) return false;
            if (!url.equals(that.url)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Combines url, definition and renditionId in that order with the usual 31 multiplier,
            // over the same fields equals compares.
            int result = url.hashCode();
            result = 31 * result + definition.hashCode();
            result = 31 * result + renditionId.hashCode();
            return result;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("DefinitionUtils{");
            sb.append("url='").append(url).append('\'');
            sb.append(", definition='").append(definition).append('\'');
            sb.append(", renditionId='").append(renditionId).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }
}
