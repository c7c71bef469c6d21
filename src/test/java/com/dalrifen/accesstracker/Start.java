/*
 * Drives the Phone plugin end to end through Cordova's prompt bridge, printing the synchronous
 * exec reply and then whatever the page would poll afterwards.
 */
package com.dalrifen.accesstracker;

import android.os.Looper;
import android.provider.CallLog;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import calllog.CallLogProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The app's start: builds MainActivity, then does the web page's part as cordova.js does, through
 * the WebView's WebChromeClient.onJsPrompt, for the action and args given as -Daction and -Dargs.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private static final String ORIGIN = "file:///android_asset/www/index.html";

    @Test
    public void run() {
        // Registered so that call log queries made by the plugin resolve under CallLog.AUTHORITY.
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(100);
        WebChromeClient chromeClient = Shadows.shadowOf(webView).getWebChromeClient();

        // The gap_init reply is the bridge secret, and the later gap and gap_poll prompts must
        // both carry it.
        String secret = prompt(chromeClient, webView, "", "gap_init:0");
        String action = System.getProperty("action", "getTimestamp");
        String args = System.getProperty("args", "[]");
        // The gap payload is [secret, service, action, callbackId], and args travels as the prompt
        // message, so it must be a JSON array such as the default [].
        System.out.println(prompt(chromeClient, webView, args, "gap:[" + secret + ",\"Phone\",\"" + action + "\",\"Phone1\"]"));
        // Runs the work the plugin posted to the main looper, so results sent after exec returns
        // are queued before the poll.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        System.out.println(prompt(chromeClient, webView, "", "gap_poll:" + secret));
    }

    private static String prompt(WebChromeClient chromeClient, WebView webView, String message, String defaultValue) {
        JsPromptResult result = new JsPromptResult(completed -> { });
        chromeClient.onJsPrompt(webView, ORIGIN, message, defaultValue, result);
        return result.getStringResult();
    }
}
