package com.dordanor.geapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.facebook.FacebookSdk;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the stand-in server of stubs/ reached through the proxy setting, the
 * Facebook SDK's background calls kept instead of run, and waiting for the app's threads.
 */
public final class TestSupport {
    /** E-mail and password of the validated user of the stand-in server's data */
    public static final String EMAIL = "tester@geapp.example", PASSWORD = "secret1";

    /** Background calls the Facebook SDK asked to run */
    public static final List<Runnable> facebookCalls = new ArrayList<>();

    private static StubServer server;

    private TestSupport() {
    }

    /** Starts a fresh stand-in server and points the app's hosts at it */
    public static StubServer startServer() {
        if (server != null)
            server.stop();
        server = StubServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.port()));
        facebookCalls.clear();
        FacebookSdk.setExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                facebookCalls.add(command);
            }
        });
        return server;
    }

    /** Runs the main looper until the condition holds; the network and AsyncTasks use threads of their own */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits until the activity starts an activity of the given class, and returns that intent */
    public static Intent waitForStarted(final Activity activity, final Class<?> started) throws Exception {
        final Intent[] found = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next = shadowOf(activity).getNextStartedActivity();
                while (next != null && found[0] == null) {
                    if (next.getComponent() != null && next.getComponent().getClassName().equals(started.getName()))
                        found[0] = next;
                    else
                        next = shadowOf(activity).getNextStartedActivity();
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** Types the e-mail and password in the login screen and taps Log in, as a person would */
    public static void typeLogin(Activity login, String email, String password) {
        ((EditText) login.findViewById(R.id.login_edit_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_edit_password)).setText(password);
        login.findViewById(R.id.login_btn_login).performClick();
    }

    /** Logs the stand-in server's user in through LoginActivity, which syncs the data; returns the intent of the main screen */
    public static Intent logIn() throws Exception {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        typeLogin(controller.get(), EMAIL, PASSWORD);
        Intent main = waitForStarted(controller.get(), MainActivity.class);
        // The login screen finished itself; its receiver goes with it
        controller.pause().stop().destroy();
        return main;
    }
}
