/*
 * Holds a player configuration as plain fields, with nested types for the skin, a Google ad block,
 * the player's own ads and a logo overlay. Apart from the default "false" on auto_play, loop and
 * muted, no code in this class assigns any field, so values must come from outside it. Only three
 * flags and the own-ads array are readable through methods; isAutoPlay, isMuted and isLoop turn
 * string flags into booleans. Every other field, including the nested objects, appears only in the
 * toString output.
 */
package cn.syrerix.android.sdk.impl;

import java.util.Arrays;

/**
 * 播放器属性配置
 */
public class PlayerProperty {

    /**
     * Private and without getters, so its values are visible only through its toString, which the
     * outer toString includes.
     */
    private static class Skin {
        /**
         * 皮肤定义
         */
        private String definition;

        /**
         * 预览图地址
         */
        private String preview;

        /**
         * 发布者ID
         */
        private String publisher_id;

        /**
         * 皮肤名称
         */
        private String name;

        /**
         * 皮肤ID
         */
        private String id;

        /**
         * Each string is wrapped in single quotes, so an unset field prints as 'null'.
         */
        @Override
        public String toString() {
            return "Skin{" +
                    "definition='" + definition + '\'' +
                    ", preview='" + preview + '\'' +
                    ", publisher_id='" + publisher_id + '\'' +
                    ", name='" + name + '\'' +
                    ", id='" + id + '\'' +
                    '}';
        }
    }

    /**
     * Private with no getters, and the outer class exposes no getter for google_ad, so it is read
     * only through toString.
     */
    private static class GoogleAD {

        /**
         * 频道
         */
        private String[] channels;

        private String public_id;

        /**
         * 发布者ID
         */
        private String publisher_id;


        private String position;


        /**
         * As a primitive it is false unless assigned.
         */
        private boolean enabled;

        /**
         * AD类型
         */
        private String ad_type;

        /**
         * 广告ID
         */
        private String id;


        /**
         * Arrays.toString prints the channel values, or "null" for a null array, instead of the
         * array's identity hash.
         */
        @Override
        public String toString() {
            return "GoogleAD{" +
                    "channels=" + Arrays.toString(channels) +
                    ", public_id='" + public_id + '\'' +
                    ", publisher_id='" + publisher_id + '\'' +
                    ", position='" + position + '\'' +
                    ", enabled=" + enabled +
                    ", ad_type='" + ad_type + '\'' +
                    ", id='" + id + '\'' +
                    '}';
        }
    }

    /**
     * Public because getOwnADs hands its instances to callers. The getters below expose preview,
     * duration, position, type, begin and end time, size, link and entry id. asset_id, name,
     * publisher_id, id and remote_url appear only in toString.
     */
    public static class OwnAD {
        /**
         * 自有广告资源ID
         */
        private String asset_id;

        /**
         * 名称
         */
        private String name;

        /**
         * 发布者ID
         */
        private String publisher_id;

        /**
         * 高度
         */
        private int height;

        /**
         * 宽度
         */
        private int width;


        private String entry_id;


        private String end_time;


        private String begin_time;


        /**
         * An int, so it reads as 0 when never assigned.
         */
        private int duration;


        private String position;


        private String preview;


        private String type;


        private String id;


        private String link;


        /**
         * Has no getter; it appears only in toString.
         */
        private String remote_url;

        /**
         * All getters return the field as stored, with no parsing, so a null field comes back as
         * null.
         */
        public String getPreview() {
            return preview;
        }

        public int getDuration() {
            return duration;
        }

        public String getPosition() {
            return position;
        }

        public String getType() {
            return type;
        }

        /**
         * Returns the raw end_time string unchanged; this class does not parse or check its
         * format.
         */
        public String getEndTime() {
            return end_time;
        }

        public String getBeginTime() {
            return begin_time;
        }

        /**
         * Width and height are ints here, unlike Logo.Data, which keeps them as strings.
         */
        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public String getLink() {
            return link;
        }

        /**
         * The getter uses camelCase while the field keeps its snake_case name.
         */
        public String getEntryId() {
            return entry_id;
        }

        @Override
        public String toString() {
            return "OwnAD{" +
                    "asset_id='" + asset_id + '\'' +
                    ", name='" + name + '\'' +
                    ", publisher_id='" + publisher_id + '\'' +
                    ", height=" + height +
                    ", width=" + width +
                    ", entry_id='" + entry_id + '\'' +
                    ", end_time='" + end_time + '\'' +
                    ", begin_time='" + begin_time + '\'' +
                    ", duration=" + duration +
                    ", position='" + position + '\'' +
                    ", preview='" + preview + '\'' +
                    ", type='" + type + '\'' +
                    ", id='" + id + '\'' +
                    ", link='" + link + '\'' +
                    ", remote_url='" + remote_url + '\'' +
                    '}';
        }
    }

    /**
     * Public, but PlayerProperty has no getter for logo_overlay, so its values show up only in
     * toString.
     */
    public static class Logo {

        /**
         * Keeps width and height as strings, so callers must parse them before any arithmetic.
         */
        private static class Data {

            private String width;

            private String height;

            /**
             * Called from Logo.toString through string concatenation; a null data field prints as
             * null instead.
             */
            @Override
            public String toString() {
                return "Data{" +
                        "width='" + width + '\'' +
                        ", height='" + height + '\'' +
                        '}';
            }
        }

        private String asset_id;

        private String hint;

        private String url;

        private Data data;

        private String created_time;

        private String modified_time;

        /**
         * padding, version and the two offsets are ints, so each is 0 unless assigned.
         */
        private int padding;

        private int version;

        private String link;

        private int offset_x;

        private int offset_y;

        private String position;

        private String publisher_id;

        private String id;

        private String remote_url;

        /**
         * Concatenating data calls Data.toString, or prints null when data is unset, so one call
         * shows the whole logo tree.
         */
        @Override
        public String toString() {
            return "Logo{" +
                    "asset_id='" + asset_id + '\'' +
                    ", hint='" + hint + '\'' +
                    ", url='" + url + '\'' +
                    ", data=" + data +
                    ", created_time='" + created_time + '\'' +
                    ", modified_time='" + modified_time + '\'' +
                    ", padding=" + padding +
                    ", version=" + version +
                    ", link='" + link + '\'' +
                    ", offset_x=" + offset_x +
                    ", offset_y=" + offset_y +
                    ", position='" + position + '\'' +
                    ", publisher_id='" + publisher_id + '\'' +
                    ", id='" + id + '\'' +
                    ", remote_url='" + remote_url + '\'' +
                    '}';
        }
    }


    /**
     * 显示公司信息
     */
    private String show_company_info;

    /**
     * 显示Logo
     */
    private Logo logo_overlay;

    /**
     * 凭证API地址
     */
    private String auth_api_url;

    /**
     * 是否自动播放
     */
    private String auto_play = "false";

    /**
     * 播放器类型
     */
    private int type;

    /**
     * Stored as a string like most flags here, and no method converts it to a boolean.
     */
    private String show_ad_tip;

    /**
     * 允许的域名
     */
    private String allowed_domains;

    /**
     * 显示码流选择
     */
    private String show_rendition_selection;

    /**
     * 播放器皮肤
     */
    private Skin skin;

    /**
     * 播放按钮的叠加
     */
    private String play_button_overlay;

    /**
     * 使能记忆
     */
    private String enable_memorized;

    /**
     * 显示Email
     */
    private String show_email_share;

    /**
     * 播放器高度
     */
    private String height;

    /**
     * 显示控制灯光
     */
    private String show_light_button;

    /**
     * 公司名称
     */
    private String company_name;

    /**
     * 显示菜单栏
     */
    private String show_menu_bar;

    /**
     * 描述
     */
    private String description;

    /**
     * 播放器名称
     */
    private String name;

    /**
     * 播放器是否循环播放
     */
    private String loop = "false";

    /**
     * 预加载时间
     */
    private String preload_time;

    /**
     * 显示分享站点
     */
    private String show_share_sites;

    /**
     * 高级设置
     */
    private String show_advanced_settings;

    /**
     *
     * 显示全屏
     */
    private String show_full_screen;

    /**
     *
     * 显示播放器信息
     *
     */
    private String show_player_info;

    /**
     *
     * 播放器适配模式
     *
     */
    private String scale_mode;

    /**
     *
     * 是否启用字幕
     *
     */
    private String enable_subtitle;

    /**
     *
     * 播放器URL
     */
    private String swf_url;

    /**
     *
     * 是否显示外部定义的名称
     *
     */
    private boolean show_external_name;

    /**
     * 是否为静音，初始播放的时候是否为静音
     *
     */
    private String muted = "false";

    /**
     * 控制条自动隐藏
     */
    private String control_bar_auto_hide;

    /**
     * 播放器宽度
     */
    private String width;

    /**
     * 显示标题
     */
    private String show_title;

    /**
     * 凭证API KEY
     */
    private String auth_key;

    /**
     * Google 广告
     */
    private GoogleAD google_ad;

    /**
     * 显示媒体网络信息
     */
    private String show_network_tip;

    /**
     * 允许的IP
     */
    private String allowed_ips;

    /**
     * 控制条模式
     */
    private String control_bar_mode;

    /**
     * 控制条自动隐藏超时
     */
    private String control_bar_auto_hide_timeout;

    /**
     * GA追踪ID
     */
    private String ga_tracker_id;

    /**
     * 使能下载
     */
    private String download_enabled;

    /**
     * 禁止拖放
     */
    private String forbid_drag;

    /**
     * 公司链接
     */
    private String company_link;

    /**
     * 展现推荐
     */
    private String show_recommendation;

    /**
     * 自有广告
     */
    private OwnAD[] own_ads;

    /**
     * Boolean.valueOf(String) gives true only for "true" in any letter case, so "TRUE" gives true
     * while "1", "yes" or null give false. With the field's default it returns false.
     */
    public boolean isAutoPlay() {
        return Boolean.valueOf(auto_play);
    }

    /**
     * Uses the same parsing as isAutoPlay and also defaults to false.
     */
    public boolean isMuted() {
        return Boolean.valueOf(muted);
    }

    /**
     * Uses the same parsing; "True" enables looping, and any other value or null disables it.
     */
    public boolean isLoop() {
        return Boolean.valueOf(loop);
    }

    /**
     * Returns the array reference itself, which may be null. Changes a caller makes to its
     * elements are seen by this object.
     */
    public OwnAD[] getOwnADs() {
        return own_ads;
    }

    /**
     * Nested objects print through their own toString and own_ads through Arrays.toString, so a
     * null array prints as "null" and each element prints its full field list.
     */
    @Override
    public String toString() {
        return "PlayerProperty{" +
                "show_company_info='" + show_company_info + '\'' +
                ", logo_overlay=" + logo_overlay +
                ", auth_api_url='" + auth_api_url + '\'' +
                ", auto_play='" + auto_play + '\'' +
                ", type=" + type +
                ", show_ad_tip='" + show_ad_tip + '\'' +
                ", allowed_domains='" + allowed_domains + '\'' +
                ", show_rendition_selection='" + show_rendition_selection + '\'' +
                ", skin=" + skin +
                ", play_button_overlay='" + play_button_overlay + '\'' +
                ", enable_memorized='" + enable_memorized + '\'' +
                ", show_email_share='" + show_email_share + '\'' +
                ", height='" + height + '\'' +
                ", show_light_button='" + show_light_button + '\'' +
                ", company_name='" + company_name + '\'' +
                ", show_menu_bar='" + show_menu_bar + '\'' +
                ", description='" + description + '\'' +
                ", name='" + name + '\'' +
                ", loop='" + loop + '\'' +
                ", preload_time='" + preload_time + '\'' +
                ", show_share_sites='" + show_share_sites + '\'' +
                ", show_advanced_settings='" + show_advanced_settings + '\'' +
                ", show_full_screen='" + show_full_screen + '\'' +
                ", show_player_info='" + show_player_info + '\'' +
                ", scale_mode='" + scale_mode + '\'' +
                ", enable_subtitle='" + enable_subtitle + '\'' +
                ", swf_url='" + swf_url + '\'' +
                ", show_external_name=" + show_external_name +
                ", muted='" + muted + '\'' +
                ", control_bar_auto_hide='" + control_bar_auto_hide + '\'' +
                ", width='" + width + '\'' +
                ", show_title='" + show_title + '\'' +
                ", auth_key='" + auth_key + '\'' +
                ", google_ad=" + google_ad +
                ", show_network_tip='" + show_network_tip + '\'' +
                ", allowed_ips='" + allowed_ips + '\'' +
                ", control_bar_mode='" + control_bar_mode + '\'' +
                ", control_bar_auto_hide_timeout='" + control_bar_auto_hide_timeout + '\'' +
                ", ga_tracker_id='" + ga_tracker_id + '\'' +
                ", download_enabled='" + download_enabled + '\'' +
                ", forbid_drag='" + forbid_drag + '\'' +
                ", company_link='" + company_link + '\'' +
                ", show_recommendation='" + show_recommendation + '\'' +
                ", own_ads=" + Arrays.toString(own_ads) +
                '}';
    }
}
