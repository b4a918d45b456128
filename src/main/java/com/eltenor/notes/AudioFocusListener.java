/*
 * Passes every focus change to ReminderSoundPlayer, which stops playback only on a permanent loss.
 */
package com.eltenor.notes;

import android.media.AudioManager;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    @Override
    public void onAudioFocusChange(int focusChange) {
        ReminderSoundPlayer.onAudioFocusChanged(focusChange);
    }
}
