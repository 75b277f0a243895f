package ru.pelraro.mrgservice.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Looper;
import android.webkit.WebView;

import java.util.function.UnaryOperator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.authentication.R;
import ru.pelraro.mrgservice.mygames.MRGSMyGames;
import ru.pelraro.mrgservice.stubs.MyGamesSignInServer;

/**
 * The game's side of a sign-in, under Robolectric: it sets up the core, signs a player in on the
 * MyGames page of the stand-in server in stubs/, reads the current user and logs out.
 * Run it with: mvn -q test -Dtest=LoginExample
 */
@RunWith(RobolectricTestRunner.class)
public class LoginExample {
    @Test
    public void play() throws Exception {
        MRGService.init(RuntimeEnvironment.getApplication());
        MyGamesSignInServer server = MyGamesSignInServer.start();
        try {
            server.addClient("example-game", "example-secret", "https://example.game/login");
            server.addUser(1001, "player_one");
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            MRGSMyGames myGames = MRGSMyGames.createInstance("example-game", "example-secret", "https://example.game/login", "example-key");

            Outcome login = new Outcome();
            myGames.login(login);
            playPage(activity, url -> server.signIn(url, 1001));
            MRGSCredentials credentials = (MRGSCredentials) login.await();
            System.out.println("Signed in: user " + credentials.getUserId() + " " + credentials.getUser().toBundle("mygames").getString("nickName")
                    + ", isLoggedIn " + myGames.isLoggedIn());

            Outcome current = new Outcome();
            myGames.getCurrentUser(current);
            MRGSUser user = (MRGSUser) current.await();
            System.out.println("Current user: " + user.userId() + " " + user.toBundle("mygames").getString("nickName"));

            myGames.logout();
            System.out.println("Logged out: isLoggedIn " + myGames.isLoggedIn());
        } finally {
            server.stop();
        }
    }

    /**
     * Plays the user on the page: the page's redirect for the URL that the login web view loaded
     * goes to the web view's client, as the browser would send it.
     */
    public static void playPage(Activity activity, UnaryOperator<String> page) {
        WebView webView = loginDialog(activity).getDialog().findViewById(R.id.webview);
        String redirect = page.apply(shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect);
    }

    public static DialogFragment loginDialog(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag("MRGSMyGames");
    }

    /**
     * What a callback was given: credentials, a user or an error.
     */
    public static class Outcome implements MRGSLoginCallback, MRGSAuthentication.UserCallback {
        private volatile Object value;

        @Override
        public void onSuccess(MRGSCredentials credentials) {
            value = credentials;
        }

        @Override
        public void onSuccess(MRGSUser user) {
            value = user;
        }

        @Override
        public void onError(MRGSError error) {
            value = error;
        }

        /**
         * Runs the main looper until the callback has been called, for ten seconds at most.
         */
        public Object await() throws InterruptedException {
            for (long end = System.currentTimeMillis() + 10000; value == null && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            return value;
        }
    }
}
