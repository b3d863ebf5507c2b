/*
 * Launches WebViewActivity with a "link" extra and checks, through Robolectric's WebView shadow,
 * that the link was loaded.
 */
package cn.syrerix.android.sdk.impl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** WebViewActivity shows the link of an ad. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void showsTheLinkExtra() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("link", "http://ads.example/pre");
        Activity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // The WebView is expected to be the first child of the content root; the shadow records
        // the last URL it loaded.
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://ads.example/pre", shadowOf(web).getLastLoadedUrl());
    }
}
