/*
 * Passes every focus change to ReminderSoundPlayer, which stops playback only on a permanent loss.
 */
package com.eltenor.notes;

import android.media.AudioManager;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    @Override
    public final void onAudioFocusChange(int i) {
        ReminderSoundPlayer.onAudioFocusChanged(i);
    }
}
