/*
 * Stand-in for the SocialLogin plugin's marker interface (a sign-in service, not rebuilt here):
 * the activity that forwards sign-in results implements it.
 */
package ee.forgr.capacitor.social.login;

public interface ModifiedMainActivityForSocialLoginPlugin {
    void IHaveModifiedTheMainActivityForTheUseWithSocialLoginPlugin();
}
