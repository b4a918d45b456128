/*
 * Stand-in for the SocialLogin plugin's Google provider (a sign-in service, not rebuilt here):
 * only the request-code range that MainActivity forwards to SocialLoginPlugin.
 */
package ee.forgr.capacitor.social.login;

public class GoogleProvider {
    /** First request code of the Google sign-in range (inclusive). */
    public static final int REQUEST_AUTHORIZE_GOOGLE_MIN = 9100;
    /** End of the Google sign-in range (exclusive). */
    public static final int REQUEST_AUTHORIZE_GOOGLE_MAX = 9200;
}
