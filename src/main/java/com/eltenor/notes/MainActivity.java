/*
 * Hosts the Capacitor bridge and registers the app's own plugins. It turns reminder notification
 * intents into sound stops, notification cancels and reminderAction events sent through
 * CustomSoundPlugin. It also forwards sign-in results within the GoogleProvider request-code range
 * to the SocialLogin plugin. Back presses go first to a JavaScript hook, and only if the page does
 * not handle them is the task sent to the background.
 */
package com.eltenor.notes;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.PluginHandle;

import ee.forgr.capacitor.social.login.GoogleProvider;
import ee.forgr.capacitor.social.login.ModifiedMainActivityForSocialLoginPlugin;
import ee.forgr.capacitor.social.login.SocialLoginPlugin;

public class MainActivity extends BridgeActivity implements ModifiedMainActivityForSocialLoginPlugin {

    /**
     * Empty marker method required by the ModifiedMainActivityForSocialLoginPlugin interface.
     */
    @Override
    public void IHaveModifiedTheMainActivityForTheUseWithSocialLoginPlugin() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only codes in the provider's range, with the minimum inclusive and the maximum
        // exclusive, are forwarded, and only when the registered SocialLogin handle really holds a
        // SocialLoginPlugin.
        if (requestCode >= GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MIN &&
            requestCode < GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MAX) {
            PluginHandle pluginHandle = getBridge().getPlugin("SocialLogin");
            if (pluginHandle != null) {
                Object instance = pluginHandle.getInstance();
                if (instance instanceof SocialLoginPlugin) {
                    ((SocialLoginPlugin) instance).handleGoogleLoginIntent(requestCode, data);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Custom plugins must be registered before super.onCreate builds the bridge, or JavaScript
        // cannot reach them.
        registerPlugin(CustomSoundPlugin.class);
        registerPlugin(VoicePlugin.class);
        registerPlugin(BiometricPlugin.class);
        super.onCreate(savedInstanceState);

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (getBridge() != null && getBridge().getWebView() != null) {
                    // evaluateJavascript passes back the JSON form of the return value, so only a
                    // literal true means the page consumed the back press. False, null or a
                    // missing hook sends the task to the background instead of finishing the
                    // activity.
                    getBridge().getWebView().evaluateJavascript(
                        "(function(){ return window.__nnHandleBack ? window.__nnHandleBack() : false; })()",
                        value -> {
                            if (!"true".equals(value) && !isFinishing()) {
                                moveTaskToBack(true);
                            }
                        }
                    );
                } else if (!isFinishing()) {
                    moveTaskToBack(true);
                }
            }
        });
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent rather than the launch
        // one.
        setIntent(intent);
        handleReminderIntent(intent);
    }

    private void handleReminderIntent(Intent intent) {
        if (intent == null) return;
        
        // 1. Stop the active reminder sound if requested
        if (intent.getBooleanExtra("nn_stop_sound", false)) {
            ReminderSoundPlayer.stop();
        }

        // 2. Cancel notification if ID provided
        int notifId = intent.getIntExtra("nn_notif_id", 0);
        // Zero, the default when the extra is absent, means there is nothing to cancel.
        if (notifId != 0) {
            NotificationManager nm =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(notifId);
        }

        // 3. Dispatch action to JS
        String taskId = intent.getStringExtra("nn_task_id");
        String action = intent.getStringExtra("nn_action");
        // Test reminders are excluded, and a missing or empty action is sent as open.
        if (taskId != null && !taskId.isEmpty() && !"__test__".equals(taskId)) {
            CustomSoundPlugin.dispatchActionToJs(this, taskId, (action != null && !action.isEmpty()) ? action : "open");
        }
    }
}
