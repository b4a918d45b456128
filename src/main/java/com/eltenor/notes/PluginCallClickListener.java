/*
 * Forwards a dialog button click, together with the held plugin call, the dialog and the button
 * index, to BiometricPlugin.resolveCancelled.
 */
package com.eltenor.notes;

import android.content.DialogInterface;

import com.getcapacitor.PluginCall;

public final class PluginCallClickListener implements DialogInterface.OnClickListener {
    public final PluginCall call;

    public PluginCallClickListener(PluginCall call) {
        this.call = call;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        BiometricPlugin.resolveCancelled(this.call, dialog, which);
    }
}
