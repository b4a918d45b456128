/*
 * Robolectric tests for the edge cases of the voice, biometric and settings plugins. Each test
 * launches MainActivity with start() and sends plugin calls as the web page would, through post,
 * call or data. It then reads back the fromNative replies that TestBase records. When a result
 * depends on another activity or a permission dialog, the test feeds that result back through the
 * shadow activity. It then runs idle() so the plugin's reply reaches the recorded scripts.
 */
package com.eltenor.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class AppRulesTest extends TestBase {
    @Test
    public void dictateCancelledResolvesEmptyAndWithoutARecognizerRejects() throws Exception {
        start();
        String id = post("VoiceInput", "dictate", null);
        // The dictate call started a recognizer activity for result. Answering RESULT_CANCELED
        // with no data makes the plugin resolve with an empty text instead of leaving the call
        // open.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("", replies(id).get(0).getJSObject("data").getString("text"));
        // With activity checking on, the shadow package manager only starts intents that resolve.
        // No recognizer is registered, so the second dictate call fails.
        shadowOf(app).checkActivities(true);
        assertFalse(call("VoiceInput", "dictate", null).getBool("success"));
    }

    @Test
    public void deniedMicPermissionResolvesNotGranted() throws Exception {
        start();
        String id = post("VoiceInput", "ensureMicPermission", null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Passing back the request's own code and permissions matches the pending call. Only the
        // grant array says denied, and the plugin resolves granted false rather than rejecting.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        idle();
        assertFalse(replies(id).get(0).getJSObject("data").getBool("granted"));
    }

    @Test
    public void biometricsNeedBothASensorAndASecureLockScreen() throws Exception {
        start();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FACE, true);
        // A face sensor alone is not enough: the keyguard is not yet secure, so available stays
        // false until the device is marked secure.
        assertFalse(data("BiometricAuth", "isAvailable", null).getBool("available"));
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        assertTrue(data("BiometricAuth", "isAvailable", null).getBool("available"));
        // Removing the only sensor turns availability off again even with a secure lock screen, so
        // both conditions are read on each call.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FACE, false);
        assertFalse(data("BiometricAuth", "isAvailable", null).getBool("available"));
    }

    @Test
    public void exactAlarmSettingsFallBackToAppDetailsThenReject() throws Exception {
        start();
        // At first nothing resolves, so neither the exact-alarm screen nor the app-details
        // fallback can open, and the call rejects.
        shadowOf(app).checkActivities(true);
        assertFalse(call("CustomSound", "openExactAlarmSettings", null).getBool("success"));
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.eltenor.notes"));
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "Details";
        // A resolver is registered only for this package's app-details intent. The fallback can
        // then resolve while the exact-alarm screen still does not.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(details, settings);
        assertTrue(data("CustomSound", "openExactAlarmSettings", null).getBool("ok"));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started().getAction());
    }
}
