/*
 * Stops reminder playback when the sound ends, which releases its resources and runs the pending
 * callback.
 */
package com.eltenor.notes;

import android.media.MediaPlayer;

public final class CompletionListener implements MediaPlayer.OnCompletionListener {
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        ReminderSoundPlayer.onPlaybackCompleted(mediaPlayer);
    }
}
