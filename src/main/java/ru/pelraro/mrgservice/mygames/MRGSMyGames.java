/*
 * Implements MyGames sign-in for the authentication interface. Login opens a web view through
 * MyGamesLoginController, swaps the returned authorization code for tokens, fetches the user
 * profile and hands the result back on the UI thread. Token data lives in authInfoOptional, and
 * setToken and resetToken mirror it to encrypted storage so a later constructor can load it. On
 * construction any stored token is refreshed; a failed refresh clears it and raises an external
 * logout, which is held as pending until a listener is registered. A single static instance is
 * kept, and createInstance must run before getInstance.
 */
package ru.pelraro.mrgservice.mygames;

import android.app.Activity;
import android.os.Bundle;

import java.util.List;

import ru.pelraro.mrgservice.AuthInfoStorage;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSSocial;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSAvatarCallback;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.mygames.request.RqCheck;
import ru.pelraro.mrgservice.mygames.request.RqRefreshToken;
import ru.pelraro.mrgservice.mygames.request.RqToken;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class MRGSMyGames implements MRGSAuthentication {
    private static final String SDK_NAME = "MyGames";

    /**
     * Replaced by every createInstance call and null until the first one.
     */
    private static MRGSMyGames self;
    /**
     * Set when a logout is raised before any listener exists; setOnExternalLogoutCallback delivers
     * it once and then clears the flag.
     */
    private boolean pendingExternalLogout;
    private Optional<ExternalLogoutCallback> externalLogoutCallback = Optional.empty();

    private final String clientId;
    private final String clientSecret;
    private final String redirectUri;
    /**
     * Handed to AuthInfoStorage.createMyGamesStorage on every save, load and clear, so all three
     * use the same value.
     */
    private final String encryptString;
    /**
     * Empty when logged out and present after a successful login or refresh. isLoggedIn also needs
     * a non-empty access token inside it.
     */
    private Optional<MRGSAuthInfo> authInfoOptional;

    private MRGSMyGames(String clientId, String clientSecret, String redirectUri, String encryptString) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.redirectUri = redirectUri;
        this.encryptString = encryptString;

        authInfoOptional = loadToken();
        if(authInfoOptional.isPresent()) {
            // The refresh reports back through a callback. On success the loaded token is
            // replaced; on failure it is cleared and a logout is raised.
            tryUpdateToken(authInfoOptional.get());
        }
    }

    /**
     * Each call builds a fresh instance, which loads and refreshes the stored token again, and
     * makes it the one getInstance returns.
     */
    public static MRGSMyGames createInstance(String clientId, String clientSecret, String redirectUri, String encryptString) {
        self = new MRGSMyGames(clientId, clientSecret, redirectUri, encryptString);
        return self;
    }

    public static MRGSMyGames getInstance() {
        // Without a prior createInstance this logs an error and returns null.
        if (self == null) {
            MRGSLog.error("MRGSMyGames not initialized!!!");
        }
        return self;
    }

    @Override
    public void login(MRGSLoginCallback callback) {
        // Login needs a current activity to host the dialog; without one the caller gets error 56
        // at once.
        Activity activity = MRGService.instance().getCurrentActivity();
        if (activity == null) {
            callback.onError(new MRGSError(56, "No activity attached"));
        } else {
            // LoginInterceptor wraps the caller's callback so the code-to-token exchange and the
            // user fetch finish before the caller hears of success.
            MyGamesLoginController.loginInWebView(activity, this.clientId, this.redirectUri, new LoginInterceptor(callback));
        }
    }

    @Override
    public void loginWithScopes(List<String> scopes, MRGSLoginCallback callback) {
        // The scopes list is not used, so the flow is the same as plain login.
        login(callback);
    }

    @Override
    public void logout() {
        this.authInfoOptional = Optional.empty();
        this.resetToken();
    }

    @Override
    public boolean isLoggedIn() {
        // An auth info whose access token is empty does not count as logged in.
        return this.authInfoOptional.isPresent() && !MRGSStringUtils.isEmpty(this.authInfoOptional.get().accessToken());
    }

    @Override
    public void setOnExternalLogoutCallback(ExternalLogoutCallback callback) {
        this.externalLogoutCallback = Optional.of(callback);
        // A logout raised before registration goes to the new listener right away, and only once.
        if(this.pendingExternalLogout) {
            callback.onUserLogout(this.getNetwork());
            this.pendingExternalLogout = false;
        }
    }

    @Override
    public MRGSAuthInfo getAuthInfo() {
        return this.authInfoOptional.orElse(null);
    }

    @Override
    public void getCurrentUser(UserCallback callback) {
        // When not logged in this fails with error 52 and sends no request.
        if(!this.isLoggedIn()) {
            callback.onError(new MRGSError(52, "User not logged in"));
            return;
        }

        String accessToken = this.authInfoOptional.get().accessToken();
        // Both outcomes are reposted through invokeInUiThread, so the caller's callback runs on
        // the UI thread.
        this.fetchUser(accessToken, new UserCallback() {
            @Override
            public void onSuccess(final MRGSUser user) {
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(user);
                    }
                });
            }

            @Override
            public void onError(final MRGSError error) {
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(error);
                    }
                });
            }
        });
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback) {
        this.getUserAvatar(user, callback, 0, 0);
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback, int width, int height) {
        // Every call fails with error 56, whatever size is asked for.
        callback.onError(new MRGSError(56, "Avatar not supported for MyGames login"));
    }

    @Override
    public MRGSAuthenticationNetwork getNetwork() {
        return MRGSAuthenticationNetwork.MRGSAuthenticationNetworkMyGames;
    }

    private void notifyAboutLogout() {
        // Goes to the registered listener if there is one; otherwise the logout is remembered in
        // pendingExternalLogout.
        if(this.externalLogoutCallback.isPresent()) {
            this.externalLogoutCallback.get().onUserLogout(this.getNetwork());
        } else {
            this.pendingExternalLogout = true;
        }
    }

    private void setToken(MRGSAuthInfo authInfo) {
        this.authInfoOptional = Optional.of(authInfo);
        // Memory and storage are updated together, so loadToken in a later constructor sees the
        // same auth info.
        AuthInfoStorage.createMyGamesStorage(this.encryptString).save(authInfo);
    }

    private void resetToken() {
        this.authInfoOptional = Optional.empty();
        AuthInfoStorage.createMyGamesStorage(this.encryptString).clear();
    }

    private Optional<MRGSAuthInfo> loadToken() {
        return AuthInfoStorage.createMyGamesStorage(this.encryptString).load();
    }

    private void sendUserInfoToMRGS(MRGSUser user) {
        Bundle bundle = user.toBundle("mygames");
        // Needs authInfoOptional to be present. The login path calls setToken before fetchUser, so
        // it is set by the time UserInterceptor gets here.
        bundle.putAll(this.authInfoOptional.get().toBundle());
        MRGSSocial.setUserInfo(bundle);
    }

    private void fetchToken(String tokenSecret, MRGSLoginCallback callback) {
        new RqToken(tokenSecret, this.clientId, this.clientSecret).getToken(callback);
    }

    private void fetchUser(String accessToken, UserCallback callback) {
        new RqCheck(accessToken, this.clientId, this.clientSecret).getUser(callback);
    }

    private void tryUpdateToken(MRGSAuthInfo authInfo) {
        // The stored tokenSecret is the refresh input. On success the new auth info replaces the
        // old one in both memory and storage.
        new RqRefreshToken(authInfo.tokenSecret(), this.clientId, this.clientSecret).getToken(new MRGSLoginCallback() {
            @Override
            public void onSuccess(MRGSCredentials credentials) {
                setToken(credentials.getAuthInfo());
            }

            @Override
            public void onError(MRGSError error) {
                // A failed refresh clears the stored token, which logs the user out, and then
                // tells listeners or marks the logout as pending.
                resetToken();
                notifyAboutLogout();
            }
        });
    }

    public static String getSdkName() {
        return SDK_NAME;
    }

    /**
     * Called first with the web view result and then again with the token exchange result. On the
     * first call the access token is empty and tokenSecret is filled, so fetchToken runs with this
     * object as its callback. On the second call the access token is filled, so the token is saved
     * and the user is fetched. If both fields are empty, neither branch runs and the caller is not
     * called.
     */
    private class LoginInterceptor implements MRGSLoginCallback {
        private final MRGSLoginCallback callback;

        LoginInterceptor(MRGSLoginCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(MRGSCredentials credentials) {
            if (!MRGSStringUtils.isEmpty(credentials.getAuthInfo().accessToken())) {
                MRGSSocial.onLogin("mygames");
                // setToken must come before fetchUser, because UserInterceptor's success path
                // reads authInfoOptional.
                setToken(credentials.getAuthInfo());
                fetchUser(credentials.getAuthInfo().accessToken(), new UserInterceptor(this.callback, credentials.getAuthInfo()));
            } else if (!MRGSStringUtils.isEmpty(credentials.getAuthInfo().tokenSecret())) {
                // The authorization code arrives in tokenSecret; exchange it for an access token
                fetchToken(credentials.getAuthInfo().tokenSecret(), this);
            }
        }

        @Override
        public void onError(final MRGSError error) {
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onError(error);
                }
            });
        }
    }

    /**
     * Last step of login: combines the fetched profile with the saved auth info to build the
     * credentials the caller receives.
     */
    private class UserInterceptor implements UserCallback {
        private final MRGSLoginCallback callback;
        private final MRGSAuthInfo authInfo;

        UserInterceptor(MRGSLoginCallback callback, MRGSAuthInfo authInfo) {
            this.callback = callback;
            this.authInfo = authInfo;
        }

        @Override
        public void onSuccess(MRGSUser user) {
            final MRGSCredentials credentials = new MRGSCredentials();
            credentials.setAuthInfo(this.authInfo);
            credentials.setUserId(user.userId());
            credentials.setUser(user);

            // The user info is reported to MRGSSocial before the caller is told of success.
            sendUserInfoToMRGS(user);

            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(credentials);
                }
            });
        }

        @Override
        public void onError(final MRGSError error) {
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onError(error);
                }
            });
        }
    }
}
