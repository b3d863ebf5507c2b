/*
 * Parses transcoding JSON through Utils.parseTIFromJson and checks how definitions are listed,
 * chosen and labelled. A definition still transcoding is left out, and the rest are listed from
 * lowest to highest. A request for a missing definition falls back to the lowest, and unknown
 * labels map to null. Empty entries or renditions give a null URL.
 */
package cn.syrerix.android.sdk.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import cn.syrerix.android.sdk.util.Utils;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The definition rules the players rest on: order, FINISHED only, fallback and labels. */
@RunWith(RobolectricTestRunner.class)
public class TransCodingInformationTest {

    /**
     * Builds one rendition whose URL sits under the given key, so the test can vary name, status
     * and key separately.
     */
    private static String rendition(String name, String status, String urlKey) {
        return "{\"id\":\"r-" + name + "\",\"name\":\"" + name + "\",\"status\":\"" + status
                + "\",\"urls\":{\"" + urlKey + "\":{\"url\":\"http://h/" + name + ".m3u8\"}}}";
    }

    @Test
    public void definitionsAreOrderedLowestFirstAndFallBackToTheLowest() {
        Context context = RuntimeEnvironment.getApplication();
        TransCodingInformation info = Utils.parseTIFromJson("{\"title\":\"T\",\"entries\":[{\"id\":\"e\",\"renditions\":["
                + rendition("ANDROID_HD", "FINISHED", "m3u8") + ","
                + rendition("ANDROID_STANDARD", "TRANSCODING", "m3u8") + ","
                + rendition("ANDROID_SMOOTH", "FINISHED", "m3u8e") + "]}]}");

        assertEquals(Arrays.asList("Smooth", "HD"), info.getDefinitionList(context));
        // With no definition given, the HD URL is returned and becomes the current definition.
        assertEquals("http://h/ANDROID_HD.m3u8", info.getUrl());
        assertEquals("ANDROID_HD", info.getCurrentDefinition());
        // Standard is still transcoding, so asking for it falls back to Smooth and switches the
        // current definition.
        assertEquals("http://h/ANDROID_SMOOTH.m3u8", info.getUrl("ANDROID_STANDARD"));
        assertEquals("ANDROID_SMOOTH", info.getCurrentDefinition());
        // The rendition id is found from a URL path ending.
        assertEquals("r-ANDROID_HD", info.getRenditionIdFromUrl("/ANDROID_HD.m3u8"));
        assertEquals("ANDROID_SMOOTH", info.getDefinitionEN(context, "Smooth"));
        // A label with no matching definition gives null.
        assertNull(info.getDefinitionEN(context, "Standard?"));
    }

    @Test
    public void noEntriesOrNoRenditionsGiveNoUrl() {
        // Missing entries and empty renditions both give a null URL.
        assertNull(Utils.parseTIFromJson("{\"title\":\"T\",\"entries\":[]}").getUrl());
        assertNull(Utils.parseTIFromJson("{\"title\":\"T\",\"entries\":[{\"id\":\"e\",\"renditions\":[]}]}").getUrl());
    }
}
