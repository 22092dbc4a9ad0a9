/*
 * Drives a whole first launch: SplashActivity is built from a launcher intent, the consent
 * dialog's agree button is clicked, and the test idles until init has finished and the guide
 * Banner fills the content view. It then skips the guide from its last page and builds
 * MainActivity from the intent the splash started, checking the tabs named by the backend's
 * home-page reply.
 */
package com.calledor.yanxuan;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;

import com.calledor.yanxuan.page.HomePage;
import com.calledor.yanxuan.ui.Banner;
import com.calledor.yanxuan.util.Constant;
import com.calledor.yanxuan.util.Initer;
import com.calledor.yanxuan.util.Store;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    @Test
    public void agreeLeadsThroughTheGuideToTheBackendsTabs() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        // The agree button sits in the dialog's window, not in the activity's view tree.
        consent.getWindow().findViewById(R.id.tv_agree).performClick();

        assertEquals("1", Store.get(splash, Constant.APP_PRIVICY_STATE));
        ViewGroup content = splash.findViewById(android.R.id.content);
        // Init runs asynchronously, so the test idles until the guide appears instead of asserting
        // at once.
        Backend.idleUntil("the guide", () -> content.getChildAt(0) instanceof Banner);
        assertEquals(Constant.INIT_STATE_YES, Initer.getInitState());
        // The stored reply holds the backend's third tab title, so the reply was cached as well as
        // parsed.
        assertTrue(Store.get(splash, Constant.STORE_HOME_PAGE_SETTING_CACHE).contains("个人中心"));

        ((Banner) content.getChildAt(0)).setCurrentItem(2, false);
        Backend.findText(content, "跳过").performClick();
        // The started intent is only recorded, so MainActivity has to be built from it by hand
        // below.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ViewGroup home = main.findViewById(android.R.id.content);
        assertTrue(home.getChildAt(0) instanceof HomePage);
        for (String title : new String[]{"首页", "分类", "个人中心"}) {
            assertNotNull(title, Backend.findText(home, title));
        }
    }
}
