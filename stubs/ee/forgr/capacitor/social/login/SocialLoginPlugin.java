/*
 * Stand-in for the SocialLogin Capacitor plugin (a sign-in service, not rebuilt here): it is
 * registered with the bridge as "SocialLogin", logs each sign-in result that MainActivity forwards
 * and signs nobody in.
 */
package ee.forgr.capacitor.social.login;

import android.content.Intent;
import android.util.Log;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SocialLogin")
public class SocialLoginPlugin extends Plugin {

    public void handleGoogleLoginIntent(int requestCode, Intent intent) {
        Log.i("SocialLogin", "handleGoogleLoginIntent requestCode=" + requestCode + " (stand-in: no sign-in)");
    }
}
