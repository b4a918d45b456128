/*
 * Robolectric tests of the main native paths the web page relies on: back handling, sign-in
 * results, exact-alarm and notification settings, tone storage, file export, dictation, the mic
 * permission and biometric prompts. Every plugin call goes through TestBase's post, call or data,
 * so it takes the same bridge message route as a real page call. Asynchronous results are injected
 * through the shadow activity, package manager or prompt. After each injection, idle() drains the
 * main looper so the reply can be read with replies().
 */
package com.eltenor.notes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.util.Base64;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

public class AppTest extends TestBase {
    /**
     * The bytes include 0 and -1, so each round trip shows that base64 decoding and file writing
     * keep non-text bytes unchanged.
     */
    static final byte[] BYTES = {'n', 'o', 't', 'e', 's', 0, -1};
    /**
     * The tone and export calls accept base64 wrapped in a data URL. ReminderRulesTest passes
     * plain base64 to the same call, so both forms are read.
     */
    static final String DATA_URL = "data:application/octet-stream;base64," + Base64.encodeToString(BYTES, Base64.NO_WRAP);

    /**
     * Reads the whole stream and always closes it. The try on an existing variable needs Java 9 or
     * later.
     */
    static byte[] read(InputStream in) throws Exception {
        try (in) {
            return in.readAllBytes();
        }
    }

    @Test
    public void backPressKeepsTheAppOnlyWhenThePageSaysTrue() {
        // Each answer runs on a freshly started activity, so the moved-to-back flag of one round
        // cannot leak into the next.
        for (String answer : new String[] {"true", "false", "null"}) {
            // The first round has no controller yet. Later rounds tear down the previous activity
            // before start() replaces the controller field.
            if (controller != null) controller.pause().stop().destroy();
            start().getOnBackPressedDispatcher().onBackPressed();
            assertTrue(shadowOf(bridge.getWebView()).getLastEvaluatedJavascript().contains("window.__nnHandleBack()"));
            // The back press evaluates window.__nnHandleBack() and waits. The test answers as the
            // page would, with the string its JS result serializes to.
            shadowOf(bridge.getWebView()).getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
            // Only "true" keeps the app in front; "false" and "null" both move the task back. In
            // no case does the activity finish.
            assertEquals(answer, !"true".equals(answer), shadowOf(activity).isTaskMovedToBack());
            assertFalse(activity.isFinishing());
        }
    }

    @Test
    public void signInResultsInGoogleProvidersRangeReachSocialLogin() {
        start();
        // Request codes 9099 and 9200 are not passed on, so nothing is logged under SocialLogin
        // for them. 9100 is passed on and logged with its code.
        activity.onActivityResult(9099, Activity.RESULT_OK, new Intent());
        activity.onActivityResult(9200, Activity.RESULT_OK, new Intent());
        assertTrue(ShadowLog.getLogsForTag("SocialLogin").isEmpty());
        activity.onActivityResult(9100, Activity.RESULT_OK, new Intent());
        assertTrue(ShadowLog.getLogsForTag("SocialLogin").get(0).msg.contains("requestCode=9100"));
    }

    @Test
    public void exactAlarmPermissionIsReportedAndItsScreenOpened() throws Exception {
        start();
        // This flag is static in the shadow; host() resets it to true before each test.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        // The string comparison also fixes key order: granted comes first, then needsPermission.
        assertEquals("{\"granted\":false,\"needsPermission\":true}", data("CustomSound", "checkExactAlarmPermission", null).toString());
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertEquals("{\"granted\":true,\"needsPermission\":false}", data("CustomSound", "checkExactAlarmPermission", null).toString());
        // Even with exact alarms allowed, the call opens the request screen, addressed to this
        // package by a package: URI.
        assertTrue(data("CustomSound", "openExactAlarmSettings", null).getBool("ok"));
        Intent screen = started();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, screen.getAction());
        assertEquals("package:com.eltenor.notes", screen.getDataString());
    }

    @Test
    public void notificationSettingsOpenTheChannelOrTheAppScreen() throws Exception {
        start();
        // With no options the channel id defaults to nn_rem_alarm_v4, so the channel-specific
        // screen opens.
        data("CustomSound", "openNotificationSettings", null);
        Intent screen = started();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, screen.getAction());
        assertEquals("nn_rem_alarm_v4", screen.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        assertEquals("com.eltenor.notes", screen.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        // An empty channelId counts as none, and the app-wide notification screen opens instead.
        data("CustomSound", "openNotificationSettings", o("channelId", ""));
        screen = started();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, screen.getAction());
        assertEquals("com.eltenor.notes", screen.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void alarmTonesAreStoredUnderTheSanitizedNameAndDeleted() throws Exception {
        start();
        // Surrounding spaces are trimmed and the inner space becomes an underscore. So " my
        // tone.mp3 " is stored as my_tone.mp3 under files/custom_sounds.
        JSObject stored = data("CustomSound", "registerSoundChannel", o("fileName", " my tone.mp3 ", "base64Data", DATA_URL));
        assertEquals("my_tone.mp3", stored.getString("fileName"));
        File file = new File(app.getFilesDir(), "custom_sounds/my_tone.mp3");
        assertArrayEquals(BYTES, Files.readAllBytes(file.toPath()));
        // Delete sanitizes the name the same way, so passing the raw name removes the stored file.
        data("CustomSound", "deleteSoundChannel", o("fileName", " my tone.mp3 "));
        assertFalse(file.exists());
        JSObject missing = call("CustomSound", "registerSoundChannel", o("fileName", "x.mp3"));
        assertEquals("Missing base64Data", missing.getJSObject("error").getString("message"));
    }

    @Test
    public void exportsAreSavedToDownloadsOrSharedThroughTheFileProvider() throws Exception {
        start();
        // Mode download writes through MediaStore into Downloads. The query below finds the row by
        // display name and reads its bytes back.
        JSObject saved = data("CustomSound", "saveAndShareFile", o("fileName", "a.json", "mimeType", "application/json", "base64Data", DATA_URL, "mode", "download"));
        assertTrue(saved.getBool("savedToDownloads"));
        try (Cursor c = app.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, new String[] {MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[] {"a.json"}, null)) {
            assertTrue(c.moveToFirst());
            // Download rows are addressed by appending their _ID to the collection URI.
            Uri uri = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getString(0));
            assertArrayEquals(BYTES, read(app.getContentResolver().openInputStream(uri)));
        }

        // Without a mode the file is shared. A chooser wraps an inner intent whose EXTRA_STREAM is
        // a FileProvider URI.
        assertTrue(data("CustomSound", "saveAndShareFile", o("fileName", "b.json", "base64Data", DATA_URL)).getBool("shared"));
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri shared = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        // The file sits under the provider's exports path with its given name. Reading it through
        // the content resolver shows the provider serves the same bytes.
        assertEquals("content://com.eltenor.notes.fileprovider/exports/b.json", shared.toString());
        assertArrayEquals(BYTES, read(app.getContentResolver().openInputStream(shared)));
        // With no file name and no data, the download call rejects.
        assertFalse(call("CustomSound", "saveAndShareFile", o("mode", "download")).getBool("success"));
    }

    @Test
    public void dictateResolvesTheFirstMatch() throws Exception {
        start();
        String id = post("VoiceInput", "dictate", o("lang", "en-US"));
        // The plugin starts the recognizer for result and keeps the call open until that result
        // comes back.
        ShadowActivity.IntentForResult speech = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.getAction());
        assertEquals("en-US", speech.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // The recognizer returns two candidates, and the plugin resolves with only the first, "a".
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("a", "b")));
        shadowOf(activity).receiveResult(speech.intent, Activity.RESULT_OK, result);
        idle();
        assertEquals("a", replies(id).get(0).getJSObject("data").getString("text"));
    }

    @Test
    public void micPermissionIsGrantedAtOnceOrAfterTheRequest() throws Exception {
        start();
        String id = post("VoiceInput", "ensureMicPermission", null);
        // Without the permission the call stays pending, with no reply until the request result
        // arrives.
        assertTrue(replies(id).isEmpty());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        // Granting in the shadow app as well as reporting GRANTED keeps the later self-check
        // consistent with the callback.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        assertTrue(replies(id).get(0).getJSObject("data").getBool("granted"));
        // Once the permission is granted, a second call resolves at once.
        assertTrue(data("VoiceInput", "ensureMicPermission", null).getBool("granted"));
    }

    @Test
    public void biometricsAreAvailableWithASensorAndASecureLockScreen() throws Exception {
        start();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        assertTrue(data("BiometricAuth", "isAvailable", null).getBool("available"));
    }

    @Test
    public void authenticateResolvesEveryOutcomeOfThePrompt() throws Exception {
        start();
        String ok = post("BiometricAuth", "authenticate", null);
        // Each authenticate call shows a new prompt that the shadow treats as the current session,
        // so each outcome is simulated right after its post.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertEquals("{\"verified\":true}", replies(ok).get(0).getJSObject("data").toString());

        String error = post("BiometricAuth", "authenticate", null);
        // An error resolves rather than rejects, with verified false and the prompt's error
        // string.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many tries");
        idle();
        assertEquals("{\"verified\":false,\"error\":\"Too many tries\"}", replies(error).get(0).getJSObject("data").toString());

        String cancel = post("BiometricAuth", "authenticate", o("cancelText", "Password"));
        BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        assertEquals("Password", prompt.getNegativeButtonText());
        // The shadow has no way to press the negative button, so its listener is read from
        // BiometricPrompt's private fields. It must be PluginCallClickListener so the click
        // reaches the pending call.
        Object button = ReflectionHelpers.getField(prompt, "mNegativeButtonInfo");
        DialogInterface.OnClickListener listener = ReflectionHelpers.getField(button, "listener");
        assertTrue(listener instanceof PluginCallClickListener);
        // Pressing the button resolves with cancelled true and no error key.
        listener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
        idle();
        assertEquals("{\"verified\":false,\"cancelled\":true}", replies(cancel).get(0).getJSObject("data").toString());
    }
}
