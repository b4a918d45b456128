/*
 * Shared Robolectric harness for the app tests. host() resets static shadow state, and each test
 * builds MainActivity with start(), which exposes its Capacitor bridge. post() sends a plugin
 * message the way the page does, then waits for the bridge thread and drains the main looper. The
 * Scripts shadow records every evaluated script, and replies() parses the fromNative ones by
 * callback id. call() and data() build on these for calls that reply at once. The remaining
 * helpers read notifications, alarms, stored reminders and pending actions.
 */
package com.eltenor.notes;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

/** The Robolectric host that Capacitor's bridge needs, and the web layer's way of calling plugins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestBase.Workers.class, TestBase.Scripts.class})
public abstract class TestBase {
    // Prefix of each reply script. replies() strips it and the closing parenthesis to get the
    // JSON.
    static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    static final long MIN = 60_000;
    // Static so the WebView shadow can append to it. host() clears it before each test.
    static final List<String> scripts = new ArrayList<>();
    /** Every MediaPlayer made, oldest first; a source reads "at N", N its offset in its file. */
    static final List<ShadowMediaPlayer> players = new ArrayList<>();
    Application app;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    Bridge bridge;
    // Callback id counter, starting at 0 for each test instance, so the first id is "1".
    int nextId;

    /** ServiceWorkerController.getInstance() asks for a WebView provider that Robolectric lacks. */
    @Implements(ServiceWorkerController.class)
    public static class Workers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // A stub whose settings getter returns null and whose client setter does nothing.
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** Keeps every script the bridge evaluates (replies and events), not just the last. */
    @Implements(WebView.class)
    public static class Scripts extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Locked because replies() iterates the same list under the same lock.
            synchronized (scripts) { scripts.add(script); }
            // Calling super keeps the shadow's last-script and callback records that the
            // back-press test reads.
            super.evaluateJavascript(script, callback);
        }
    }

    @Before
    public void host() {
        // Gives the shadow a current WebView package, so anything asking for it gets a name and
        // version.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Exact alarms are allowed by default; tests that need otherwise change this.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Every media source lasts one second unless a test replaces the provider.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        scripts.clear();
        players.clear();
        // Records each player's shadow as it is created, so tests can inspect players by index.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Sources opened from a file descriptor are named by offset: "at 0" for stored files, the
        // resource offset for raw sounds.
        DataSource.setFileDescriptorTransform((fd, offset) -> "at " + offset);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void end() {
        // The sound player's state can outlive a test, so it is stopped and the looper drained
        // before the activity is destroyed.
        ReminderSoundPlayer.stop();
        idle();
        if (controller != null) controller.pause().stop().destroy();
        idle();
    }

    Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    MainActivity start(Intent intent) {
        // setup() drives the activity through create, start and resume, so the bridge exists when
        // it is read.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        bridge = activity.getBridge();
        return activity;
    }

    MainActivity start() {
        return start(launcher());
    }

    /** The next activity started, by any context. */
    Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Posts a message as the web layer does, waits for the plugin thread, returns the callback id. */
    String post(String plugin, String method, JSObject options) throws Exception {
        MessageHandler handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        // Pre-increment gives ids 1, 2, 3 within a test.
        String id = String.valueOf(++nextId);
        handler.postMessage(o("type", "message", "callbackId", id, "pluginId", plugin, "methodName", method,
            "options", options == null ? new JSObject() : options).toString());
        CountDownLatch done = new CountDownLatch(1);
        // Queued on the bridge's thread behind the message, this runs after the plugin method
        // returns. The latch waits up to 10 seconds.
        bridge.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Drains the main looper so replies made there reach the recorded scripts before the id is
        // returned.
        idle();
        return id;
    }

    /** Every fromNative message sent so far for that callback id, oldest first. */
    List<JSObject> replies(String id) throws Exception {
        List<JSObject> out = new ArrayList<>();
        synchronized (scripts) {
            for (String js : scripts) {
                if (!js.startsWith(FROM_NATIVE)) continue;
                // For a script of the form prefix + {...} + ")", the substring keeps exactly the
                // JSON object.
                JSObject r = new JSObject(js.substring(FROM_NATIVE.length(), js.length() - 1));
                if (id.equals(r.getString("callbackId"))) out.add(r);
            }
        }
        return out;
    }

    /** The one reply to a call: {success, data} or {success: false, error}. */
    JSObject call(String plugin, String method, JSObject options) throws Exception {
        List<JSObject> r = replies(post(plugin, method, options));
        // A call that stays pending or replies more than once fails here, so calls resolved later
        // use post() and replies().
        assertTrue(method + " replied " + r, r.size() == 1);
        return r.get(0);
    }

    /** The data of a call that must succeed. */
    JSObject data(String plugin, String method, JSObject options) throws Exception {
        JSObject r = call(plugin, method, options);
        assertTrue(method + ": " + r, r.getBool("success"));
        // A successful call without data yields an empty object.
        return r.has("data") ? r.getJSObject("data") : new JSObject();
    }

    String listen(String event) throws Exception {
        // The listener's callback id stays open, and later events arrive under this returned id.
        return post("CustomSound", "addListener", o("eventName", event));
    }

    NotificationManager nm() {
        return app.getSystemService(NotificationManager.class);
    }

    Notification shown(int id) {
        return shadowOf(nm()).getNotification(id);
    }

    List<ScheduledAlarm> alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    ScheduledAlarm alarm(int id) {
        // Alarms are found by the request code of their PendingIntent, which the tests treat as
        // the reminder id.
        for (ScheduledAlarm a : alarms()) if (shadowOf(a.operation).getRequestCode() == id) return a;
        return null;
    }

    Set<Integer> alarmIds() {
        Set<Integer> ids = new TreeSet<>();
        for (ScheduledAlarm a : alarms()) ids.add(shadowOf(a.operation).getRequestCode());
        return ids;
    }

    JSONArray stored() throws Exception {
        // Reads the raw stored list, or an empty array if nothing was stored.
        return new JSONArray(app.getSharedPreferences("nn_native_reminders_prefs", 0).getString("scheduled_reminders_v4", "[]"));
    }

    static JSObject reminder(int id, String repeat, long at) {
        // Every test reminder fires at 07:30 and has taskId "t" followed by its id.
        return o("id", id, "taskId", "t" + id, "title", "Task " + id, "repeat", repeat, "hour", 7, "minute", 30, "triggerAtMs", at);
    }

    static JSArray list(JSObject... items) {
        JSArray a = new JSArray();
        for (JSObject i : items) a.put(i);
        return a;
    }

    /** Fires a reminder the way its alarm does: a broadcast of the intent the scheduler builds. */
    Notification fire(JSONObject reminder) throws Exception {
        app.sendBroadcast(ReminderScheduler.buildFireIntent(app, reminder));
        idle();
        // Returns null if the receiver posted no notification for that id.
        return shown(reminder.getInt("id"));
    }

    long rawAt(int id) throws Exception {
        try (AssetFileDescriptor fd = app.getResources().openRawResourceFd(id)) {
            return fd.getStartOffset();
        }
    }

    JSONArray pending() throws Exception {
        return data("CustomSound", "consumePendingAction", null).getJSONArray("actions");
    }

    static JSObject o(Object... kv) {
        JSObject j = new JSObject();
        // Reads the arguments as key, value pairs: o("a", 1, "b", 2) gives {"a":1,"b":2}. An odd
        // count throws on the missing value.
        for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1]);
        return j;
    }
}
