/*
 * Robolectric tests of the reminder lifecycle. The page schedules reminders through CustomSound,
 * which stores the list in shared preferences and sets one alarm per reminder. When an alarm
 * fires, the app posts a notification, plays a sound, tells the page and chains the next slot. The
 * tests cover the notification's taps and buttons, snoozing, the test reminder, boot restore and
 * vibrate mode. fire() rebuilds the scheduler's own broadcast so a reminder can be fired without
 * waiting for its alarm. consumePendingAction drains actions the page has not yet heard about.
 */
package com.eltenor.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

public class ReminderTest extends TestBase {
    @Test
    public void reminderTapStopsTheSoundCancelsAndReachesJsOnce() throws Exception {
        boolean[] stopped = {false};
        // The sound starts before the activity exists. The launch intent's nn_stop_sound is what
        // ends it, and the flag shows the stop callback ran.
        ReminderSoundPlayer.play(app, "soft_bell", "", () -> stopped[0] = true);
        // A posted notification with id 7 lets the test show that nn_notif_id cancels it on
        // launch.
        nm().notify(7, new Notification());
        start(launcher().putExtra("nn_stop_sound", true).putExtra("nn_notif_id", 7)
            .putExtra("nn_task_id", "t1").putExtra("nn_action", "done"));
        assertTrue(stopped[0]);
        assertNull(shown(7));
        // The launch action is queued for the page. consumePendingAction drains the queue, so the
        // next call returns an empty array.
        assertEquals("[{\"taskId\":\"t1\",\"action\":\"done\"}]", pending().toString());
        assertEquals(0, pending().length());

        String listener = listen("reminderAction");
        // A later intent with a task id but no action reaches the reminderAction listener with
        // action "open". The __test__ task is dropped, and neither intent is queued.
        controller.newIntent(new Intent().putExtra("nn_task_id", "t2"));
        controller.newIntent(new Intent().putExtra("nn_task_id", "__test__").putExtra("nn_action", "done"));
        idle();
        List<JSObject> events = replies(listener);
        assertEquals(1, events.size());
        assertEquals("{\"taskId\":\"t2\",\"action\":\"open\"}", events.get(0).getJSObject("data").toString());
        assertEquals(0, pending().length());
    }

    @Test
    public void initRemindersMakesTheSilentChannelAndDropsObsoleteOnes() throws Exception {
        start();
        // An older reminder channel is deleted by initReminders, while an unrelated channel is
        // left alone.
        nm().createNotificationChannel(new NotificationChannel("nn_rem_v3_x", "old", NotificationManager.IMPORTANCE_HIGH));
        nm().createNotificationChannel(new NotificationChannel("other", "kept", NotificationManager.IMPORTANCE_LOW));
        assertTrue(data("CustomSound", "initReminders", null).getBool("ok"));
        NotificationChannel channel = nm().getNotificationChannel("nn_rem_alarm_v4");
        assertNotNull(channel);
        // The reminder channel has no sound of its own; the tone comes from ReminderSoundPlayer,
        // as the fire tests show.
        assertNull(channel.getSound());
        assertTrue(shadowOf(nm()).isChannelDeleted("nn_rem_v3_x"));
        assertNotNull(nm().getNotificationChannel("other"));
    }

    @Test
    public void scheduleRemindersReplacesTheStoredListAndItsAlarms() throws Exception {
        start();
        long now = System.currentTimeMillis();
        // One past one-shot, one future one-shot and one daily reminder.
        JSArray first = list(reminder(1, "none", now - MIN), reminder(2, "none", now + MIN), reminder(3, "daily", now + 2 * MIN));
        // scheduled counts every item, including the past one-shot that gets no alarm, and all
        // three are stored.
        assertEquals(3, (int) data("CustomSound", "scheduleReminders", o("reminders", first)).getInteger("scheduled"));
        assertEquals(Set.of(2, 3), alarmIds());
        assertEquals(now + MIN, alarm(2).triggerAtTime);
        assertEquals(3, stored().length());

        // A second call replaces both the stored list and the alarms, so reminder 2, absent from
        // the new list, loses its alarm.
        assertEquals(1, (int) data("CustomSound", "scheduleReminders", o("reminders", list(reminder(3, "daily", now + 2 * MIN))))
            .getInteger("scheduled"));
        assertEquals(Set.of(3), alarmIds());
        assertEquals(3, stored().getJSONObject(0).getInt("id"));
        assertEquals(1, stored().length());
    }

    @Test
    public void testReminderFiresThroughTheHandlerOrAnAlarm() throws Exception {
        start();
        // A 600 ms delay is posted on the main looper, so the notification appears only once the
        // clock reaches it.
        int id = data("CustomSound", "scheduleTestReminder", o("delayMs", 600, "title", "Try")).getInteger("notifId");
        assertNull(shown(id));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Notification n = shown(id);
        assertEquals("Try", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, n.actions.length);

        long now = System.currentTimeMillis();
        // A 20-second delay goes through AlarmManager instead, and nothing is shown yet.
        int later = data("CustomSound", "scheduleTestReminder", o("delayMs", 20000)).getInteger("notifId");
        assertTrue(alarm(later).triggerAtTime >= now + 20000);
        assertNull(shown(later));
    }

    @Test
    public void alarmFireNotifiesPlaysTellsJsAndChainsTheNextSlot() throws Exception {
        start();
        String listener = listen("reminderFired");
        String body = "Pay the rent before the bank closes at five in the evening";
        long now = System.currentTimeMillis();
        JSObject r = reminder(5, "daily", now + MIN).put("title", " Rent ").put("body", body).put("rawName", "soft_bell");
        data("CustomSound", "scheduleReminders", o("reminders", list(r)));
        // Sending the alarm's PendingIntent does what the system would do at trigger time.
        alarm(5).operation.send();
        idle();

        Notification n = shown(5);
        // The title is trimmed; the long body is shown both as text and as big text.
        assertEquals("Rent", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(body, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(body, n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // A normal reminder has three actions, while a test reminder has one.
        assertEquals(3, n.actions.length);
        assertEquals(DataSource.toDataSource("at " + rawAt(R.raw.soft_bell)), players.get(0).getDataSource());
        assertEquals(State.STARTED, players.get(0).getState());
        assertEquals("t5", replies(listener).get(0).getJSObject("data").getString("taskId"));

        // A daily reminder reschedules itself at its next 07:30 slot within a day. The stored
        // triggerAtMs is updated to match.
        long next = alarm(5).triggerAtTime;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(next);
        assertTrue(next > now + MIN && next <= now + 24 * 60 * MIN);
        assertEquals(7, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, c.get(Calendar.MINUTE));
        assertEquals(next, stored().getJSONObject(0).getLong("triggerAtMs"));
    }

    @Test
    public void stopEndsTheSoundAndOnlyTheStopButtonCancelsTheNotification() throws Exception {
        start();
        JSObject r = reminder(6, "none", 0).put("taskId", "");
        fire(r);
        // stopActiveSound ends the current player without touching the notification.
        data("CustomSound", "stopActiveSound", null);
        assertEquals(State.END, players.get(0).getState());

        // Dismissing the notification through its delete intent ends the sound, but the shadow
        // still holds the notification.
        fire(r).deleteIntent.send();
        idle();
        assertEquals(State.END, players.get(1).getState());
        assertNotNull(shown(6));

        // actions[0] is the stop button: it ends the sound and cancels the notification.
        fire(r).actions[0].actionIntent.send();
        idle();
        assertEquals(State.END, players.get(2).getState());
        assertNull(shown(6));
    }

    @Test
    public void snoozeStopsCancelsAndSchedulesACopyInTenMinutes() throws Exception {
        start();
        // actions[1] is snooze. now is read after the send but before idle(), because the receiver
        // runs only when the looper is drained.
        fire(reminder(1001, "daily", 0)).actions[1].actionIntent.send();
        long now = System.currentTimeMillis();
        idle();
        assertEquals(State.END, players.get(0).getState());
        assertNull(shown(1001));
        // The snooze copy has id 1001 + 0x606 and fires ten minutes out, within one second. It
        // repeats "none".
        ScheduledAlarm a = alarm(1001 + 0x606);
        assertTrue(Math.abs(a.triggerAtTime - (now + 10 * MIN)) < 1000);
        assertEquals("none", shadowOf(a.operation).getSavedIntent().getStringExtra("repeat"));
        assertEquals("[{\"taskId\":\"t1001\",\"action\":\"snooze10\"}]", pending().toString());

        // Firing the copy and snoozing it again chains a further copy another 0x606 on. The
        // original alarm keeps its daily repeat.
        a.operation.send();
        idle();
        shown(1001 + 0x606).actions[1].actionIntent.send();
        idle();
        assertEquals("daily", shadowOf(alarm(1001).operation).getSavedIntent().getStringExtra("repeat"));
        assertEquals(Set.of(1001, 1001 + 0x606, 1001 + 2 * 0x606), alarmIds());
    }

    @Test
    public void bootMovesAPastRepeatingReminderToItsNextSlot() throws Exception {
        start();
        long now = System.currentTimeMillis();
        // A daily reminder three days in the past gets no alarm when scheduled.
        data("CustomSound", "scheduleReminders", o("reminders", list(reminder(8, "daily", now - 3 * 24 * 60 * MIN))));
        assertNull(alarm(8));
        // The boot broadcast is limited to this package. The boot receiver moves the reminder to
        // its next slot and updates the stored time.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        idle();
        long next = alarm(8).triggerAtTime;
        assertTrue(next > now && next <= now + 24 * 60 * MIN);
        assertEquals(next, stored().getJSONObject(0).getLong("triggerAtMs"));
    }

    @Test
    public void noSoundInVibrateModeWhenPlayInVibrateIsOff() throws Exception {
        start();
        // The call echoes the new setting.
        assertEquals(false, data("CustomSound", "setPlayInVibrateMode", o("enabled", false)).getBool("enabled"));
        app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        boolean[] finished = {false};
        // The final receiver runs only after the ordered broadcast has passed through the fire
        // receiver. The flag shows it completed even though no sound was played.
        app.sendOrderedBroadcast(ReminderScheduler.buildFireIntent(app, reminder(9, "none", 0)), null,
            new BroadcastReceiver() {
                @Override public void onReceive(android.content.Context c, Intent i) { finished[0] = true; }
            }, null, 0, null, null);
        idle();
        assertNotNull(shown(9));
        assertTrue(players.isEmpty());
        assertTrue(finished[0]);
    }
}
