package cn.syrerix.android.sdk.impl;

/**
 * Same fields as PlayerProperty.Skin, but public and without toString or accessors.
 */
public class PlayerSkin {

    /**
     * Account id
     */
    private String publisher_id;

    /**
     * Unique player skin id
     */
    private String id;

    /**
     * Skin name
     */
    private String name;

    /**
     * Definition
     */
    private String definition;

    private String preview;

}
