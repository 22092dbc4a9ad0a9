/*
 * Walks a first launch through Robolectric with native graphics. The splash's consent dialog is
 * accepted, the guide is skipped if it appears, and MainActivity is built from the intent the
 * splash starts. The rendered home screen is then saved as target/home.png. Each step is printed,
 * so the output reads as the screens and taps a user would meet.
 */
package com.calledor.yanxuan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calledor.yanxuan.server.HomePageInfo;
import com.calledor.yanxuan.ui.Banner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app as a new user would, from the launcher intent to the home screen, against
 * the backend stand-in. Run by name: mvn test -Dtest=AppStart (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Backend.start();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("screen: SplashActivity, consent dialog: " + ((TextView) consent.getWindow().findViewById(R.id.tv_1)).getText());
        System.out.println("tap: " + ((TextView) consent.getWindow().findViewById(R.id.tv_agree)).getText());
        // After agree is tapped, the next screen is either the guide, shown as a Banner in the
        // splash's own content, or a started activity.
        consent.getWindow().findViewById(R.id.tv_agree).performClick();

        ViewGroup content = splash.findViewById(android.R.id.content);
        Backend.idleUntil("the next screen", () -> content.getChildAt(0) instanceof Banner || shadowOf(splash).peekNextStartedActivity() != null);
        if (content.getChildAt(0) instanceof Banner) {
            // Index 2, set without animation, is the page the printed step calls the last. The
            // button is then found by its text and clicked, after which the splash has started the
            // next activity.
            System.out.println("screen: SplashActivity, guide; swipe to its last page, tap: 跳过");
            ((Banner) content.getChildAt(0)).setCurrentItem(2, false);
            Backend.findText(content, "跳过").performClick();
        }
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        System.out.println("screen: MainActivity " + next.getStringExtra("url"));
        for (HomePageInfo.SingleMenuSetting tab : HomePageInfo.getSetting().m_menuSetting) {
            System.out.println("tab: " + tab.m_title + " " + tab.m_url);
        }

        // Twenty steps of 100 ms give the page 2 s of looper time, with 50 ms real sleeps so
        // background loads can finish before it is drawn.
        for (int i = 0; i < 20; i++) {
            shadowOf(main.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(50);
        }
        View home = content(main);
        // Native graphics mode makes draw produce real pixels. The bitmap takes the content view's
        // laid-out size, so the view must have been laid out by now.
        Bitmap bitmap = Bitmap.createBitmap(home.getWidth(), home.getHeight(), Bitmap.Config.ARGB_8888);
        home.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved: target/home.png");
    }

    private static View content(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }
}
