/*
 * Launching from the launcher intent must register four plugins on the bridge: CustomSound,
 * VoiceInput, BiometricAuth and SocialLogin. Each must be under the name the web page calls and
 * backed by the expected class.
 */
package com.eltenor.notes;

import static org.junit.Assert.assertTrue;

import ee.forgr.capacitor.social.login.SocialLoginPlugin;

import org.junit.Test;

public class StartTest extends TestBase {
    @Test
    public void launcherStartsTheBridgeWithEveryPlugin() {
        start();
        assertTrue(bridge.getPlugin("CustomSound").getInstance() instanceof CustomSoundPlugin);
        assertTrue(bridge.getPlugin("VoiceInput").getInstance() instanceof VoicePlugin);
        assertTrue(bridge.getPlugin("BiometricAuth").getInstance() instanceof BiometricPlugin);
        assertTrue(bridge.getPlugin("SocialLogin").getInstance() instanceof SocialLoginPlugin);
    }
}
