package com.welbenex.rottweilervault.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.welbenex.rottweilervault.MainActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stands in for the device and for the page: starts MainActivity under Robolectric as Android
 * does, posts the page's messages through Capacitor's message handler as the page's bridge does,
 * and plays the user on the system's screens (the document picker, the unknown-sources settings).
 */
public final class Page {
    public final MainActivity activity;
    /** The system screens that the app opened, in order. */
    public final List<Intent> screens = new ArrayList<>();
    /** The document that the next picker answers with; null answers cancelled. */
    public File document;
    private final ShadowWebView webView;
    private final Object messageHandler;
    private int callbacks;

    public Page() throws Exception {
        AndroidKeyStore.install();
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.102";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // The installed app is signed as its update is, with the signer that android-build.sh made.
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        PackageManager packages = start.getPackageManager();
        shadowOf(packages).getInternalMutablePackageInfo(start.getPackageName()).signingInfo = packages
                .getPackageArchiveInfo(UpdateServer.APK.getPath(), PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
        activity = start;
        WebView view = activity.getBridge().getWebView();
        webView = shadowOf(view);
        messageHandler = webView.getJavascriptInterface("androidBridge");
    }

    /** Posts a call as the page's bridge does and waits for the reply that the page receives. */
    public JSONObject call(String plugin, String method, JSONObject options) throws Exception {
        JSONObject message = new JSONObject().put("callbackId", "page-" + ++callbacks)
                .put("pluginId", plugin).put("methodName", method).put("options", options);
        return post(message);
    }

    /** Calls as the page awaits a promise that must resolve, and gives the data it resolves with. */
    public JSONObject resolved(String plugin, String method, JSONObject options) throws Exception {
        JSONObject reply = call(plugin, method, options);
        if (!reply.getBoolean("success")) throw new AssertionError(reply.toString());
        return reply.optJSONObject("data");
    }

    /** Calls as the page awaits a promise that must reject, and gives the error's message. */
    public String rejected(String plugin, String method, JSONObject options) throws Exception {
        JSONObject reply = call(plugin, method, options);
        if (reply.getBoolean("success")) throw new AssertionError(reply.toString());
        return reply.getJSONObject("error").getString("message");
    }

    public JSONObject post(JSONObject message) throws Exception {
        String previous = webView.getLastEvaluatedJavascript();
        String marker = "\"callbackId\":" + JSONObject.quote(message.getString("callbackId"));
        Method postMessage = messageHandler.getClass().getMethod("postMessage", String.class);
        postMessage.invoke(messageHandler, message.toString());
        long deadline = System.currentTimeMillis() + 120_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            answerScreens();
            String script = webView.getLastEvaluatedJavascript();
            // Each evaluation is a new string: the same object is the reply to an earlier call.
            if (script != null && script != previous && script.contains(marker)) {
                return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
            }
            if (System.currentTimeMillis() > deadline) throw new AssertionError("No reply to " + message);
            Thread.sleep(5);
        }
    }

    /** Presses Back, lets the page answer 'rv-native-back', and tells whether the app left. */
    public boolean back(String answer) {
        activity.getOnBackPressedDispatcher().onBackPressed();
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
        return shadowOf(activity).isTaskMovedToBack();
    }

    private void answerScreens() {
        ShadowActivity shadow = shadowOf(activity);
        for (Intent intent; (intent = shadow.getNextStartedActivity()) != null; ) {
            screens.add(intent);
            // The user allows this app to install unknown apps.
            if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(intent.getAction())) {
                shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
            }
        }
        for (IntentForResult request; (request = shadow.getNextStartedActivityForResult()) != null; ) {
            if (document == null) {
                shadow.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
            } else {
                shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
            }
        }
    }
}
