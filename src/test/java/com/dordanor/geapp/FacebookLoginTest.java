/*
 * Robolectric test of logging in with Facebook, with no network. facebookLogIn taps the login
 * button, waits for the SDK's FacebookActivity, and builds it with LoginActivity as its caller. It
 * then feeds the login dialog's WebView the redirect that follows a login, and hands
 * FacebookActivity's result back to LoginActivity. answerMeRequests then answers the pending Graph
 * "me" request from a CannedConnection. The test first answers with a Graph error, then answers
 * twice with a profile, checking the stored session and the token's permissions and logging out of
 * both the app and the SDK after each round.
 */
package com.dordanor.geapp;

import android.content.ComponentName;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphRequestBatch;
import com.facebook.login.LoginManager;
import com.dordanor.geapp.helper.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest {
    /**
     * The id matches the user_id in the signed request, and the test expects this email and first
     * name in the session.
     */
    private static final String PROFILE =
            "{\"id\":\"10001\",\"first_name\":\"Ana\",\"last_name\":\"Ruiz\",\"email\":\"ana@fb.example\"}";

    @Before
    public void setUp() {
        TestSupport.startServer();
        // The phone grants INTERNET, a normal permission, at install
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
    }

    /**
     * A Graph error shows the Facebook error; then the sign-up works, and the second time it
     * answers "already exists" and the app logs in all the same
     */
    @Test
    public void facebookLogInSignsUpThenLogsInTwice() throws Exception {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        // A body holding "error" must make the app show its Facebook login error.
        facebookLogIn(login.get(), "{\"error\":{\"message\":\"Service unavailable\",\"code\":2}}");
        LoginActivityTest.waitForMessage(login.get(), R.string.share_facebook_login_error);
        // Logging out of the SDK makes the next attempt go through FacebookActivity again.
        LoginManager.getInstance().logOut();
        for (int time = 0; time < 2; time++) {
            if (time > 0)
                login = Robolectric.buildActivity(LoginActivity.class).setup();
            facebookLogIn(login.get(), PROFILE);
            TestSupport.waitForStarted(login.get(), MainActivity.class);
            SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
            assertEquals("ana@fb.example", session.getEmail());
            assertEquals("Ana", session.getName());
            // The current token must grant exactly these two permissions.
            assertEquals(new HashSet<>(Arrays.asList("public_profile", "email")),
                    AccessToken.getCurrentAccessToken().getPermissions());
            // Destroying the activity and clearing both the app session and the SDK login makes
            // the next round start logged out.
            login.pause().stop().destroy();
            session.logOut();
            LoginManager.getInstance().logOut();
        }
    }

    /** Taps the LoginButton and plays Facebook: its web login page, then its Graph server for /me */
    private static void facebookLogIn(LoginActivity login, String profile) throws Exception {
        login.findViewById(R.id.login_btn_facebook).performClick();
        Intent toFacebook = TestSupport.waitForStarted(login, FacebookActivity.class);
        ActivityController<FacebookActivity> facebook = Robolectric.buildActivity(FacebookActivity.class, toFacebook);
        // The calling activity is set before setup so that FacebookActivity's result is addressed
        // to LoginActivity.
        shadowOf(facebook.get()).setCallingActivity(new ComponentName(login, LoginActivity.class));
        facebook.setup();
        // Facebook's page redirects to the dialog's redirect URL once the person has logged in
        WebView web = findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The part after "sig." is the Base64 of a JSON payload whose user_id is 10001.
        String signed = "sig." + Base64.encodeToString("{\"user_id\":\"10001\"}".getBytes("UTF-8"), Base64.NO_WRAP);
        // The client is called with the redirect URL directly, as the page would load it: success
        // with a token that expires in 3600 s.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "fbconnect://success#access_token=TOKEN&expires_in=3600&signed_request=" + signed);
        // FacebookActivity finishes once it has set its result.
        TestSupport.waitFor(() -> facebook.get().isFinishing());
        // Passes the result back to LoginActivity, as the system would through onActivityResult.
        shadowOf(login).receiveResult(toFacebook, shadowOf(facebook.get()).getResultCode(),
                shadowOf(facebook.get()).getResultIntent());
        answerMeRequests(profile);
    }

    /** Answers the kept Graph requests for "me" with the profile, as Facebook's server would */
    private static void answerMeRequests(String profile) throws Exception {
        // Iterates over a copy because answered calls are removed from the shared list inside the
        // loop.
        for (Runnable call : new ArrayList<>(TestSupport.facebookCalls)) {
            // No public way leads from the kept call to its requests: the call is the FutureTask of a
            // GraphRequestAsyncTask (its outer instance), whose requests are protected.
            Field outer;
            try {
                // this$0 is the outer-instance field of an inner class; a call without it cannot
                // be a task and is skipped.
                outer = call.getClass().getDeclaredField("this$0");
            } catch (NoSuchFieldException notATask) {
                continue;
            }
            outer.setAccessible(true);
            if (!(outer.get(call) instanceof GraphRequestAsyncTask))
                continue;
            // getRequests is not public, so it is reached by reflection.
            Method requests = GraphRequestAsyncTask.class.getDeclaredMethod("getRequests");
            requests.setAccessible(true);
            GraphRequestBatch batch = (GraphRequestBatch) requests.invoke(outer.get(call));
            // Only single-request batches for the "me" path are answered. Each answered call is
            // removed so it is not run a second time.
            if (batch.size() == 1 && "me".equals(batch.get(0).getGraphPath())) {
                TestSupport.facebookCalls.remove(call);
                // Runs the batch against the canned reply, which parses the body and calls the
                // requests' callbacks.
                GraphRequest.executeConnectionAndWait(new CannedConnection(profile), batch);
            }
        }
    }

    /**
     * Depth-first search returning the first WebView under the view, or null if there is none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView)
            return (WebView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /** A reply of Facebook's Graph server, answered without any network */
    private static class CannedConnection extends HttpURLConnection {
        private final String body;

        CannedConnection(String body) throws Exception {
            // The URL only satisfies the constructor: connect does nothing, so it is never opened.
            super(new URL("https://graph.facebook.com/me"));
            this.body = body;
        }

        @Override
        public int getResponseCode() {
            return 200;
        }

        @Override
        public InputStream getInputStream() {
            return new ByteArrayInputStream(body.getBytes());
        }

        @Override
        public void connect() {
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }
    }
}
