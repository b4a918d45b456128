/*
 * Sends MediaPlayer errors to ReminderSoundPlayer, which stops playback and reports the error
 * handled.
 */
package com.eltenor.notes;

import android.media.MediaPlayer;

public final class MediaErrorListener implements MediaPlayer.OnErrorListener {
    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int i, int i2) {
        return ReminderSoundPlayer.onPlaybackError(mediaPlayer, i, i2);
    }
}
