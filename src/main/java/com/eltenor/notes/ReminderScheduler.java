/*
 * Keeps the reminder list as a JSON array string in private SharedPreferences and turns each entry
 * into a one-shot AlarmManager broadcast to ReminderAlarmReceiver. replaceAllReminders cancels
 * what the old list scheduled, stores the new list and schedules the entries still due.
 * restoreAllFromPrefs reschedules after a reboot and moves repeating entries past the present,
 * while the receiver calls scheduleAlarm and updateStoredTriggerTime to chain repeats. An entry's
 * id is both its notification id and its alarm request code, so ids must be unique and nonzero to
 * be cancelled later.
 */
package com.eltenor.notes;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native AlarmManager reminder scheduler.
 * Stores reminders in shared preferences, schedules their alarms, restores them
 * after reboot and computes the next occurrence for repeating types.
 */
public final class ReminderScheduler {

    public static final String ACTION_FIRE = "com.eltenor.notes.ACTION_FIRE_REMINDER";
    public static final String ACTION_STOP = "com.eltenor.notes.ACTION_STOP_SOUND";
    public static final String ACTION_SNOOZE = "com.eltenor.notes.ACTION_SNOOZE_REMINDER";
    public static final String ACTION_DONE = "com.eltenor.notes.ACTION_DONE_REMINDER";

    /**
     * Sound and vibration settings cannot be changed once a channel exists, so a new configuration
     * needs a new id; older ids are removed in ensureNotificationChannel.
     */
    public static final String CHANNEL_ID = "nn_rem_alarm_v4";
    public static final String PREFS_NAME = "nn_native_reminders_prefs";
    public static final String KEY_REMINDERS_JSON = "scheduled_reminders_v4";

    private static final long[] VIBRATION_PATTERN = new long[]{0, 260, 140, 260};

    private ReminderScheduler() {}

    public static void ensureNotificationChannel(Context context) {
        // Notification channels exist only from Android 8, API 26; on older versions the priority,
        // vibration and sound set on the builder apply instead.
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        try {
            // Remove leftover channels with obsolete id prefixes.
            List<NotificationChannel> old = nm.getNotificationChannels();
            if (old != null) {
                for (NotificationChannel ch : old) {
                    if (ch == null || ch.getId() == null) continue;
                    String id = ch.getId();
                    // Only the listed prefixes are deleted; the current CHANNEL_ID matches none of
                    // them, so repeated calls never remove the live channel.
                    if (id.startsWith("nn_snd_") || id.startsWith("nn_custom_")
                        || id.startsWith("nn_rem_v2_") || id.startsWith("nn_rem_v3_")) {
                        nm.deleteNotificationChannel(id);
                    }
                }
            }
        } catch (Exception ignored) {}

        // Calling create again with an existing id updates only its name and description, so this
        // is safe to run before every notification.
        NotificationChannel ch = new NotificationChannel(
            CHANNEL_ID,
            "নোট রিমাইন্ডার (ভাইব্রেশন)",
            NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("নির্ধারিত সময়ে নোট রিমাইন্ডার — শব্দ বাজায় এবং আনলক স্ক্রিনে ফুল-স্ক্রিন অ্যালার্ম");
        ch.enableVibration(true);
        ch.setVibrationPattern(VIBRATION_PATTERN);
        // The channel plays no sound, so it does not double up with the sound from
        // ReminderSoundPlayer.
        ch.setSound(null, null);
        ch.setBypassDnd(false);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ch);
    }

    public static void scheduleAlarm(Context context, JSONObject reminder, long triggerAtMs) {
        if (context == null || reminder == null) return;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        Intent intent = buildFireIntent(context, reminder);
        // The request code is the reminder id, 1001 when absent. With FLAG_UPDATE_CURRENT,
        // rescheduling the same id replaces the earlier alarm instead of adding one.
        int notifId = reminder.optInt("id", 1001);
        PendingIntent pi = PendingIntent.getBroadcast(
            context, notifId, intent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // From Android 12 exact alarms need permission; without it the alarm is inexact but still
        // allowed in idle mode. If the system throws SecurityException, the inexact call after the
        // if-else runs.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()) {
            try {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMs, pi);
                return;
            } catch (SecurityException ignored) {}
        } else {
            try {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMs, pi);
                return;
            } catch (SecurityException ignored) {}
        }
        // Fall back to an inexact alarm when the system refused the request.
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMs, pi);
    }

    public static Intent buildFireIntent(Context context, JSONObject reminder) {
        Intent intent = new Intent(context, ReminderAlarmReceiver.class);
        intent.setAction(ACTION_FIRE);
        // The keys and defaults here must match what ReminderAlarmReceiver reads; weekday uses the
        // Calendar constants SUNDAY=1 to SATURDAY=7.
        intent.putExtra("notifId", reminder.optInt("id", 1001));
        intent.putExtra("taskId", reminder.optString("taskId", ""));
        intent.putExtra("title", reminder.optString("title", "রিমাইন্ডার"));
        intent.putExtra("body", reminder.optString("body", ""));
        intent.putExtra("rawName", reminder.optString("rawName", "voice_bn_somoy"));
        intent.putExtra("customFileName", reminder.optString("customFileName", ""));
        intent.putExtra("repeat", reminder.optString("repeat", "none"));
        intent.putExtra("hour", reminder.optInt("hour", 9));
        intent.putExtra("minute", reminder.optInt("minute", 0));
        intent.putExtra("weekday", reminder.optInt("weekday", Calendar.SUNDAY));
        intent.putExtra("dayOfMonth", reminder.optInt("dayOfMonth", 1));
        return intent;
    }

    public static void replaceAllReminders(Context context, JSONArray reminders) {
        if (context == null) return;
        ensureNotificationChannel(context);
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The alarms to cancel come from the ids in the old stored list, so this must run before
        // that list is overwritten; ids missing from the new list are cancelled that way.
        cancelStoredAlarms(context, prefs);
        // A null array stores an empty list, so the call then only cancels.
        if (reminders == null) reminders = new JSONArray();
        prefs.edit().putString(KEY_REMINDERS_JSON, reminders.toString()).apply();

        long now = System.currentTimeMillis();
        for (int i = 0; i < reminders.length(); i++) {
            JSONObject r = reminders.optJSONObject(i);
            if (r == null) continue;
            long trigger = r.optLong("triggerAtMs", 0);
            // A one-second grace lets a trigger just behind now still be scheduled, and
            // AlarmManager fires past times at once. Entries without triggerAtMs read 0 and are
            // skipped; past repeating entries are not advanced here.
            if (trigger > now - 1000) {
                scheduleAlarm(context, r, trigger);
            }
        }
    }

    public static void restoreAllFromPrefs(Context context) {
        if (context == null) return;
        ensureNotificationChannel(context);
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String raw = prefs.getString(KEY_REMINDERS_JSON, "[]");
        try {
            JSONArray reminders = new JSONArray(raw);
            long now = System.currentTimeMillis();
            boolean dirty = false;
            for (int i = 0; i < reminders.length(); i++) {
                JSONObject r = reminders.optJSONObject(i);
                if (r == null) continue;
                long trigger = r.optLong("triggerAtMs", 0);
                String repeat = r.optString("repeat", "none");
                // Repeating rows whose trigger is in the past must advance to the next slot.
                if (trigger <= now + 1500
                    && ("daily".equals(repeat) || "weekly".equals(repeat) || "monthly".equals(repeat))) {
                    // Any trigger within 1.5 s of now counts as passed. This matches
                    // computeNextRepeatingTriggerMs, so the next slot is always later than now
                    // plus 1.5 s and passes the schedule check below.
                    trigger = computeNextRepeatingTriggerMs(
                        repeat,
                        r.optInt("hour", 9),
                        r.optInt("minute", 0),
                        r.optInt("weekday", Calendar.SUNDAY),
                        r.optInt("dayOfMonth", 1));
                    r.put("triggerAtMs", trigger);
                    dirty = true;
                }
                // A one-shot entry whose time has passed is not scheduled, but it stays in the
                // stored list.
                if (trigger > now - 1000) {
                    scheduleAlarm(context, r, trigger);
                }
            }
            // Prefs are written back only when a repeating trigger moved, so a plain restore does
            // not rewrite the list.
            if (dirty) {
                prefs.edit().putString(KEY_REMINDERS_JSON, reminders.toString()).apply();
            }
        } catch (Exception ignored) {}
    }

    /** Keep the stored trigger time of the reminder with the given id in sync after a fire. */
    public static void updateStoredTriggerTime(Context context, int notifId, long triggerAtMs) {
        // Id 0 is ignored, and only the first entry with a matching id is updated.
        if (context == null || notifId == 0) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String raw = prefs.getString(KEY_REMINDERS_JSON, "[]");
        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.optJSONObject(i);
                if (item == null) continue;
                if (item.optInt("id", 0) == notifId) {
                    item.put("triggerAtMs", triggerAtMs);
                    prefs.edit().putString(KEY_REMINDERS_JSON, arr.toString()).apply();
                    return;
                }
            }
        } catch (Exception ignored) {}
    }

    private static void cancelStoredAlarms(Context context, SharedPreferences prefs) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        String raw = prefs.getString(KEY_REMINDERS_JSON, "[]");
        try {
            JSONArray reminders = new JSONArray(raw);
            for (int i = 0; i < reminders.length(); i++) {
                JSONObject r = reminders.optJSONObject(i);
                if (r == null) continue;
                int notifId = r.optInt("id", 0);
                if (notifId == 0) continue;
                Intent intent = new Intent(context, ReminderAlarmReceiver.class);
                intent.setAction(ACTION_FIRE);
                PendingIntent pi = PendingIntent.getBroadcast(
                    context, notifId, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE);
                if (pi != null && am != null) {
                    am.cancel(pi);
                    // pi.cancel also drops the PendingIntent itself, so a later NO_CREATE lookup
                    // no longer finds it.
                    pi.cancel();
                }
            }
        } catch (Exception ignored) {}
    }

    /** Next trigger for daily / weekly / monthly at local hour:minute. */
    public static long computeNextRepeatingTriggerMs(
        String repeat, int hour, int minute, int weekday, int dayOfMonth) {
        long now = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance();
        // Out-of-range hours and minutes are clamped, for example hour 25 becomes 23 and minute -5
        // becomes 0; seconds and milliseconds are zeroed so triggers fall on the minute.
        cal.set(Calendar.HOUR_OF_DAY, Math.max(0, Math.min(23, hour)));
        cal.set(Calendar.MINUTE, Math.max(0, Math.min(59, minute)));
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        if ("weekly".equals(repeat)) {
            int wd = weekday;
            // Weekdays outside 1 to 7 fall back to Sunday. Setting DAY_OF_WEEK stays within the
            // current calendar week, which can be in the past, so the loop adds whole weeks until
            // the time is later than now plus 1.5 s.
            if (wd < Calendar.SUNDAY || wd > Calendar.SATURDAY) wd = Calendar.SUNDAY;
            cal.set(Calendar.DAY_OF_WEEK, wd);
            while (cal.getTimeInMillis() <= now + 1500) {
                cal.add(Calendar.DAY_OF_YEAR, 7);
            }
            return cal.getTimeInMillis();
        }
        if ("monthly".equals(repeat)) {
            // The day is clamped to 1 to 31 and then to the length of each month tried, so day 31
            // lands on 30 in April and on 28 or 29 in February.
            int dom = Math.max(1, Math.min(31, dayOfMonth));
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            // Each month, starting from the current one, is tried on its first day before the day
            // is set, so adding months never overflows into the next month; the first time later
            // than now plus 1.5 s is returned.
            for (int offset = 0; offset <= 120; offset++) {
                Calendar tryCal = (Calendar) cal.clone();
                tryCal.set(Calendar.YEAR, year);
                tryCal.set(Calendar.MONTH, month);
                tryCal.set(Calendar.DAY_OF_MONTH, 1);
                tryCal.add(Calendar.MONTH, offset);
                int maxDay = tryCal.getActualMaximum(Calendar.DAY_OF_MONTH);
                tryCal.set(Calendar.DAY_OF_MONTH, Math.min(dom, maxDay));
                if (tryCal.getTimeInMillis() > now + 1500) {
                    return tryCal.getTimeInMillis();
                }
            }
            return cal.getTimeInMillis();
        }
        // daily (fallback)
        while (cal.getTimeInMillis() <= now + 1500) {
            // For example, at 10:00 with hour 9 today's 9:00 has already passed, so the result is
            // tomorrow at 9:00; at 8:00 it is today at 9:00.
            cal.add(Calendar.DAY_OF_YEAR, 1);
        }
        return cal.getTimeInMillis();
    }
}
