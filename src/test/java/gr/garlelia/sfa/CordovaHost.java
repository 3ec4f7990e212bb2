package gr.garlelia.sfa;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import org.apache.cordova.ExposedJsApi;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity and calls plugins through Cordova's JS bridge, as the page's cordova.js does. */
public class CordovaHost {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private final ExposedJsApi bridge;
    private final int secret;
    private int callbacks;
    private final StringBuilder messages = new StringBuilder();

    public CordovaHost(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        WebView view = activity.findViewById(100);
        JsPromptResult init = new JsPromptResult(result -> { });
        shadowOf(view).getWebChromeClient().onJsPrompt(view, "file:///android_asset/www/index.html", "", "gap_init:0", init);
        secret = Integer.parseInt(init.getStringResult());
        bridge = (ExposedJsApi) shadowOf(view).getJavascriptInterface("_cordovaNative");
    }

    public CordovaHost() {
        this(null);
    }

    /** Calls the action and returns its callback id without waiting for the result. */
    public String send(String service, String action, Object... args) throws Exception {
        String callbackId = service + (++callbacks);
        String popped = bridge.exec(secret, service, action, callbackId, new JSONArray(args).toString());
        if (popped != null) {
            messages.append(popped);
        }
        return callbackId;
    }

    /** Calls the action and returns the messages that Cordova queued for the page up to its result. */
    public String call(String service, String action, Object... args) throws Exception {
        return await(send(service, action, args));
    }

    /** Runs the main looper (async tasks and broadcasts post there) and returns what Cordova queued since. */
    public String poll() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        String popped = bridge.retrieveJsMessages(secret, false);
        if (popped != null) {
            messages.append(popped);
        }
        String result = messages.toString();
        messages.setLength(0);
        return result;
    }

    /** Polls until a message for the callback arrives, and returns all messages up to it. */
    public String await(String callbackId) throws Exception {
        StringBuilder seen = new StringBuilder();
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            seen.append(poll());
            if (seen.indexOf(" " + callbackId + " ") >= 0) {
                return seen.toString();
            }
        }
        throw new AssertionError("no result for " + callbackId + ": " + seen);
    }

    public void destroy() {
        controller.pause().stop().destroy();
    }
}
