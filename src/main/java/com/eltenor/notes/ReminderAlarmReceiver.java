/*
 * Handles every broadcast the reminder system sends to itself. Boot or package replacement
 * restores all stored alarms through ReminderScheduler; stop silences ReminderSoundPlayer and may
 * cancel the notification; snooze silences, cancels and schedules a one-shot copy ten minutes
 * later. Fire posts the notification, whose buttons route back here or to MainActivity, then
 * starts the sound and chains the next daily, weekly or monthly occurrence. A reminder's
 * notification id doubles as PendingIntent request code, XORed with a different constant per
 * purpose so the open, stop, done, snooze and dismiss intents never replace each other.
 */
package com.eltenor.notes;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * BroadcastReceiver — builds the reminder notification and plays its sound.
 * - Stop / Snooze actions stop the sound; Snooze re-schedules the reminder in 10 minutes
 * - Re-schedules daily/weekly/monthly reminders after each fire
 * - Restores all alarms on BOOT_COMPLETED / MY_PACKAGE_REPLACED
 */
public class ReminderAlarmReceiver extends BroadcastReceiver {

    /**
     * Durations in milliseconds, starting with a zero delay: vibrate 260, pause 140, vibrate 260;
     * ReminderScheduler gives the channel the same values.
     */
    private static final long[] VIBRATION_PATTERN = new long[]{0, 260, 140, 260};

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) return;
        String action = intent.getAction();

        // AlarmManager alarms do not survive a reboot, so the stored list is rescheduled from
        // preferences instead of handling a reminder.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)
            || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            ReminderScheduler.restoreAllFromPrefs(context);
            return;
        }

        // ── Stop sound action ─────────────────────────────────────────────
        if (ReminderScheduler.ACTION_STOP.equals(action)) {
            ReminderSoundPlayer.stop();
            // The delete intent sends false, because the user already removed the notification and
            // only the sound must stop; the stop button sends true so the notification goes too.
            // An id of 0 means there is nothing to cancel.
            boolean dismissNotification = intent.getBooleanExtra("dismissNotification", false);
            int notifId = intent.getIntExtra("notifId", 0);
            if (dismissNotification && notifId != 0) {
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) nm.cancel(notifId);
            }
            return;
        }

        if (ReminderScheduler.ACTION_SNOOZE.equals(action)) {
            ReminderSoundPlayer.stop();
            int notifId = intent.getIntExtra("notifId", 0);
            String taskId = intent.getStringExtra("taskId");
            String title = intent.getStringExtra("title");
            String body = intent.getStringExtra("body");
            String rawName = intent.getStringExtra("rawName");
            String customFileName = intent.getStringExtra("customFileName");

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification is removed first, so only the snoozed copy will appear again.
            if (nm != null && notifId != 0) nm.cancel(notifId);

            try {
                // Adding 0x606 gives a request code different from the original alarm's, so the
                // snooze does not replace a pending repeat; for example 1001 becomes 2543, and
                // snoozing that copy gives 4085, never 1001 again. Without an id, the fallback falls
                // in 950000 to 958999.
                int snoozeId = notifId != 0 ? notifId + 0x606 : (int) (System.currentTimeMillis() % 9000) + 950000;
                JSONObject sr = new JSONObject();
                sr.put("id", snoozeId);
                sr.put("taskId", taskId != null ? taskId : "");
                sr.put("title", title != null ? title : "রিমাইন্ডার");
                sr.put("body", body != null ? body : "");
                sr.put("rawName", rawName != null ? rawName : "voice_bn_somoy");
                sr.put("customFileName", customFileName != null ? customFileName : "");
                // repeat is none, so the snoozed fire will not chain further occurrences; hour and
                // minute are left to their defaults because nothing reads them then.
                sr.put("repeat", "none");
                long snoozeTime = System.currentTimeMillis() + 10L * 60L * 1000L;
                ReminderScheduler.scheduleAlarm(context, sr, snoozeTime);
            } catch (Exception ignored) {}

            // The JS side is told about the snooze only for a non-empty id other than "__test__";
            // the same filter decides below whether the Done and Snooze buttons appear.
            if (taskId != null && !taskId.isEmpty() && !"__test__".equals(taskId)) {
                CustomSoundPlugin.dispatchActionToJs(context, taskId, "snooze10");
            }
            return;
        }

        // Any other action, including one with no action at all, is ignored.
        if (!ReminderScheduler.ACTION_FIRE.equals(action)) return;

        handleFireReminder(context, intent);
    }

    private void handleFireReminder(Context context, Intent intent) {
        // goAsync keeps the broadcast alive after onReceive returns while the sound plays. finish
        // must be called exactly once, and the compareAndSet makes sure only one caller of the
        // timeout runnable does it, whether that is the watchdog or ReminderSoundPlayer.
        final BroadcastReceiver.PendingResult async = goAsync();
        final AtomicBoolean finished = new AtomicBoolean(false);

        // Watchdog: finishes the pending broadcast once, after 8.5 s at the latest
        Runnable timeout = () -> {
            if (finished.compareAndSet(false, true)) {
                try {
                    async.finish();
                } catch (Exception ignored) {}
            }
        };

        Handler h = new Handler(Looper.getMainLooper());
        // 8.5 s stays below the roughly ten-second limit the system gives a receiver before
        // treating it as not responding.
        h.postDelayed(timeout, 8500);

        // On Android 8 and later a notification posted to a channel that does not exist is not
        // shown, so the channel is created before notify.
        ReminderScheduler.ensureNotificationChannel(context);

        // The defaults match the ones buildFireIntent writes, so a stored reminder with missing
        // fields gets the same values on both sides.
        int notifId = intent.getIntExtra("notifId", 1001);
        String taskId = intent.getStringExtra("taskId");
        String title = intent.getStringExtra("title");
        String body = intent.getStringExtra("body");
        String rawName = intent.getStringExtra("rawName");
        String customFileName = intent.getStringExtra("customFileName");
        String repeat = intent.getStringExtra("repeat");
        int hour = intent.getIntExtra("hour", 9);
        int minute = intent.getIntExtra("minute", 0);
        int weekday = intent.getIntExtra("weekday", Calendar.SUNDAY);
        int dayOfMonth = intent.getIntExtra("dayOfMonth", 1);

        // A blank or whitespace-only title falls back to the default title; the body is only
        // trimmed.
        String displayTitle = (title != null && !title.trim().isEmpty()) ? title.trim() : "রিমাইন্ডার";
        String displayBody = body != null ? body.trim() : "";

        Intent openIntent = new Intent(context, MainActivity.class);
        openIntent.setAction(Intent.ACTION_MAIN);
        openIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        openIntent.setFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // These extras go to MainActivity with the tap; FLAG_UPDATE_CURRENT replaces them whenever
        // the same reminder fires again.
        openIntent.putExtra("nn_stop_sound", true);
        openIntent.putExtra("nn_notif_id", notifId);
        if (taskId != null && !taskId.isEmpty()) openIntent.putExtra("nn_task_id", taskId);
        // Android 12 and later require every PendingIntent to declare its mutability, so each one
        // here is FLAG_IMMUTABLE.
        PendingIntent openPending = PendingIntent.getActivity(
            context, notifId ^ 0x101, openIntent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // PendingIntent for deleteIntent: stops the sound when the notification is dismissed
        Intent stopIntent = new Intent(context, ReminderAlarmReceiver.class);
        stopIntent.setAction(ReminderScheduler.ACTION_STOP);
        stopIntent.putExtra("notifId", notifId);
        // Passed as the delete intent, so swiping the notification away only stops the sound.
        stopIntent.putExtra("dismissNotification", false);
        PendingIntent stopPending = PendingIntent.getBroadcast(
            context, notifId ^ 0x202, stopIntent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ReminderScheduler.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setColor(0xFF3B82F6)
            .setSubText("\u09b0\u09bf\u09ae\u09be\u0987\u09a8\u09cd\u09a1\u09be\u09b0")
            .setContentTitle(displayTitle)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            // Vibrate only on the Notification; the sound is played by ReminderSoundPlayer
            .setVibrate(VIBRATION_PATTERN)
            .setSound(null)
            .setContentIntent(openPending)
            .setDeleteIntent(stopPending);

        // Large icon
        Bitmap largeIcon = loadAppIconBitmap(context);
        if (largeIcon != null) builder.setLargeIcon(largeIcon);

        // Body / BigText
        if (!displayBody.isEmpty()) {
            builder.setContentText(displayBody);
            // Bodies longer than 42 characters also get BigTextStyle, so the whole text shows when
            // the notification is expanded rather than a single cut-off line.
            if (displayBody.length() > 42) {
                NotificationCompat.BigTextStyle big = new NotificationCompat.BigTextStyle();
                big.bigText(displayBody);
                builder.setStyle(big);
            }
        }

        // Actions
        if (taskId != null && !taskId.isEmpty() && !"__test__".equals(taskId)) {
            // Done opens the activity instead of broadcasting, so the task can be marked complete
            // in the app with nn_action set to done.
            Intent doneIntent = new Intent(context, MainActivity.class);
            doneIntent.setAction(Intent.ACTION_MAIN);
            doneIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            doneIntent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            doneIntent.putExtra("nn_task_id", taskId);
            doneIntent.putExtra("nn_action", "done");
            doneIntent.putExtra("nn_notif_id", notifId);
            doneIntent.putExtra("nn_stop_sound", true);
            builder.addAction(0, "সম্পন্ন করুন",
                PendingIntent.getActivity(context, notifId ^ 0x303, doneIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

            // Snooze carries every field needed to rebuild the reminder, because the snooze
            // handler builds the new alarm only from these extras and never reads preferences.
            Intent snoozeIntent = new Intent(context, ReminderAlarmReceiver.class);
            snoozeIntent.setAction(ReminderScheduler.ACTION_SNOOZE);
            snoozeIntent.putExtra("notifId", notifId);
            snoozeIntent.putExtra("taskId", taskId);
            snoozeIntent.putExtra("title", displayTitle);
            snoozeIntent.putExtra("body", displayBody);
            snoozeIntent.putExtra("rawName", rawName != null ? rawName : "voice_bn_somoy");
            snoozeIntent.putExtra("customFileName", customFileName != null ? customFileName : "");
            builder.addAction(0, "১০ মিঃ পর",
                PendingIntent.getBroadcast(context, notifId ^ 0x404, snoozeIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }

        // This is the explicit stop button; unlike the delete intent it also cancels the
        // notification.
        Intent dismissIntent = new Intent(context, ReminderAlarmReceiver.class);
        dismissIntent.setAction(ReminderScheduler.ACTION_STOP);
        dismissIntent.putExtra("notifId", notifId);
        dismissIntent.putExtra("dismissNotification", true);
        builder.addAction(0, "বন্ধ করুন",
            PendingIntent.getBroadcast(context, notifId ^ 0x505, dismissIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            // A SecurityException, such as a missing notification permission, is swallowed so that
            // the sound and the rescheduling still run.
            if (nm != null) nm.notify(notifId, builder.build());
        } catch (SecurityException ignored) {}

        // Play the selected sound; the watchdog is handed over to finish the broadcast
        ReminderSoundPlayer.play(context, rawName, customFileName, timeout);

        // The fire is reported even when taskId is null or "__test__"; only the snooze report
        // above is filtered.
        CustomSoundPlugin.dispatchFiredToJs(taskId, displayTitle);

        // Re-schedule repeating rules
        if ("daily".equals(repeat) || "weekly".equals(repeat) || "monthly".equals(repeat)) {
            // Each alarm is one-shot, so a repeating rule lives on only by scheduling its next
            // slot here, with the same id and the same hour, minute, weekday and day of month.
            long nextMs = ReminderScheduler.computeNextRepeatingTriggerMs(
                repeat, hour, minute, weekday, dayOfMonth);
            try {
                JSONObject nr = new JSONObject();
                nr.put("id", notifId);
                nr.put("taskId", taskId != null ? taskId : "");
                nr.put("title", displayTitle);
                nr.put("body", displayBody);
                nr.put("rawName", rawName != null ? rawName : "voice_bn_somoy");
                nr.put("customFileName", customFileName != null ? customFileName : "");
                nr.put("repeat", repeat);
                nr.put("hour", hour);
                nr.put("minute", minute);
                nr.put("weekday", weekday);
                nr.put("dayOfMonth", dayOfMonth);
                nr.put("triggerAtMs", nextMs);
                // Reusing notifId as the request code makes FLAG_UPDATE_CURRENT replace this
                // reminder's PendingIntent instead of creating a second alarm.
                ReminderScheduler.scheduleAlarm(context, nr, nextMs);
                // The stored trigger time is moved forward as well, so a restore after a reboot
                // schedules the next slot and does not recompute from a stale time.
                ReminderScheduler.updateStoredTriggerTime(context, notifId, nextMs);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Draws the app icon into a 128x128 ARGB bitmap for use as the large icon. Any failure returns
     * null, and the notification is then posted without a large icon.
     */
    private static Bitmap loadAppIconBitmap(Context context) {
        if (context == null) return null;
        try {
            android.content.pm.ApplicationInfo ai = context.getApplicationInfo();
            Drawable d = ai.loadIcon(context.getPackageManager());
            if (d == null) return null;
            Bitmap bmp = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            d.setBounds(0, 0, 128, 128);
            d.draw(c);
            return bmp;
        } catch (Exception ignored) {
            return null;
        }
    }
}
