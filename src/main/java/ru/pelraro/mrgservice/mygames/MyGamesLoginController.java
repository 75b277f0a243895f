/*
 * Drives the web-based authorization step for MyGames. loginInWebView builds a
 * MyGamesLoginFragment whose arguments carry the client id, the redirect URL and a
 * LoginResultReceiver that wraps the caller's callback. The fragment builds a controller from
 * those arguments, loads getUrl and passes each navigation to shouldOverrideUrlLoading. When a
 * navigation starts with the redirect URL, the code and state are parsed and checked, the outcome
 * goes through the receiver and the dialog closes; pressing back sends a cancel instead. The
 * receiver runs on the main looper and turns the bundle into onSuccess or onError.
 */
package ru.pelraro.mrgservice.mygames;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.Locale;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.facebook.data.Utility;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

class MyGamesLoginController {
    /**
     * Result code sent with every bundle; onReceiveResult ignores any other code.
     */
    private static final int LOGIN_RESULT = 1233123;
    private static final String LOGIN_RESULT_RECEIVER_KEY = "LOGIN_RESULT_RECEIVER_KEY";
    private static final String LOGIN_RESPONSE_KEY = "LOGIN_RESPONSE";
    private static final String LOGIN_ERROR_KEY = "LOGIN_ERROR_KEY";
    private static final String CLIENT_ID_KEY = "CLIENT_ID_KEY";
    private static final String REDIRECT_URL = "REDIRECT_URL";
    private static final String BASE_URL = "https://account.my.games/oauth2";

    /**
     * A weak reference, so close checks for null before dismissing.
     */
    private final WeakReference<MyGamesLoginFragment> loginFragmentWeakRef;
    private final ResultReceiver resultReceiver;
    private String clientId;
    private String redirectUrl;


    /**
     * A random value drawn once per controller. It goes into the login URL and must come back
     * unchanged in the redirect, which ties the response to this request.
     */
    private String state = String.valueOf(MRGS.random(0, Integer.MAX_VALUE));

    MyGamesLoginController(MyGamesLoginFragment loginFragment, Bundle arguments) {
        loginFragmentWeakRef = new WeakReference<>(loginFragment);
        // ResultReceiver is Parcelable, which lets it ride in the fragment's arguments bundle.
        resultReceiver = arguments.getParcelable(LOGIN_RESULT_RECEIVER_KEY);
        clientId = arguments.getString(CLIENT_ID_KEY);
        redirectUrl = arguments.getString(REDIRECT_URL);
    }

    public static void loginInWebView(Activity activity, String clientId, String redirectUrl, MRGSLoginCallback callback) {
        MyGamesLoginFragment loginFragment = createLoginFragment(clientId, redirectUrl, callback);
        loginFragment.show(activity.getFragmentManager(), "MRGSMyGames");
    }

    private static MyGamesLoginFragment createLoginFragment(String clientId, String redirectUrl, MRGSLoginCallback callback) {
        MyGamesLoginFragment loginFragment = new MyGamesLoginFragment();
        LoginResultReceiver resultReceiver = new LoginResultReceiver(callback);

        Bundle arguments = new Bundle();
        arguments.putParcelable(LOGIN_RESULT_RECEIVER_KEY, resultReceiver);
        arguments.putString(CLIENT_ID_KEY, clientId);
        arguments.putString(REDIRECT_URL, redirectUrl);

        loginFragment.setArguments(arguments);

        return loginFragment;
    }

    boolean shouldOverrideUrlLoading(String url) {
        if (url.startsWith(this.redirectUrl)) {
            try {
                sendLoginResultToReceiver(tryParseResult(url));
            } catch (ParseException ex) {
                // A parse failure reaches the caller as error 55, carrying the exception message.
                sendLoginResultToReceiver(new MRGSError(55, ex.getMessage()));
            }
            close();
            return true;
        }
        return false;
    }

    private MRGSAuthInfo tryParseResult(String url) throws ParseException {
        Bundle params = Utility.parseResponseUri(url);
        String state = params.getString("state");
        String code = params.getString("code");
        // The checks run in order: missing state, then missing code, then a state mismatch. Each
        // one throws ParseException with offset 0.
        if (MRGSStringUtils.isEmpty(state)) {
            throw new ParseException("Can not find state in response", 0);
        }
        if (MRGSStringUtils.isEmpty(code)) {
            throw new ParseException("Can not find code in response", 0);
        }
        if (!state.equals(this.state)) {
            throw new ParseException(String.format(Locale.US, "State %s does not match original %s", state, this.state), 0);
        }
        // The code is stored with an empty access token and 0L. LoginInterceptor sees the empty
        // access token and exchanges the code for tokens.
        return new MRGSAuthInfo(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkMyGames, "", code, 0L);
    }

    String getUrl() {
        return createUrlPath();
    }

    void dismiss() {
        // Error 51 marks a user cancel; it is sent when back is pressed.
        sendLoginResultToReceiver(new MRGSError(51, "User canceled login"));
    }

    private void close() {
        MyGamesLoginFragment loginFragment = loginFragmentWeakRef.get();
        if (loginFragment != null) {
            loginFragment.dismiss();
        }
    }

    private void sendLoginResultToReceiver(MRGSError error) {
        Bundle bundle = new Bundle();
        // A null error still sends an empty bundle, which the receiver reports as a cancel (51).
        if (error != null) {
            bundle.putParcelable(LOGIN_ERROR_KEY, error);
        }
        this.resultReceiver.send(LOGIN_RESULT, bundle);
    }

    private void sendLoginResultToReceiver(MRGSAuthInfo response) {
        Bundle bundle = new Bundle();
        if (response != null) {
            bundle.putParcelable(LOGIN_RESPONSE_KEY, response);
        }
        this.resultReceiver.send(LOGIN_RESULT, bundle);
    }

    private String createUrlPath() {
        // Only the redirect URL is URL-encoded; client id and state go in as they are. With client
        // id 42 and state 77 the result is
        // BASE_URL?client_id=42&response_type=code&redirect_uri=<encoded redirect>&state=77.
        return String.format(Locale.US, "%s?client_id=%s&response_type=code&redirect_uri=%s&state=%s",
                MyGamesLoginController.BASE_URL, this.clientId, Utility.encodeUrl(this.redirectUrl), this.state);
    }

    private static class LoginResultReceiver extends ResultReceiver {
        private final MRGSLoginCallback callback;

        LoginResultReceiver(MRGSLoginCallback callback) {
            // The handler on the main looper makes onReceiveResult, and so the callback, run on
            // the main thread.
            super(new Handler(Looper.getMainLooper()));
            this.callback = callback;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == LOGIN_RESULT) {
                MRGSAuthInfo authInfo = resultData.getParcelable(LOGIN_RESPONSE_KEY);

                MRGSCredentials credentials = new MRGSCredentials();
                credentials.setAuthInfo(authInfo);

                // A response takes priority. The error is read only when the response is missing,
                // and with neither present the caller gets a cancel (51).
                if (authInfo != null) {
                    this.callback.onSuccess(credentials);
                } else {
                    MRGSError error = resultData.getParcelable(LOGIN_ERROR_KEY);
                    if (error != null) {
                        this.callback.onError(error);
                    } else {
                        this.callback.onError(new MRGSError(51, "User canceled login"));
                    }
                }
            }
        }
    }
}
