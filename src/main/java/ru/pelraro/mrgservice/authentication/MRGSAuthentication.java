/*
 * Declares the calls a sign-in network offers: login with or without scopes, logout and login
 * state, the token, the current user and avatars. Each call answers through the nested callback
 * interfaces or through MRGSAvatarCallback.
 */
package ru.pelraro.mrgservice.authentication;

import java.util.List;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSUser;

/**
 * A sign-in network as the game calls it.
 */
public interface MRGSAuthentication {
    void login(MRGSLoginCallback callback);

    void loginWithScopes(List<String> scopes, MRGSLoginCallback callback);

    void logout();

    boolean isLoggedIn();

    void setOnExternalLogoutCallback(ExternalLogoutCallback callback);

    MRGSAuthInfo getAuthInfo();

    void getCurrentUser(UserCallback callback);

    void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback);

    void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback, int width, int height);

    MRGSAuthenticationNetwork getNetwork();

    /**
     * Receives either the user or an error from getCurrentUser.
     */
    interface UserCallback {
        void onSuccess(MRGSUser user);

        void onError(MRGSError error);
    }

    interface ExternalLogoutCallback {
        void onUserLogout(MRGSAuthenticationNetwork network);
    }
}
