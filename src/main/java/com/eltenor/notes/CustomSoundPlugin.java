/*
 * Native side of the CustomSound plugin, covering reminder scheduling, stored alarm tones,
 * settings shortcuts and file export for the web layer. Scheduling and firing are delegated to
 * ReminderScheduler, and stopping sound to ReminderSoundPlayer. A static weak reference to the
 * loaded instance lets MainActivity and other native code with no plugin handle push
 * reminderAction and reminderFired events into JavaScript. When no listener is attached, actions
 * are appended to a JSON queue in SharedPreferences that consumePendingAction later drains, so
 * taps made before the web app listens are kept. Audio and export payloads arrive as base64,
 * optionally with a data-URL prefix.
 */
package com.eltenor.notes;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "CustomSound")
public class CustomSoundPlugin extends Plugin {

    /**
     * SharedPreferences key holding a JSON array of {taskId, action} objects; dispatchActionToJs
     * appends to it and consumePendingAction clears it.
     */
    private static final String KEY_PENDING_ACTIONS = "pending_actions_queue_v1";
    /**
     * Weak, so this static field does not keep the instance alive. get() returns null once the
     * instance is collected, and both dispatch methods handle that.
     */
    private static java.lang.ref.WeakReference<CustomSoundPlugin> activeInstance;

    @Override
    public void load() {
        super.load();
        // Set on every load, so the most recently loaded instance wins.
        activeInstance = new java.lang.ref.WeakReference<>(this);
    }

    /**
     * Null or empty ids or actions are dropped outright. Live delivery needs a retrievable
     * instance, a bridge and at least one reminderAction listener; failing any of these, the
     * action is appended to the persisted queue instead.
     */
    public static synchronized void dispatchActionToJs(Context context, String taskId, String action) {
        if (taskId == null || taskId.isEmpty() || action == null || action.isEmpty()) return;

        CustomSoundPlugin plugin = activeInstance != null ? activeInstance.get() : null;
        
        if (plugin != null && plugin.getBridge() != null && plugin.hasListeners("reminderAction")) {
            JSObject data = new JSObject();
            data.put("taskId", taskId);
            data.put("action", action);
            // retainUntilConsumed is true, so Capacitor holds the event if it cannot be delivered
            // at once.
            plugin.notifyListeners("reminderAction", data, true);
            return;
        }

        if (context != null) {
            Context appCtx = context.getApplicationContext();
            if (appCtx != null) {
                try {
                    // Uses the application context and the same preferences file that
                    // consumePendingAction reads. If the stored value does not parse, JSONArray
                    // throws and the empty catch drops this action, leaving the queue untouched.
                    SharedPreferences sp = appCtx.getSharedPreferences(ReminderScheduler.PREFS_NAME, Context.MODE_PRIVATE);
                    String queueRaw = sp.getString(KEY_PENDING_ACTIONS, "[]");
                    JSONArray queue = new JSONArray(queueRaw);
                    JSONObject item = new JSONObject();
                    item.put("taskId", taskId);
                    item.put("action", action);
                    queue.put(item);
                    sp.edit().putString(KEY_PENDING_ACTIONS, queue.toString()).apply();
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Unlike dispatchActionToJs, this method neither checks for listeners nor queues. With no
     * loaded instance the event is lost, and null fields are sent as empty strings.
     */
    public static void dispatchFiredToJs(String taskId, String title) {
        CustomSoundPlugin plugin = activeInstance != null ? activeInstance.get() : null;
        if (plugin == null) return;
        JSObject data = new JSObject();
        data.put("taskId", taskId != null ? taskId : "");
        data.put("title", title != null ? title : "");
        plugin.notifyListeners("reminderFired", data, true);
    }

    /**
     * Trims the name and falls back to custom_tone.mp3 for null or blank input. It then replaces
     * every character outside letters, digits, dot, underscore and hyphen, which also removes path
     * separators; for example "my tone/1.mp3" becomes "my_tone_1.mp3".
     */
    private String sanitizeFileName(String fileName) {
        String safe = (fileName == null || fileName.trim().isEmpty()) ? "custom_tone.mp3" : fileName.trim();
        return safe.replaceAll("[^a-zA-Z0-9._-]", "_");
    }

    @PluginMethod
    public void initReminders(PluginCall call) {
        try {
            // Only ensures the notification channel exists; any exception is turned into a
            // rejection carrying its message.
            ReminderScheduler.ensureNotificationChannel(getContext());
            JSObject out = new JSObject();
            out.put("ok", true);
            call.resolve(out);
        } catch (Exception ex) {
            call.reject("Failed to initialize reminders: " + ex.getMessage());
        }
    }

    @PluginMethod
    public void checkExactAlarmPermission(PluginCall call) {
        boolean granted = true;
        // The exact-alarm permission exists only from API 31, so earlier versions always report
        // granted true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
            granted = am != null && am.canScheduleExactAlarms();
        }
        JSObject out = new JSObject();
        out.put("granted", granted);
        out.put("needsPermission", !granted);
        call.resolve(out);
    }

    @PluginMethod
    public void openExactAlarmSettings(PluginCall call) {
        try {
            Context ctx = getContext();
            Intent intent;
            // From API 31 the dedicated exact-alarm screen for this package is opened; older
            // versions get the app details page.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                intent.setData(Uri.parse("package:" + ctx.getPackageName()));
            } else {
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + ctx.getPackageName()));
            }
            // NEW_TASK lets startActivity work even when the context is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
            JSObject out = new JSObject();
            out.put("ok", true);
            call.resolve(out);
        } catch (Exception ex) {
            // If the first intent cannot be started, for instance when no activity handles it, the
            // app details page is tried once more before the call is rejected.
            try {
                Context ctx = getContext();
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + ctx.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
                JSObject out = new JSObject();
                out.put("ok", true);
                call.resolve(out);
            } catch (Exception ex2) {
                call.reject("Failed to open exact alarm settings: " + ex2.getMessage());
            }
        }
    }

    @PluginMethod
    public void openNotificationSettings(PluginCall call) {
        // The default channel id applies only when none is passed. An explicitly empty string
        // selects the app-wide notification page instead.
        String channelId = call.getString("channelId", ReminderScheduler.CHANNEL_ID);
        try {
            Context ctx = getContext();
            Intent intent;
            // Channel and app notification screens exist from API 26; older versions fall back to
            // the app details page.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && channelId != null && !channelId.isEmpty()) {
                intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
            } else {
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + ctx.getPackageName()));
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
            call.resolve();
        } catch (Exception ex) {
            call.reject("Failed to open notification settings: " + ex.getMessage());
        }
    }

    @PluginMethod
    public void registerSoundChannel(PluginCall call) {
        String fileName = call.getString("fileName", "custom_tone.mp3");
        String base64Data = call.getString("base64Data");
        if (base64Data == null || base64Data.isEmpty()) {
            call.reject("Missing base64Data");
            return;
        }
        try {
            Context ctx = getContext();
            // Drops a data-URL header, which is everything up to the first comma, so
            // "data:audio/mpeg;base64,AAAA" decodes only "AAAA". Plain base64 has no comma and
            // passes unchanged.
            int comma = base64Data.indexOf(',');
            if (comma >= 0) {
                base64Data = base64Data.substring(comma + 1);
            }
            // Input that is not valid base64 makes decode throw IllegalArgumentException, which
            // ends in the rejection below.
            byte[] audioBytes = Base64.decode(base64Data, Base64.DEFAULT);
            File targetDir = new File(ctx.getFilesDir(), "custom_sounds");
            if (!targetDir.exists()) {
                targetDir.mkdirs();
            }
            // The file is stored under the sanitized name, and that name is what this method
            // returns. An existing file with the same name is overwritten.
            String safeFileName = sanitizeFileName(fileName);
            File outputFile = new File(targetDir, safeFileName);
            try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                fos.write(audioBytes);
                fos.flush();
            }
            JSObject out = new JSObject();
            out.put("fileName", safeFileName);
            call.resolve(out);
        } catch (Exception ex) {
            call.reject("Failed to store custom sound file: " + ex.getMessage());
        }
    }

    @PluginMethod
    public void deleteSoundChannel(PluginCall call) {
        // Running the same sanitizing step means a delete targets the file that
        // registerSoundChannel wrote for the same input. A missing name or a missing file still
        // resolves successfully.
        String fileName = call.getString("fileName");
        try {
            if (fileName != null && !fileName.trim().isEmpty()) {
                String safeFileName = sanitizeFileName(fileName);
                File targetDir = new File(getContext().getFilesDir(), "custom_sounds");
                File target = new File(targetDir, safeFileName);
                if (target.exists()) {
                    target.delete();
                }
            }
            call.resolve();
        } catch (Exception ex) {
            call.reject("Failed to delete custom sound file: " + ex.getMessage());
        }
    }

    @PluginMethod
    public void scheduleReminders(PluginCall call) {
        // May be null when reminders is absent. It is passed on as is and counted as zero in the
        // result.
        JSONArray list = call.getArray("reminders");
        try {
            Context ctx = getContext();
            ReminderScheduler.ensureNotificationChannel(ctx);
            ReminderScheduler.replaceAllReminders(ctx, list);
            JSObject out = new JSObject();
            // Reports the number of entries received, not how many alarms actually ended up
            // scheduled.
            out.put("scheduled", list != null ? list.length() : 0);
            call.resolve(out);
        } catch (Exception ex) {
            call.reject("Failed to schedule reminders: " + ex.getMessage());
        }
    }

    @PluginMethod
    public void scheduleTestReminder(PluginCall call) {
        String title = call.getString("title", "টেস্ট রিমাইন্ডার");
        String body = call.getString("body", "");
        String rawName = call.getString("rawName", "voice_bn_somoy");
        String customFileName = call.getString("customFileName", "");
        int delayMs = call.getInt("delayMs", 3000);
        // Delays under 500 ms are raised to 500.
        if (delayMs < 500) delayMs = 500;

        try {
            Context ctx = getContext().getApplicationContext();
            ReminderScheduler.ensureNotificationChannel(ctx);

            // Ids fall in the range 990000 to 998999; if currentTimeMillis % 9000 is 3345, the id
            // is 993345.
            int id = 990000 + (int) (System.currentTimeMillis() % 9000);
            JSONObject testReminder = new JSONObject();
            testReminder.put("id", id);
            // The __test__ task id lets MainActivity skip dispatching a tap on this notification
            // to JavaScript.
            testReminder.put("taskId", "__test__");
            testReminder.put("title", title);
            testReminder.put("body", body);
            testReminder.put("rawName", rawName != null ? rawName : "voice_bn_somoy");
            testReminder.put("customFileName", customFileName != null ? customFileName : "");
            testReminder.put("repeat", "none");

            // Short delays fire through a main-thread handler; longer ones are scheduled as an alarm
            if (delayMs <= 10000) {
                Intent fireIntent = ReminderScheduler.buildFireIntent(ctx, testReminder);
                // The posted broadcast lives only in this process's message queue, so it does not
                // survive the process ending before the delay elapses; the alarm branch is not
                // tied to the process this way.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    ctx.sendBroadcast(fireIntent);
                }, delayMs);
            } else {
                ReminderScheduler.scheduleAlarm(ctx, testReminder, System.currentTimeMillis() + delayMs);
            }

            JSObject out = new JSObject();
            out.put("notifId", id);
            call.resolve(out);
        } catch (Exception ex) {
            call.reject("Failed to schedule test reminder: " + ex.getMessage());
        }
    }

    @PluginMethod
    public void setPlayInVibrateMode(PluginCall call) {
        // A missing value defaults to true, and Boolean.TRUE.equals turns a null result into false
        // instead of throwing on unboxing.
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", Boolean.TRUE));
        try {
            Context ctx = getContext();
            ctx.getSharedPreferences(ReminderScheduler.PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(ReminderSoundPlayer.KEY_PLAY_IN_VIBRATE, enabled)
                .apply();
            JSObject out = new JSObject();
            out.put("enabled", enabled);
            call.resolve(out);
        } catch (Exception ex) {
            call.reject("Failed to save vibrate mode preference: " + ex.getMessage());
        }
    }

    @PluginMethod
    public void consumePendingAction(PluginCall call) {
        JSObject out = new JSObject();
        // Every queued object is copied into actions and non-object entries are skipped. The first
        // entry is also exposed as top-level taskId and action for callers that handle only one.
        JSONArray actionsArr = new JSArray();
        // The queue is read and cleared under the class lock that dispatchActionToJs holds while
        // it appends, so an action queued meanwhile is not wiped.
        synchronized (CustomSoundPlugin.class) {
            try {
                SharedPreferences sp = getContext().getSharedPreferences(ReminderScheduler.PREFS_NAME, Context.MODE_PRIVATE);
                String queueRaw = sp.getString(KEY_PENDING_ACTIONS, "[]");
                JSONArray queue = new JSONArray(queueRaw);
                for (int i = 0; i < queue.length(); i++) {
                    JSONObject item = queue.optJSONObject(i);
                    if (item != null) {
                        actionsArr.put(item);
                        if (i == 0) {
                            out.put("taskId", item.optString("taskId", ""));
                            out.put("action", item.optString("action", ""));
                        }
                    }
                }
                // The queue is removed only after a successful parse, and only if it held entries. If
                // parsing throws, the stored value stays and an empty actions array is returned.
                if (queue.length() > 0) {
                    sp.edit().remove(KEY_PENDING_ACTIONS).apply();
                }
            } catch (Exception ignored) {}
        }
        out.put("actions", actionsArr);
        call.resolve(out);
    }

    @PluginMethod
    public void stopActiveSound(PluginCall call) {
        // Delegates to ReminderSoundPlayer's static stop, the same call MainActivity makes for
        // nn_stop_sound intents.
        ReminderSoundPlayer.stop();
        call.resolve();
    }

    @PluginMethod
    public void saveAndShareFile(PluginCall call) {
        // Sanitized before use, so the same name serves the Downloads entry and the cache file and
        // cannot contain a path separator.
        String fileName = sanitizeFileName(call.getString("fileName", "niche-notes-export.json"));
        String mimeType = call.getString("mimeType", "application/octet-stream");
        String base64Data = call.getString("base64Data", "");
        String title = call.getString("title", "ফাইল শেয়ার / সেভ করুন");
        String mode = call.getString("mode", "share"); // "share", "download"

        if (base64Data == null || base64Data.isEmpty()) {
            call.reject("Missing base64Data");
            return;
        }

        try {
            Context ctx = getContext();
            int comma = base64Data.indexOf(',');
            if (comma >= 0) base64Data = base64Data.substring(comma + 1);
            byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);

            // Download mode writes through MediaStore only from API 29. On older versions, or when
            // insert returns null, control falls through to the share path.
            if ("download".equals(mode) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                android.content.ContentResolver resolver = ctx.getContentResolver();
                android.content.ContentValues values = new android.content.ContentValues();
                values.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, mimeType);
                values.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                // IS_PENDING 1 hides the entry from other apps while the bytes are written; the
                // update to 0 below publishes it.
                values.put(android.provider.MediaStore.MediaColumns.IS_PENDING, 1);

                Uri contentUri = resolver.insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (contentUri != null) {
                    try (java.io.OutputStream out = resolver.openOutputStream(contentUri)) {
                        if (out != null) {
                            out.write(bytes);
                            out.flush();
                        }
                    }
                    values.clear();
                    values.put(android.provider.MediaStore.MediaColumns.IS_PENDING, 0);
                    resolver.update(contentUri, values, null, null);

                    JSObject out = new JSObject();
                    out.put("ok", true);
                    out.put("savedToDownloads", true);
                    out.put("fileName", fileName);
                    call.resolve(out);
                    return;
                }
            }

            // Fallback or Share mode: write to cache and use FileProvider
            File cacheDir = new File(ctx.getCacheDir(), "exports");
            if (!cacheDir.exists()) cacheDir.mkdirs();
            File targetFile = new File(cacheDir, fileName);

            try (FileOutputStream fos = new FileOutputStream(targetFile)) {
                fos.write(bytes);
                fos.flush();
            }

            // The authority must match a FileProvider declared as packageName + ".fileprovider"
            // whose paths cover the cache exports directory; otherwise getUriForFile throws and
            // the call is rejected.
            Uri fileUri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", targetFile);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType(mimeType);
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            // Read permission is granted on both the inner intent and the chooser intent so the
            // chosen app can open the content URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Intent chooserIntent = Intent.createChooser(shareIntent, title);
            chooserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (getActivity() != null) {
                getActivity().startActivity(chooserIntent);
            } else {
                // Without an activity, NEW_TASK is needed to start the chooser from a plain
                // context.
                chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(chooserIntent);
            }

            JSObject out = new JSObject();
            out.put("ok", true);
            out.put("shared", true);
            out.put("fileName", fileName);
            // shared true only means the chooser was launched, not that the user picked a target.
            call.resolve(out);

        } catch (Exception ex) {
            call.reject("Failed to save or share file: " + ex.getMessage());
        }
    }
}
