/*
 * Drives the page's JavaScript bridge from tests. openPage builds a MainActivity on a url and
 * waits for its ContentView. call hands a request to the xysReactNative interface recorded by the
 * shadow web view, and reply reads the answer back from the last url the app loaded into that web
 * view. Every call gets a fresh callback id, so a reply can be matched to its call.
 */
package com.calledor.yanxuan;

import android.content.Intent;
import android.webkit.WebView;

import com.calledor.yanxuan.page.ContentView;
import com.calledor.yanxuan.ui.CrossWebView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: calls the JS bridge as jsBridge.js does and reads the reply the web view is given. */
public final class Bridge {
    /**
     * Group 1 is the callback id and group 2 the JSON reply; the pattern is anchored at the end of
     * the loaded url.
     */
    private static final Pattern REPLY = Pattern.compile("__invokeCallback'\\]\\(\"([^\"]*)\",(.*),([01])\\);$");
    /**
     * Counts calls across all tests in the JVM, giving ids cb1, cb2 and so on.
     */
    private static int ms_id = 0;

    /** A single page (MainActivity with a url) after init, with the backend stand-in running. */
    public static ActivityController<MainActivity> openPage(String url) throws Exception {
        Backend.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("url", url)).setup();
        Backend.idleUntil("the page", () -> page(controller.get()) != null);
        return controller;
    }

    public static ContentView page(MainActivity activity) {
        Object view = ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return view instanceof ContentView ? (ContentView) view : null;
    }

    /** The system web view inside the X5 view: Robolectric's shadow records its urls and interfaces. */
    public static WebView webView(CrossWebView view) {
        return (WebView) view.getView();
    }

    /** Sends url + argv through xysReactNative.invoke, idles, and returns the reply, or null. */
    public static JSONObject call(CrossWebView view, String url, String argv) throws Exception {
        Object js = shadowOf(webView(view)).getJavascriptInterface("xysReactNative");
        Method invoke = js.getClass().getMethod("invoke", String.class);
        invoke.setAccessible(true);
        String id = "cb" + (++ms_id);
        // argv is inserted as raw text, so it must already be valid JSON.
        invoke.invoke(js, "#CROSS_API_V587#{\"url\":\"" + url + "\",\"argv\":" + argv + ",\"callback\":\"" + id + "\"}");
        Backend.idle();
        // A reply that comes later than this idle, such as one waiting on an activity result or
        // the network, gives null here; such replies are read by id afterwards.
        return reply(view, id);
    }

    /** The last reply the web view was given for callback id, or null. */
    public static JSONObject reply(CrossWebView view, String id) throws Exception {
        Matcher m = REPLY.matcher(String.valueOf(shadowOf(webView(view)).getLastLoadedUrl()));
        // Only the last loaded url is checked, so a reply to a later call hides this one and null
        // comes back.
        return m.find() && m.group(1).equals(id) ? new JSONObject(m.group(2)) : null;
    }

    /** The id of the last call made. */
    public static String lastId() {
        return "cb" + ms_id;
    }
}
