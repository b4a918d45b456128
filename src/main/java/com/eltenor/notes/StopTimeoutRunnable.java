/*
 * Posted as the 25-second cutoff; it calls ReminderSoundPlayer.stop() when it runs.
 */
package com.eltenor.notes;

public final class StopTimeoutRunnable implements Runnable {
    @Override
    public void run() {
        ReminderSoundPlayer.stop();
    }
}
