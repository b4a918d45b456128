/*
 * Exposes speech dictation and a microphone permission check to the web layer as the "VoiceInput"
 * Capacitor plugin. dictate() launches the system speech recognizer. Its result comes back through
 * speechResultCallback, which resolves with the top match or an empty string.
 * ensureMicPermission() resolves at once when the microphone alias is granted; otherwise it
 * requests it and resolves in micPermsCallback. The callback names passed as strings must match
 * the annotated method names.
 */
package com.eltenor.notes;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;

@CapacitorPlugin(
    name = "VoiceInput",
    permissions = {
        @Permission(alias = "microphone", strings = {Manifest.permission.RECORD_AUDIO})
    }
)
public class VoicePlugin extends Plugin {

    @PermissionCallback
    private void micPermsCallback(PluginCall call) {
        // The call always resolves, with granted false on denial, and is never rejected.
        boolean granted = getPermissionState("microphone") == PermissionState.GRANTED;
        JSObject ret = new JSObject();
        ret.put("granted", granted);
        call.resolve(ret);
    }

    @ActivityCallback
    private void speechResultCallback(PluginCall call, ActivityResult result) {
        // The call can be null here, for example when it is no longer held when the activity
        // returns.
        if (call == null) return;
        String text = "";
        // Cancellation or a missing intent resolves with an empty text instead of rejecting.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            ArrayList<String> matches = result.getData().getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (matches != null && !matches.isEmpty()) {
                // Only the first entry of the recognizer's result list is returned.
                text = matches.get(0);
            }
        }
        JSObject ret = new JSObject();
        ret.put("text", text);
        call.resolve(ret);
    }

    @PluginMethod
    public void dictate(PluginCall call) {
        // Both options are optional; when they are absent, the Bangladesh Bengali tag and a
        // built-in prompt are used.
        String lang = call.getString("lang", "bn-BD");
        String prompt = call.getString("prompt", "এখন কথা বলুন...");
        
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, lang);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);

        try {
            // The string names the @ActivityCallback method that receives the recognizer's result
            // for this call.
            startActivityForResult(call, intent, "speechResultCallback");
        } catch (Exception e) {
            // Launching fails when no activity can handle the recognize intent, and the call is
            // rejected with a fixed message.
            call.reject("\u098f\u0987 \u09ab\u09cb\u09a8\u09c7 \u0997\u09c1\u0997\u09b2 \u09ad\u09df\u09c7\u09b8 \u099f\u09be\u0987\u09aa\u09bf\u0982 \u09b8\u09be\u09b0\u09cd\u09ad\u09bf\u09b8 \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u09df\u09a8\u09bf");
        }
    }

    @PluginMethod
    public void ensureMicPermission(PluginCall call) {
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            JSObject ret = new JSObject();
            ret.put("granted", true);
            call.resolve(ret);
        } else {
            requestPermissionForAlias("microphone", call, "micPermsCallback");
        }
    }
}
