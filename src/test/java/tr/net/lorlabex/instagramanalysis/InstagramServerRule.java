/*
 * Wraps each test. before() clears the singletons, starts the server from the seed file and
 * publishes its base URL in the instagram.base system property. after() stops the server and
 * clears the property, so no later test sees a stale address. login() takes the same api call and
 * storeAccount step as the login form, so a test starts from a stored account.
 */
package tr.net.lorlabex.instagramanalysis;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Paths;

import stub.instagram.InstagramServer;
import tr.net.lorlabex.instagramanalysis.api.AppPreferences;
import tr.net.lorlabex.instagramanalysis.api.BulkOperations;
import tr.net.lorlabex.instagramanalysis.api.InstagramApi;
import tr.net.lorlabex.instagramanalysis.database.UserListDatabase;
import tr.net.lorlabex.instagramanalysis.entitygson.User;
import tr.net.lorlabex.instagramanalysis.login.InstagramLogin;

/**
 * Starts the replacement Instagram server in-process on a free port and points the app's one
 * host setting at it. The app's singletons are dropped first: Robolectric gives every test a new
 * application and data folder, but keeps static fields.
 */
public class InstagramServerRule extends ExternalResource {

    /**
     * Public so tests can add posts, force failures and look up pks; it is null until before()
     * runs.
     */
    public InstagramServer server;

    @Override
    protected void before() throws Exception {
        // Must come before anything asks AppPreferences or the database for an instance, or they
        // would hand back objects built for the previous test's application.
        resetSingletons();
        // Port 0 lets the server take any free port; the seed path is relative to the working
        // directory.
        server = InstagramServer.start(0, Paths.get("stubs/instagram/seed.txt"));
        System.setProperty("instagram.base", server.getBaseUrl());
    }

    @Override
    protected void after() {
        server.stop();
        System.clearProperty("instagram.base");
    }

    public static void resetSingletons() throws ReflectiveOperationException {
        for (Class<?> type : new Class<?>[] {AppPreferences.class, UserListDatabase.class, BulkOperations.class}) {
            // Each class must have a static field named exactly "instance"; otherwise
            // getDeclaredField throws and every test using the rule fails in before().
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            // The null receiver is right because the field is static.
            instance.set(null, null);
        }
    }

    /** Logs the account in through InstagramApi and stores it as the login form does. */
    public User login(String username, String password) throws Exception {
        InstagramApi api = new InstagramApi();
        JSONObject response = api.login(RuntimeEnvironment.getApplication(), api.fetchCsrfToken(), username, password,
                "phone", "guid", "device");
        // storeAccount reports a refused answer with false; the exception carries the body, so the
        // failure shows the server's reply.
        if (!InstagramLogin.storeAccount(RuntimeEnvironment.getApplication(), response)) {
            throw new IllegalStateException("Login refused: " + response);
        }
        // Reads the account back from the database by its seed pk, so the caller gets the User
        // exactly as storeAccount saved it.
        return UserListDatabase.getInstance(RuntimeEnvironment.getApplication()).getUser(String.valueOf(server.pk(username)));
    }
}
