/*
 * Plays one reminder sound at a time and owns every resource that playback holds: the MediaPlayer,
 * a partial wake lock, the audio focus request and a main-thread timeout. play() first calls
 * stop() to tear down any earlier sound, checks the ringer-mode preference, picks an output
 * stream, requests focus and loads either a custom file or a raw resource before starting. Every
 * end path (completion, playback error, permanent focus loss, the timeout, or a failed load) goes
 * back through stop(). stop() frees the shared static state and then runs the pending onFinished
 * callback exactly once.
 */
package com.eltenor.notes;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import java.io.File;
import java.io.FileInputStream;

/**
 * Single in-process player for reminder sounds.
 * Only one reminder sound at a time — a new play cancels the prior player first.
 */
public final class ReminderSoundPlayer {

    /**
     * The timeout cuts off any sound still playing after 25 s, so long custom files never run
     * unbounded.
     */
    private static final long MAX_PLAY_DURATION_MS = 25_000L;
    /**
     * The wake lock expires after 30 s, 5 s past the play limit, so it covers the whole play
     * window even if stop() never runs.
     */
    private static final long WAKELOCK_TIMEOUT_MS = 30_000L;

    /**
     * These static fields hold the state of the one current playback; they are written in play()
     * and cleared in stop().
     */
    private static MediaPlayer activePlayer;
    private static Handler mainHandler;
    private static Runnable stopTimeoutRunnable;
    private static PowerManager.WakeLock activeWakeLock;
    private static AudioFocusRequest activeFocusRequest;
    private static AudioManager activeAudioManager;

    /**
     * The handler is created lazily on first use and always posts to the main looper, whatever
     * thread called play().
     */
    private static Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    public static synchronized void play(Context context, String sound, String customSoundName) {
        play(context, sound, customSoundName, null);
    }

    /**
     * This is the callback for the current playback; stop() takes it and clears it before running
     * it, so it fires at most once per play.
     */
    private static Runnable activeOnFinished;

    public static synchronized void play(Context context, String sound, String customSoundName, Runnable onFinished) {
        // Stopping first also runs the previous playback's onFinished callback, so callers see the
        // old sound finish before the new one begins. A sound that such a callback starts is
        // stopped the same way, so only this call's sound remains.
        do {
            stop();
        } while (activePlayer != null);

        if (context == null) {
            try {
                if (onFinished != null) onFinished.run();
            } catch (Exception ignored) {
            }
            return;
        }

        // The application context is used for services, preferences and resources, so the original
        // context is not kept in static state.
        Context appContext = context.getApplicationContext();
        AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        
        // Check vibrate mode setting
        SharedPreferences prefs = appContext.getSharedPreferences(ReminderScheduler.PREFS_NAME, Context.MODE_PRIVATE);
        // The setting defaults to true, so a missing preference never blocks sound.
        boolean playInVibrate = prefs.getBoolean(KEY_PLAY_IN_VIBRATE, true);
        if (!playInVibrate && audioManager != null) {
            int ringerMode = audioManager.getRingerMode();
            // Any ringer mode other than normal (silent or vibrate) skips playback and reports
            // completion right away; activeOnFinished is not yet set, so stop() will not call it
            // again.
            if (ringerMode != AudioManager.RINGER_MODE_NORMAL) {
                try { if (onFinished != null) onFinished.run(); } catch (Exception ignored) {}
                return;
            }
        }
        
        activeOnFinished = onFinished;
        
        // Acquire WakeLock to ensure playback completes when screen is OFF
        try {
            PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                activeWakeLock = powerManager.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        "NicheNotes:ReminderAudio"
                );
                // Because the lock is not reference counted, the single release in stop() frees it
                // however many times it was acquired.
                activeWakeLock.setReferenceCounted(false);
                activeWakeLock.acquire(WAKELOCK_TIMEOUT_MS);
            }
        } catch (Exception ignored) {
        }
        
        // Prefer the media stream; fall back to the alarm stream when media is muted
        AudioAttributes attrs = selectAudioAttributes(audioManager);

        // Request transient, may-duck audio focus
        requestFocus(audioManager, attrs);

        MediaPlayer player = new MediaPlayer();
        boolean ok = false;
        try {
            player.setAudioAttributes(attrs);

            // 1. Try custom file if available
            String fileName = sanitizeFileName(customSoundName);
            // A blank or null custom name sanitizes to an empty string, which skips straight to
            // the bundled resource.
            if (!fileName.isEmpty()) {
                File customDir = new File(appContext.getFilesDir(), "custom_sounds");
                File file = new File(customDir, fileName);
                // Missing or zero-length files fall through to the resource fallback rather than
                // failing.
                if (file.exists() && file.length() > 0) {
                    try (FileInputStream fis = new FileInputStream(file)) {
                        // The stream closes when the try block ends; MediaPlayer lets the caller
                        // close the descriptor once setDataSource returns.
                        player.setDataSource(fis.getFD());
                        ok = true;
                    } catch (Exception ignored) {}
                }
            }

            // 2. Fallback to default resource if no custom sound or custom failed
            if (!ok) {
                // For example, "sounds/bell.mp3" becomes "bell", which is then looked up as a raw
                // resource.
                String soundBase = stripExtension(sound);
                if (soundBase.isEmpty()) {
                    soundBase = "voice_bn_somoy";
                }
                int resId = appContext.getResources().getIdentifier(soundBase, "raw", appContext.getPackageName());
                // getIdentifier returns 0 when no resource matches, so an unknown name falls back
                // to the default raw sound.
                if (resId == 0) {
                    resId = appContext.getResources().getIdentifier("voice_bn_somoy", "raw", appContext.getPackageName());
                }
                if (resId != 0) {
                    try (AssetFileDescriptor afd = appContext.getResources().openRawResourceFd(resId)) {
                        if (afd != null) {
                            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                            ok = true;
                        }
                    }
                }
            }

            // The player was never stored in activePlayer, so it is released here, and stop() only
            // frees the wake lock and focus and runs onFinished.
            if (!ok) {
                player.release();
                stop();
                return;
            }

            player.setLooping(false);
            player.setVolume(1f, 1f);
            player.setOnCompletionListener(new CompletionListener());
            player.setOnErrorListener(new MediaErrorListener());
            player.prepare();
            // activePlayer is set only after prepare() succeeds; if prepare throws, the catch
            // block releases the local player instead.
            activePlayer = player;
            player.start();

            // Safety stop after the maximum play duration
            stopTimeoutRunnable = new StopTimeoutRunnable();
            // The timeout runs on the main thread and calls the synchronized stop(), so it waits
            // for any play() still holding the lock.
            getMainHandler().postDelayed(stopTimeoutRunnable, MAX_PLAY_DURATION_MS);
        } catch (Exception e) {
            try {
                player.release();
            } catch (Exception ignored) {
            }
            stop();
        }
    }

    /**
     * Each release step is wrapped on its own, so one failing call never keeps the later resources
     * or the callback from being cleaned up.
     */
    public static synchronized void stop() {
        if (stopTimeoutRunnable != null) {
            try {
                getMainHandler().removeCallbacks(stopTimeoutRunnable);
            } catch (Exception ignored) {
            }
            stopTimeoutRunnable = null;
        }
        if (activePlayer != null) {
            try {
                if (activePlayer.isPlaying()) {
                    activePlayer.stop();
                }
            } catch (Exception ignored) {
            }
            try {
                activePlayer.reset();
            } catch (Exception ignored) {
            }
            try {
                activePlayer.release();
            } catch (Exception ignored) {
            }
            activePlayer = null;
        }
        if (activeAudioManager != null) {
            try {
                // A request object exists only from Android O onward; otherwise focus is abandoned
                // with a null listener, matching the null listener used in requestFocus.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activeFocusRequest != null) {
                    activeAudioManager.abandonAudioFocusRequest(activeFocusRequest);
                } else {
                    activeAudioManager.abandonAudioFocus(null);
                }
            } catch (Exception ignored) {}
            activeFocusRequest = null;
            activeAudioManager = null;
        }
        if (activeWakeLock != null) {
            try {
                if (activeWakeLock.isHeld()) activeWakeLock.release();
            } catch (Exception ignored) {}
            activeWakeLock = null;
        }
        
        // The callback runs last, after all state is cleared, so a callback that calls play()
        // again starts from a clean state; the lock is reentrant, so that nested call does not
        // deadlock.
        Runnable cb = activeOnFinished;
        activeOnFinished = null;
        if (cb != null) {
            try {
                cb.run();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Media is used when its volume is above zero. If media is at 0 but alarm is at, say, 5, the
     * alarm stream is used. If both are 0, it falls back to media.
     */
    private static AudioAttributes selectAudioAttributes(AudioManager audioManager) {
        if (audioManager != null) {
            int mediaVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int alarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
            if (mediaVolume > 0) {
                return new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build();
            } else if (alarmVolume > 0) {
                return new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build();
            }
        }
        return new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build();
    }

    /**
     * The manager is stored even if the focus request later throws, so stop() still tries to
     * abandon focus.
     */
    private static void requestFocus(AudioManager audioManager, AudioAttributes attrs) {
        if (audioManager == null) return;
        activeAudioManager = audioManager;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activeFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(attrs)
                    .setOnAudioFocusChangeListener(new AudioFocusListener())
                    .build();
                audioManager.requestAudioFocus(activeFocusRequest);
            } else {
                // Before Android O, focus is requested per stream, so the alarm usage maps to
                // STREAM_ALARM and every other usage maps to STREAM_MUSIC.
                int stream = attrs.getUsage() == AudioAttributes.USAGE_ALARM
                        ? AudioManager.STREAM_ALARM
                        : AudioManager.STREAM_MUSIC;
                audioManager.requestAudioFocus(null, stream, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
            }
        } catch (Exception ignored) {}
    }

    private static String sanitizeFileName(String input) {
        if (input == null || input.trim().isEmpty()) {
            return "";
        }
        String name = input.trim();
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, so " my tone.mp3 " becomes "my_tone.mp3" and a slash can never select
        // another directory.
        return name.replaceAll("[^a-zA-Z0-9._-]", "_");
    }

    public static void onAudioFocusChanged(int focusChange) {
        // Only the listener registered on Android O and later reaches this method.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            // Only stop on permanent loss — transient loss does not stop the sound
            stop();
        }
    }

    public static void onPlaybackCompleted(MediaPlayer mp) {
        stop();
    }

    public static boolean onPlaybackError(MediaPlayer mp, int what, int extra) {
        stop();
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        return true;
    }

    /**
     * This key is read from the "nn_native_reminders_prefs" preferences in play().
     */
    public static final String KEY_PLAY_IN_VIBRATE = "play_on_media_in_vibrate";

    private static String stripExtension(String s) {
        if (s == null) return "";
        String t = s.trim();
        int slash = t.lastIndexOf('/');
        if (slash >= 0) t = t.substring(slash + 1);
        int dot = t.lastIndexOf('.');
        // A dot at index 0 is not treated as an extension, so ".hidden" stays unchanged, while
        // "a.b.ogg" becomes "a.b".
        return dot > 0 ? t.substring(0, dot) : t;
    }

    private ReminderSoundPlayer() {}
}
