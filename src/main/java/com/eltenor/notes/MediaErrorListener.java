/*
 * Sends MediaPlayer errors to ReminderSoundPlayer, which stops playback and reports the error
 * handled.
 */
package com.eltenor.notes;

import android.media.MediaPlayer;

public final class MediaErrorListener implements MediaPlayer.OnErrorListener {
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        return ReminderSoundPlayer.onPlaybackError(mediaPlayer, what, extra);
    }
}
