/*
 * Tests of the reminder timing and sound rules. They cover how the next repeating slot is computed
 * and which source ReminderSoundPlayer picks. They also cover when that player stops: after a
 * cutoff, on focus loss, or when a new sound starts. The remaining cases are test-reminder snoozes
 * and restoring stored reminders. Sound tests read the players list that TestBase fills as each
 * MediaPlayer is created. A player's data source names its file offset, so the test can tell a
 * stored file from a raw resource.
 */
package com.eltenor.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Looper;
import android.util.Base64;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

public class ReminderRulesTest extends TestBase {
    /**
     * One day in milliseconds, built from TestBase.MIN.
     */
    static final long DAY = 24 * 60 * MIN;

    /** The next slot, checked to be after now, at the clamped time, with no slot of the rule between. */
    static Calendar next(String repeat, int hour, int minute, int weekday, int day, long period) {
        // now is read before the computation, so t must lie after it. period is the longest gap
        // between two slots of the rule. t - period <= now + 1500 shows that no earlier slot is
        // still ahead, with 1500 ms of slack for the clock moving.
        long now = System.currentTimeMillis();
        long t = ReminderScheduler.computeNextRepeatingTriggerMs(repeat, hour, minute, weekday, day);
        assertTrue(repeat, t > now && t - period <= now + 1500);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        // Hours clamp to 0..23 and minutes to 0..59. The daily case passes 25 and -5 and so
        // expects 23:00.
        assertEquals(Math.max(0, Math.min(23, hour)), c.get(Calendar.HOUR_OF_DAY));
        assertEquals(Math.max(0, Math.min(59, minute)), c.get(Calendar.MINUTE));
        assertEquals(0, c.get(Calendar.SECOND));
        return c;
    }

    @Test
    public void nextRepeatingSlotKeepsWeekdayDayOfMonthAndClampedTime() {
        assertEquals(Calendar.MONDAY, next("weekly", 9, 15, Calendar.MONDAY, 1, 7 * DAY).get(Calendar.DAY_OF_WEEK));
        // A weekday of 0, outside Calendar's 1..7, lands on Sunday.
        assertEquals(Calendar.SUNDAY, next("weekly", 9, 15, 0, 1, 7 * DAY).get(Calendar.DAY_OF_WEEK));
        next("daily", 25, -5, 1, 1, DAY);
        for (int day : new int[] {1, 15, 31}) {
            // 31 days is the longest month, so it serves as the monthly period.
            Calendar c = next("monthly", 6, 0, 1, day, 31 * DAY);
            // A day past the month's end falls on the last day. For example, day 31 in a 30-day
            // month gives the 30th.
            assertEquals(Math.min(day, c.getActualMaximum(Calendar.DAY_OF_MONTH)), c.get(Calendar.DAY_OF_MONTH));
            // Setting day 1 before stepping back a month avoids a roll-over from the 31st into a
            // shorter month. The previous slot, with the day clamped again, must not be after now.
            c.set(Calendar.DAY_OF_MONTH, 1);
            c.add(Calendar.MONTH, -1);
            c.set(Calendar.DAY_OF_MONTH, Math.min(day, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
            assertTrue(c.getTimeInMillis() <= System.currentTimeMillis() + 1500);
        }
    }

    @Test
    public void soundPrefersTheStoredFileThenTheNamedRawThenTheDefault() throws Exception {
        start();
        String tone = Base64.encodeToString(new byte[] {1, 2, 3}, Base64.NO_WRAP);
        data("CustomSound", "registerSoundChannel", o("fileName", "tone.mp3", "base64Data", tone));
        // The stored file tone.mp3 wins over the raw name soft_bell.
        ReminderSoundPlayer.play(app, "soft_bell", "tone.mp3");
        // A missing file falls through to the raw name. Its folder prefix and extension are
        // dropped to find R.raw.voice_en_quick.
        ReminderSoundPlayer.play(app, "sounds/voice_en_quick.ogg", "missing.mp3");
        // An unknown raw name with no file falls back to the default raw sound.
        ReminderSoundPlayer.play(app, "no_such_sound", "");
        // Stored files open at offset 0, while raw resources open at their offset inside the
        // package file.
        assertEquals(DataSource.toDataSource("at 0"), players.get(0).getDataSource());
        assertEquals(DataSource.toDataSource("at " + rawAt(R.raw.voice_en_quick)), players.get(1).getDataSource());
        assertEquals(DataSource.toDataSource("at " + rawAt(R.raw.voice_bn_somoy)), players.get(2).getDataSource());
        assertEquals(State.STARTED, players.get(2).getState());
    }

    @Test
    public void soundIsCutOffAfterTwentyFiveSecondsAndOnPermanentFocusLoss() {
        // Every source is made 60 seconds long, so only the player's own cutoff can end it at 25
        // seconds.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        ReminderSoundPlayer.play(app, "soft_bell", "");
        // At 24.9 seconds the sound still plays. The next 100 ms crosses 25 seconds and the player
        // is released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(24_900));
        assertEquals(State.STARTED, players.get(0).getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(State.END, players.get(0).getState());

        ReminderSoundPlayer.play(app, "soft_bell", "");
        AudioManager am = app.getSystemService(AudioManager.class);
        ShadowAudioManager.AudioFocusRequest focus = shadowOf(am).getLastAudioFocusRequest();
        // A transient loss leaves the sound playing. A permanent loss releases the player and
        // abandons the same focus request it made.
        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(State.STARTED, players.get(1).getState());
        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(State.END, players.get(1).getState());
        assertEquals(focus.audioFocusRequest, shadowOf(am).getLastAbandonedAudioFocusRequest());

        // Playing voice_en_quick stops the previous sound, whose stop callback starts another.
        // That nested sound, players index 3, is itself ended, and only the newest one keeps
        // playing.
        ReminderSoundPlayer.play(app, "soft_bell", "", () -> ReminderSoundPlayer.play(app, "soft_bell", ""));
        ReminderSoundPlayer.play(app, "voice_en_quick", "");
        assertEquals(State.END, players.get(3).getState());
        assertEquals(State.STARTED, players.get(4).getState());
    }

    @Test
    public void mutedMediaPlaysOnTheAlarmStream() {
        AudioManager am = app.getSystemService(AudioManager.class);
        // Media is muted but the alarm stream is audible, so focus is requested with alarm usage.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        am.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        ReminderSoundPlayer.play(app, "soft_bell", "");
        assertEquals(AudioAttributes.USAGE_ALARM, shadowOf(am).getLastAudioFocusRequest().audioFocusRequest.getAudioAttributes().getUsage());
    }

    @Test
    public void aTestReminderHasOnlyStopAndItsSnoozeTellsNobody() throws Exception {
        start();
        // A title of only spaces is replaced by the fallback title. A short body gets no big-text
        // style, and a test reminder gets a single action.
        Notification n = fire(reminder(11, "none", 0).put("taskId", "__test__").put("title", "  ").put("body", "short"));
        assertEquals("রিমাইন্ডার", n.extras.getString(Notification.EXTRA_TITLE));
        assertNull(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
        assertEquals(1, n.actions.length);
        // Snoozing a test reminder queues no pending action for the page. A snooze copy is still
        // scheduled at the id plus 0x606.
        app.sendBroadcast(new Intent(ReminderScheduler.ACTION_SNOOZE).setClass(app, ReminderAlarmReceiver.class)
            .putExtra("notifId", 11).putExtra("taskId", "__test__"));
        idle();
        assertEquals(0, pending().length());
        // alarmIds is sorted, so its first entry is the lowest scheduled id, here the snooze
        // copy's 11 + 0x606.
        assertEquals(Integer.valueOf(11 + 0x606), alarmIds().iterator().next());
    }

    @Test
    public void restoreLeavesPastOneShotsUnscheduledAndTheStoredListAsItWas() throws Exception {
        start();
        long now = System.currentTimeMillis();
        // Reminder 12 is a one-shot one minute in the past; reminder 13 is weekly, one minute
        // ahead.
        data("CustomSound", "scheduleReminders", o("reminders", list(reminder(12, "none", now - MIN), reminder(13, "weekly", now + MIN))));
        String before = stored().toString();
        ReminderScheduler.restoreAllFromPrefs(app);
        // The past one-shot gets no alarm. The future weekly keeps its stored trigger time instead
        // of a recomputed slot.
        assertNull(alarm(12));
        assertEquals(now + MIN, alarm(13).triggerAtTime);
        // Restoring reads the stored list without rewriting it.
        assertEquals(before, stored().toString());
    }
}
