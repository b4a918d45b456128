/*
 * Bridges the device's biometric prompt to the web layer as the BiometricAuth plugin. isAvailable
 * reports true only on API 28+ when a fingerprint, face or iris sensor is declared and the lock
 * screen is secured. authenticate rejects on older devices or when there is no activity; otherwise
 * it switches to the UI thread and shows a BiometricPrompt. Every outcome of the prompt itself
 * resolves the same call with a verified flag, plus cancelled or error details, so the JavaScript
 * side inspects the result rather than catching.
 */
package com.eltenor.notes;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "BiometricAuth")
public class BiometricPlugin extends Plugin {

    /**
     * Bound to the negative button, and dialog and which are ignored. Resolving with cancelled
     * true lets the caller tell a deliberate opt-out, such as choosing the password route, apart
     * from an error.
     */
    static void resolveCancelled(PluginCall call, DialogInterface dialog, int which) {
        JSObject out = new JSObject();
        out.put("verified", false);
        out.put("cancelled", true);
        call.resolve(out);
    }

    @PluginMethod
    public void isAvailable(PluginCall call) {
        boolean available = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && getContext() != null) {
            PackageManager pm = getContext().getPackageManager();
            boolean hasFp = pm.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
            // Face and iris feature flags exist only from API 29, so on API 28 only a fingerprint
            // sensor can make the device count as available.
            boolean hasFace = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && pm.hasSystemFeature(PackageManager.FEATURE_FACE);
            boolean hasIris = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && pm.hasSystemFeature(PackageManager.FEATURE_IRIS);
            
            KeyguardManager km = (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);
            // Sensor presence alone is not enough: it is combined with a secure lock screen, and a
            // null KeyguardManager counts as not secure.
            boolean isDeviceSecure = km != null && km.isDeviceSecure();
            
            available = (hasFp || hasFace || hasIris) && isDeviceSecure;
        }
        JSObject out = new JSObject();
        out.put("available", available);
        call.resolve(out);
    }

    @PluginMethod
    public void authenticate(PluginCall call) {
        // BiometricPrompt needs API 28 and a foreground activity; this is the only path in
        // authenticate that rejects instead of resolving.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || getActivity() == null) {
            call.reject("এই ফোনে বায়োমেট্রিক আনলক সাপোর্ট নেই");
            return;
        }

        String title = call.getString("title", "প্রাইভেট নোট আনলক করুন");
        String subtitle = call.getString("subtitle", "আপনার ফোনের ফিঙ্গারপ্রিন্ট বা ফেস লক ব্যবহার করুন");
        String cancelText = call.getString("cancelText", "পাসওয়ার্ড দিন");

        // The prompt is built and shown on the UI thread, and the call stays pending until one of
        // the callbacks or the catch block resolves it.
        getActivity().runOnUiThread(() -> {
            showBiometricPrompt(title, subtitle, cancelText, call);
        });
    }

    private void showBiometricPrompt(String title, String subtitle, String cancelText, PluginCall call) {
        try {
            CancellationSignal cancellationSignal = new CancellationSignal();
            BiometricPrompt.Builder builder = new BiometricPrompt.Builder(getContext())
                .setTitle(title)
                .setSubtitle(subtitle);
            
            builder.setNegativeButton(cancelText, getContext().getMainExecutor(),
                new PluginCallClickListener(call));
            
            BiometricPrompt prompt = builder.build();
            
            prompt.authenticate(cancellationSignal, getContext().getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    JSObject out = new JSObject();
                    out.put("verified", false);
                    // errString may be null, so a fixed default message is used and error is
                    // always a string.
                    out.put("error", errString != null ? errString.toString() : "বাতিল করা হয়েছে");
                    call.resolve(out);
                }

                // A non-matching attempt leaves the prompt open for another try, so nothing is
                // resolved here; only an error, cancellation or success ends the call.
                @Override
                public void onAuthenticationFailed() {
                }

                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    JSObject out = new JSObject();
                    out.put("verified", true);
                    call.resolve(out);
                }
            });
        } catch (Exception e) {
            // Builder or authenticate failures are reported as an unverified result carrying the
            // exception message, not as a rejection.
            JSObject out = new JSObject();
            out.put("verified", false);
            out.put("error", e.getMessage());
            call.resolve(out);
        }
    }
}
