/*
 * Drives MRGSMyGames end to end under Robolectric against a MyGamesSignInServer started for each
 * test. Each test starts with client game at REDIRECT, user 7 named alice and a resumed activity
 * to host the login dialog. login starts a sign-in, lets the page function answer the URL the
 * dialog's web view loaded, and waits on an Outcome; stored reads the encrypted entry back. The
 * tests then change the server, the client secret or the network state and check the error code or
 * the stored token.
 */
package ru.pelraro.mrgservice.mygames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.mrgservice.example.LoginExample.loginDialog;
import static ru.pelraro.mrgservice.example.LoginExample.playPage;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import ru.pelraro.mrgservice.AuthInfoStorage;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.example.LoginExample.Outcome;
import ru.pelraro.mrgservice.stubs.MyGamesSignInServer;

@RunWith(RobolectricTestRunner.class)
public class MRGSMyGamesTest {
    /**
     * Must equal the address registered with the server in setUp and the one passed to
     * createInstance.
     */
    private static final String REDIRECT = "https://game.test/auth";
    /**
     * The encrypt string for every instance here; stored() opens the storage with it, so it reads
     * what MRGSMyGames saved.
     */
    private static final String KEY = "encrypt";

    private MyGamesSignInServer server;
    private ActivityController<Activity> activityController;

    /**
     * MRGService.init comes first so that storage and device checks have a context. setup()
     * resumes the activity, so it is the current activity when login looks for one.
     */
    @Before
    public void setUp() throws Exception {
        MRGService.init(RuntimeEnvironment.getApplication());
        server = MyGamesSignInServer.start();
        server.addClient("game", "secret", REDIRECT);
        server.addUser(7, "alice");
        activityController = Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * login must run before playPage, which idles the main looper to find the dialog and its web
     * view; await then keeps the looper running until a callback arrives.
     */
    private Object login(MRGSMyGames myGames, UnaryOperator<String> page) throws InterruptedException {
        Outcome outcome = new Outcome();
        myGames.login(outcome);
        playPage(activityController.get(), page);
        return outcome.await();
    }

    private MRGSCredentials signIn(MRGSMyGames myGames) throws InterruptedException {
        return (MRGSCredentials) login(myGames, url -> server.signIn(url, 7));
    }

    /**
     * Throws ClassCastException when the outcome is not an MRGSError, for example credentials from
     * a login that was expected to fail.
     */
    private static int code(Object error) {
        return ((MRGSError) error).getErrorCode();
    }

    /**
     * Waits for background work, for ten seconds at most.
     */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Unlike Outcome.await, this does not run the main looper, and it returns quietly on
        // timeout, so the assertion after each call is what fails.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
    }

    private static MRGSAuthInfo stored() {
        // Null when nothing is stored or the entry does not decrypt under KEY.
        return AuthInfoStorage.createMyGamesStorage(KEY).load().orElse(null);
    }

    @Test
    public void createInstanceReplacesTheSharedInstance() throws Exception {
        // Clears the private static field by reflection so the first check starts with no
        // instance; renaming that field breaks this test.
        Field self = MRGSMyGames.class.getDeclaredField("self");
        self.setAccessible(true);
        self.set(null, null);
        assertNull(MRGSMyGames.getInstance());

        MRGSMyGames.createInstance("game", "secret", REDIRECT, KEY);
        // Each createInstance replaces the shared instance, so getInstance returns the latest one.
        MRGSMyGames second = MRGSMyGames.createInstance("game", "secret", REDIRECT, KEY);
        assertSame(second, MRGSMyGames.getInstance());
    }

    @Test
    public void loginThroughThePageGivesTheUserAndStoresTheToken() throws Exception {
        MRGSMyGames myGames = MRGSMyGames.createInstance("game", "secret", REDIRECT, KEY);
        MRGSCredentials credentials = signIn(myGames);

        assertEquals("7", credentials.getUserId());
        assertEquals("alice", credentials.getUser().toBundle("mygames").getString("nickName"));
        assertTrue(myGames.isLoggedIn());
        // The token given to the callback is the one persisted under KEY.
        assertEquals(credentials.getAuthInfo().accessToken(), stored().accessToken());
        // The dialog fragment is gone once login has finished.
        assertNull(loginDialog(activityController.get()));
    }

    @Test
    public void aStoredSessionIsRefreshedAtStart() throws Exception {
        String first = signIn(MRGSMyGames.createInstance("game", "secret", REDIRECT, KEY)).getAuthInfo().accessToken();

        // A new instance with the same key finds the saved session and refreshes it without a
        // login; waitUntil polls until its access token differs from the first one.
        MRGSMyGames restored = MRGSMyGames.createInstance("game", "secret", REDIRECT, KEY);
        waitUntil(() -> !first.equals(restored.getAuthInfo().accessToken()));
        assertNotEquals(first, restored.getAuthInfo().accessToken());
        assertEquals(restored.getAuthInfo().accessToken(), stored().accessToken());
        Outcome current = new Outcome();
        restored.getCurrentUser(current);
        // The refreshed token must be enough for getCurrentUser to return user 7.
        assertEquals("7", ((MRGSUser) current.await()).userId());
    }

    @Test
    public void aFailedRefreshClearsStorageAndReportsOneExternalLogout() throws Exception {
        signIn(MRGSMyGames.createInstance("game", "secret", REDIRECT, KEY));

        // The same stored session but a wrong secret, so the refresh at start fails and the entry
        // is removed.
        MRGSMyGames restored = MRGSMyGames.createInstance("game", "wrong", REDIRECT, KEY);
        waitUntil(() -> stored() == null);
        assertNull(stored());
        assertFalse(restored.isLoggedIn());
        AtomicInteger logouts = new AtomicInteger();
        // A callback set after the failure must still be told once. Setting a second callback
        // below must not report the logout again, so the count stays 1.
        restored.setOnExternalLogoutCallback(network -> logouts.incrementAndGet());
        waitUntil(() -> logouts.get() > 0);
        restored.setOnExternalLogoutCallback(network -> logouts.incrementAndGet());
        assertEquals(1, logouts.get());

        signIn(MRGSMyGames.createInstance("game", "secret", REDIRECT, KEY));
        // With putProxyPageAt("/token") in effect, a restored instance must also drop the stored
        // session.
        server.putProxyPageAt("/token");
        MRGSMyGames.createInstance("game", "secret", REDIRECT, KEY);
        waitUntil(() -> stored() == null);
        assertNull(stored());
    }

    @Test
    public void logoutClearsMemoryAndStorage() throws Exception {
        MRGSMyGames myGames = MRGSMyGames.createInstance("game", "secret", REDIRECT, KEY);
        signIn(myGames);
        myGames.logout();

        assertFalse(myGames.isLoggedIn());
        assertNull(myGames.getAuthInfo());
        assertNull(stored());
    }

    @Test
    public void currentUserComesFromCheckAndNeedsALogin() throws Exception {
        MRGSMyGames myGames = MRGSMyGames.createInstance("game", "secret", REDIRECT, KEY);
        Outcome anonymous = new Outcome();
        myGames.getCurrentUser(anonymous);
        // With no login, getCurrentUser must end with code 52.
        assertEquals(52, code(anonymous.await()));

        signIn(myGames);
        Outcome current = new Outcome();
        myGames.getCurrentUser(current);
        assertEquals("7", ((MRGSUser) current.await()).userId());

        // With putProxyPageAt("/check") in effect, the same call must end with code 55.
        server.putProxyPageAt("/check");
        Outcome behindProxy = new Outcome();
        myGames.getCurrentUser(behindProxy);
        assertEquals(55, code(behindProxy.await()));
    }

    @Test
    public void avatarIsNotSupported() {
        AtomicInteger errorCode = new AtomicInteger();
        // The code is read right after the call with no waiting, so the error callback must run
        // before getUserAvatar returns.
        MRGSMyGames.createInstance("game", "secret", REDIRECT, KEY)
                .getUserAvatar(new MRGSUser(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkMyGames), error -> errorCode.set(error.getErrorCode()));
        assertEquals(56, errorCode.get());
    }

    @Test
    public void networkAndSdkName() {
        assertEquals(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkMyGames, MRGSMyGames.createInstance("game", "secret", REDIRECT, KEY).getNetwork());
        assertEquals("MyGames", MRGSMyGames.getSdkName());
    }

    @Test
    public void loginWithoutActivityOrCancelledOnThePage() throws Exception {
        MRGSMyGames myGames = MRGSMyGames.createInstance("game", "secret", REDIRECT, KEY);
        Outcome cancelled = new Outcome();
        myGames.login(cancelled);
        // Pressing back on the dialog cancels the sign-in and must give code 51.
        loginDialog(activityController.get()).getDialog().onBackPressed();
        assertEquals(51, code(cancelled.await()));

        // After the pause, MRGService has no current activity, and login must fail with 56.
        activityController.pause();
        Outcome noActivity = new Outcome();
        myGames.login(noActivity);
        assertEquals(56, code(noActivity.await()));
    }

    @Test
    public void aRedirectWithAnotherStateOrNoCodeIsRejected() throws Exception {
        MRGSMyGames myGames = MRGSMyGames.createInstance("game", "secret", REDIRECT, KEY);
        // The first login returns the server's redirect for a URL whose state was changed to 1;
        // the second returns the right state but no code. Both must fail with 55 and leave no
        // session. The regex expects a state made of digits, and otherwise replaceFirst changes
        // nothing.
        assertEquals(55, code(login(myGames, url -> server.signIn(url.replaceFirst("state=\\d+", "state=1"), 7))));
        assertEquals(55, code(login(myGames, url -> REDIRECT + "?state=" + Uri.parse(url).getQueryParameter("state"))));
        assertFalse(myGames.isLoggedIn());
    }

    @Test
    public void requestErrorsReachTheLoginCallback() throws Exception {
        MRGSMyGames myGames = MRGSMyGames.createInstance("game", "secret", REDIRECT, KEY);
        // Replaces the authorization code in the server's redirect with the text unknown.
        UnaryOperator<String> unknownCode = url -> server.signIn(url, 7).replaceFirst("code=[^&]+", "code=unknown");
        assertEquals(55, code(login(myGames, unknownCode)));
        assertEquals(401, code(login(MRGSMyGames.createInstance("game", "wrong", REDIRECT, KEY), url -> server.signIn(url, 7))));
        // Server settings from here on stay in effect for the later logins in this test, so the
        // order of the steps matters.
        server.setExpiresIn(0);
        assertEquals(54, code(login(myGames, url -> server.signIn(url, 7))));
        server.putProxyPageAt("/token");
        assertEquals(54, code(login(myGames, url -> server.signIn(url, 7))));

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, MRGSDevice.getReachability returns 0, and the login must then
        // end with 57.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(57, code(login(myGames, url -> server.signIn(url, 7))));
        assertFalse(myGames.isLoggedIn());
    }

    @Test
    public void storageWithAnotherEncryptStringLoadsNothing() {
        // Saved under KEY, then read with another encrypt string; the failed read must leave the
        // entry in place, as the tokenSecret check shows.
        AuthInfoStorage.createMyGamesStorage(KEY).save(new MRGSAuthInfo(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkMyGames, "access", "refresh", 1L));
        assertFalse(AuthInfoStorage.createMyGamesStorage("another").load().isPresent());
        assertEquals("refresh", stored().tokenSecret());
    }
}
