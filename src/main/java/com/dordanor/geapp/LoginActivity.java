/*
 * Login screen that checks credentials against a REST backend, copies the server's cities and
 * routes into local SQLite, and opens MainActivity once every download has been stored. A login
 * starts from the form, from a saved session, from an incoming intent, or from a Facebook profile.
 * It then passes through checkVersion, checkLogin and downloadData. Each REST answer comes back as
 * a broadcast on Config.REST_INTENT, and RESTreceiver routes it to the next step or to a
 * background storage task. Those tasks share pendingRequests to decide when navigation may happen,
 * and share databaseLock around every SQLiteHandler call. The receiver is registered only between
 * onStart and onStop, so answers that arrive while the screen is stopped are not handled here.
 */
package com.dordanor.geapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.dordanor.geapp.app.Config;
import com.dordanor.geapp.helper.BackgroundDownloader;
import com.dordanor.geapp.helper.RESTHandler;
import com.dordanor.geapp.helper.SQLiteHandler;
import com.dordanor.geapp.helper.SessionManager;
import com.dordanor.geapp.model.City;
import com.dordanor.geapp.model.Route;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
    static final String TAG = LoginActivity.class.getSimpleName();

    //UI
    private EditText inputEmail;
    private EditText inputPassword;
    private Button btnLogin;
    private Button btnRegister;
    private Button btnPassword;
    private LoginButton btnFacebook;
    private TextView textWarningMail;
    private TextView textWarningPassword;
    private TextView textGeneral;
    private ImageView spinningBall;
    private Animation spinningAnim;

    //Session
    private SessionManager session;
    /**
     * Number of cities and routes downloads whose storage task has not yet finished. It goes up
     * just before each getAllCities or getUserRoutes request and down in each task's
     * onPostExecute. Whichever task brings it to zero decides between goToMain and serverError.
     */
    private final AtomicInteger pendingRequests = new AtomicInteger();

    //Database
    private SQLiteHandler db;
    /**
     * Shared by CitiesStorageTask, RoutesStorageTask and DatabaseRestoreTask. Each SQLiteHandler
     * call from their background threads is made while holding it, and it is released in a finally
     * block.
     */
    private Lock databaseLock;

    //REST
    private RESTHandler RESTsender;
    private BroadcastReceiver RESTreceiver;

    //Facebook
    private CallbackManager callbackManager;
    /**
     * Credentials of the current attempt, taken from the form, the saved session, or the Facebook
     * profile (email, with the Facebook id as password). The receiver reuses them to call
     * checkLogin after the version or signup answer, and serverError writes them back into the
     * inputs.
     */
    private String email;
    private String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialised before the layout is inflated, since the layout contains the Facebook
        // LoginButton.
        FacebookSdk.sdkInitialize(this);
        setContentView(R.layout.activity_login);

        inputEmail = (EditText) findViewById(R.id.login_edit_email);
        inputPassword = (EditText) findViewById(R.id.login_edit_password);
        btnLogin = (Button) findViewById(R.id.login_btn_login);
        btnRegister = (Button) findViewById(R.id.login_btn_register);
        btnPassword = (Button) findViewById(R.id.login_btn_forgot_password);
        btnFacebook = (LoginButton) findViewById(R.id.login_btn_facebook);
        textWarningMail = (TextView) findViewById(R.id.login_text_mailwarning);
        textWarningPassword = (TextView) findViewById(R.id.login_text_passwordwarning);
        textGeneral = (TextView) findViewById(R.id.login_text_general);
        spinningBall = (ImageView) findViewById(R.id.login_image_ball);
        // The spinner stays hidden until startAnimation shows it in place of the inputs.
        spinningBall.setVisibility(View.INVISIBLE);

        spinningAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.waiting_rotate);

        databaseLock = new ReentrantLock();
        db = new SQLiteHandler(getApplicationContext());
        session = new SessionManager(getApplicationContext());
        RESTsender = new RESTHandler(getApplicationContext());

        // Dispatches on the "status" extra first and then on "type". Each branch either starts the
        // next step of the login chain, hands the payload to a background task, or ends in
        // serverError.
        RESTreceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    if (intent.hasExtra("status")) {
                        int status = intent.getIntExtra("status", -1);
                        if (status == Config.REST_SUCCESS) {
                            if (intent.hasExtra("type")) {
                                int type = intent.getIntExtra("type", -1);
                                // Cities JSON is parsed and stored off the UI thread. That task
                                // also issues one routes request per city.
                                if (type == Config.RESPONSE_TYPE_CITIES) {
                                    String response = intent.getStringExtra("response");
                                    CitiesStorageTask task = new CitiesStorageTask();
                                    task.execute(response);
                                } else if (type == Config.RESPONSE_TYPE_ROUTES) {
                                    String response = intent.getStringExtra("response");
                                    // When "infile" is true, the "response" extra holds a file
                                    // name instead of the JSON body. The file is read back line by
                                    // line, joined with '\n', and used as the response.
                                    boolean inFile = intent.getBooleanExtra("infile", false);
                                    boolean correct = true;
                                    if (inFile) {
                                        String filename = response;
                                        // Only the name counts, so the file stays inside the app's folder
                                        File file = new File(LoginActivity.this.getFilesDir(), new File(filename).getName());

                                        StringBuilder text = new StringBuilder();
                                        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                                            String line;
                                            while ((line = br.readLine()) != null) {
                                                text.append(line);
                                                text.append('\n');
                                            }
                                            response = text.toString();
                                        } catch (IOException e) {
                                            correct = false;
                                        }

                                        // Deleted whether or not the read succeeded, so a failed
                                        // transfer does not leave the file behind.
                                        file.delete();
                                    }

                                    // -1 is the default for a missing "city" extra. Without a city
                                    // id the routes cannot be tied to a city, so the response is
                                    // rejected.
                                    int city = intent.getIntExtra("city", -1);
                                    if (city == -1) {
                                        correct = false;
                                    }
                                    if (correct) {
                                        RoutesStorageTask task = new RoutesStorageTask(city);
                                        task.execute(response);
                                    } else {
                                        Log.e(TAG, "Error in routes receiving");
                                        serverError();
                                    }
                                } else if (type == Config.RESPONSE_TYPE_LOGIN) {
                                    // A successful login refreshes the session language and resets
                                    // the counter to zero. A repeated login then starts counting
                                    // from scratch before downloadData adds the cities request.
                                    initializeSystem();
                                    pendingRequests.set(0);
                                    downloadData();
                                } else if (type == Config.RESPONSE_TYPE_UPDATE) {
                                    // Defaults to true, so an update answer without the flag is
                                    // treated as a required update and blocks login.
                                    boolean required = intent.getBooleanExtra("required", true);
                                    if (required) {
                                        View dialogView = setDialogView(R.string.login_update_required_title, R.string.login_update_required_text);
                                        //Pedir que se actualice la app
                                        new AlertDialog.Builder(LoginActivity.this)
                                                .setView(dialogView)
                                                .setCancelable(false)
                                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // Cancel brings up the home screen. The dialog is
                                                        // not cancelable, so this or Update are the only
                                                        // ways out.
                                                        Intent intent = new Intent(Intent.ACTION_MAIN);
                                                        intent.addCategory(Intent.CATEGORY_HOME);
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        startActivity(intent);
                                                    }
                                                })
                                                .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        goToPlayStore();
                                                    }
                                                })
                                                .show();
                                    } else {
                                        // An optional update does not stop the user; login
                                        // proceeds with the credentials saved before checkVersion.
                                        checkLogin(email, password);
                                    }
                                } else if (type == Config.RESPONSE_TYPE_SIGNUP) {
                                    // Answer to the Facebook signup: log in with the email and
                                    // Facebook id stored in requestUserProfile.
                                    checkLogin(email, password);
                                } else {
                                    Log.e(TAG, "Unkown request type");
                                    serverError();
                                }
                            } else {
                                Log.e(TAG, "Response has no type");
                                serverError();
                            }
                        } else {
                            // Any status other than success first restores the form, whatever the
                            // error turns out to be.
                            stopAnimation();
                            if (status == Config.REST_ERROR) {
                                int errorCode = intent.getIntExtra("errorCode", -1);
                                // On signup this code means the account already exists, which is
                                // how a returning Facebook user is logged in instead of shown an
                                // error.
                                if (errorCode == Config.REST_ERROR_USER_ALREADY_EXISTED) {
                                    checkLogin(email, password);
                                } else {
                                    if (intent.hasExtra("message")) {
                                        String message = intent.getStringExtra("message");
                                        Log.e(TAG, "Error in REST response: " + message);
                                        stopAnimation();
                                        showError(message);
                                    } else {
                                        Log.e(TAG, "Unknown error in REST response");
                                        serverError();
                                    }
                                }
                            } else {
                                Log.e(TAG, "Unknown response status");
                                serverError();
                            }
                        }
                    } else {
                        Log.e(TAG, "Response has no status");
                        serverError();
                    }

                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage());
                    DatabaseRestoreTask task = new DatabaseRestoreTask();
                    task.execute();
                    serverError();
                }
            }
        };

        // With a saved session the stored credentials go through the same version check as a
        // manual login, without the user touching the form.
        if (session.isLoggedIn()) {
            startAnimation();
            email = session.getEmail();
            password = session.getPassword();
            checkVersion();
        }

        // An intent carrying a login type and credentials goes straight to checkLogin, skipping
        // the version check.
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("type")) {
                int type = intent.getIntExtra("type", -1);
                if (type == Config.RESPONSE_TYPE_LOGIN) {
                    String mail = intent.getStringExtra("email");
                    String pass = intent.getStringExtra("password");
                    checkLogin(mail, pass);
                }
            }
        }

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                textWarningMail.setText("");
                textWarningPassword.setText("");
                textGeneral.setText("");

                String email = inputEmail.getText().toString();
                String password = inputPassword.getText().toString();

                if (email.trim().length() > 0 && password.trim().length() > 0) {
                    startAnimation();

                    LoginActivity.this.email = email;
                    LoginActivity.this.password = password;

                    checkVersion();
                } else {
                    // Each blank field gets its own warning, so both can show at once.
                    if (email.trim().length() == 0) {
                        textWarningMail.setText(R.string.login_email_missing);
                    }
                    if (password.trim().length() == 0) {
                        textWarningPassword.setText(R.string.login_password_missing);
                    }
                }
            }
        });

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), RegisterActivity.class);
                startActivity(i);
                // Finishing removes the login screen from the back stack, so Back from the next
                // screen does not return here.
                finish();
            }
        });

        btnPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(LoginActivity.this, PasswordRecoveryActivity.class);
                startActivity(i);
                finish();
            }
        });

        callbackManager = CallbackManager.Factory.create();

        // The email permission is needed because requestUserProfile reads the "email" field and
        // fails without it.
        btnFacebook.setReadPermissions("public_profile", "email");
        // Callback registration
        btnFacebook.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {
                requestUserProfile(loginResult);
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "Facebook login canceled");
            }

            @Override
            public void onError(FacebookException error) {
                Log.e(TAG, error.getMessage());
                showError(R.string.share_facebook_login_error);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop. Background tasks already running still
        // finish and touch the views even while the receiver is off.
        registerReceiver(RESTreceiver, new IntentFilter(Config.REST_INTENT));
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(RESTreceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarding the result lets the Facebook SDK complete the login and call the callback
        // registered in onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        int type = intent.getIntExtra("type", -1);
        if (type == Config.RESPONSE_TYPE_LOGIN) {
            String mail = intent.getStringExtra("email");
            String pass = intent.getStringExtra("password");
            checkLogin(mail, pass);
        }
    }

    /**
     * First step of every form or session login. The answer comes back as a RESPONSE_TYPE_UPDATE
     * broadcast.
     */
    private void checkVersion() {
        if (isInternetConnected()) {
            RESTsender.checkVersion(Config.APP_VERSION);
        } else {
            stopAnimation();
            showError(R.string.no_internet);
        }
    }

    /**
     * Login request; the answer is a RESPONSE_TYPE_LOGIN broadcast or a REST_ERROR status.
     * Offline, it shows the form again with a warning instead of waiting.
     */
    private void checkLogin(String email, String password) {
        if (isInternetConnected()) {
            startAnimation();
            showMessage(R.string.login_progress_logging_in);
            RESTsender.logIn(email, password);
        } else {
            stopAnimation();
            showError(R.string.no_internet);
        }
    }

    /**
     * Hides every input and button while requests are in flight, so no second login can be started
     * until stopAnimation or serverError brings them back.
     */
    private void startAnimation() {
        hideKeyboard();

        spinningBall.setVisibility(View.VISIBLE);
        spinningBall.startAnimation(spinningAnim);
        btnLogin.setVisibility(View.INVISIBLE);
        btnRegister.setVisibility(View.INVISIBLE);
        btnPassword.setVisibility(View.INVISIBLE);
        inputEmail.setVisibility(View.INVISIBLE);
        inputPassword.setVisibility(View.INVISIBLE);
        btnFacebook.setVisibility(View.INVISIBLE);
        showMessage(R.string.login_progress_logging_in);
    }

    /**
     * Restores the form and clears the status text. Callers that need a warning must call
     * showError after this, because this call empties textGeneral.
     */
    void stopAnimation() {
        spinningBall.clearAnimation();
        spinningBall.setVisibility(View.INVISIBLE);
        btnLogin.setVisibility(View.VISIBLE);
        btnRegister.setVisibility(View.VISIBLE);
        btnPassword.setVisibility(View.VISIBLE);
        inputEmail.setVisibility(View.VISIBLE);
        inputPassword.setVisibility(View.VISIBLE);
        btnFacebook.setVisibility(View.VISIBLE);
        showMessage("");
    }

    private void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Sets the counter to 1 for the cities request. CitiesStorageTask adds the route requests to
     * it.
     */
    private void downloadData() {
        if (isInternetConnected()) {
            showMessage(R.string.downloading_data);
            pendingRequests.incrementAndGet();
            RESTsender.getAllCities();
        } else {
            // Offline at this point, the stored credentials are put back into the form so the user
            // can retry without retyping.
            if (email != null && password != null && email.length() > 0 && password.length() > 0) {
                inputPassword.setText(password);
                inputEmail.setText(email);
            }
            stopAnimation();
            showError(R.string.no_internet);
        }
    }

    private void initializeSystem() {
        session.updateLanguage();
    }

    void goToMain() {
        Intent mainIntent = new Intent(LoginActivity.this, MainActivity.class);
        startActivity(mainIntent);
        finish();
    }

    private void goToPlayStore() {
        final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    private void showError(String message) {
        textGeneral.setText(message);
        textGeneral.setTextColor(getResources().getColor(R.color.login_text_warning));
    }

    void showError(int messageId) {
        textGeneral.setText(messageId);
        textGeneral.setTextColor(getResources().getColor(R.color.login_text_warning));
    }

    private void showMessage(String message) {
        textGeneral.setText(message);
        textGeneral.setTextColor(getResources().getColor(R.color.white));
    }

    private void showMessage(int messageId) {
        textGeneral.setText(messageId);
        textGeneral.setTextColor(getResources().getColor(R.color.white));
    }

    /**
     * Also counts a network that is still connecting as available, so a request can be sent before
     * the link is fully up.
     */
    boolean isInternetConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Builds the custom content view used by the update dialog: the app icon, a title and a
     * message, both from string resources.
     */
    private View setDialogView(int title, int message) {
        View view = getLayoutInflater().inflate(R.layout.dialog_message, null);
        ImageView logo = (ImageView) view.findViewById(R.id.msgdialog_logo);
        TextView titleView = (TextView) view.findViewById(R.id.msgdialog_title);
        TextView msgView = (TextView) view.findViewById(R.id.msgdialog_text);
        logo.setImageResource(R.mipmap.ic_launcher);
        titleView.setText(title);
        msgView.setText(message);
        return view;
    }

    /**
     * Parses the cities response, replaces the stored cities, and requests routes for each city.
     * Its own onPostExecute removes the cities request from pendingRequests.
     */
    private class CitiesStorageTask extends AsyncTask<String, Integer, Boolean> {
        City[] cities;

        @Override
        protected Boolean doInBackground(String... args) {
            boolean result = true;

            try {
                String response = args[0];
                JSONObject obj = new JSONObject(response);
                JSONArray jsonCities = obj.getJSONArray("cities");

                cities = new City[jsonCities.length()];

                // Stops at the first city that fails the check, leaving result false.
                for (int i = 0; i < cities.length && result; i++) {
                    cities[i] = new City(jsonCities.getJSONObject(i), session.getLanguage());
                    if (cities[i] == null)
                        result = false;
                }

                // Worked count: downloadData left the counter at 1. If three cities come back,
                // this loop raises it to 4, and onPostExecute drops it to 3, so navigation waits
                // for the three routes tasks. With zero cities the counter goes from 1 to 0 and
                // goToMain runs at once.
                if (result) {
                    databaseLock.lock();
                    try {
                        result = db.update(cities);
                    } catch (Exception ex) {
                        Log.e(TAG, ex.getMessage());
                        ex.printStackTrace();
                        result = false;
                    } finally {
                        databaseLock.unlock();
                    }

                    if (result) {
                        for (int i = 0; i < cities.length && result; i++) {
                            // Losing the connection mid-loop stops further requests and marks
                            // failure. Requests already sent stay counted.
                            if (isInternetConnected()) {
                                pendingRequests.incrementAndGet();
                                RESTsender.getUserRoutes(cities[i].getId());
                            } else {
                                result = false;
                            }
                        }
                    } else {
                        // A failed update wipes all cities so no partial set remains in the
                        // database.
                        Log.e(TAG, "Cities storage error");
                        databaseLock.lock();
                        try {
                            db.deleteAllCities();
                        } catch (Exception ex) {
                            Log.e(TAG, ex.getMessage());
                            ex.printStackTrace();
                            result = false;
                        } finally {
                            databaseLock.unlock();
                        }
                    }
                }
            } catch (Exception ex) {
                // A malformed response or a missing "cities" array also ends with all cities
                // deleted.
                Log.e(TAG, ex.getMessage());
                ex.printStackTrace();
                result = false;
                databaseLock.lock();
                try {
                    db.deleteAllCities();
                } catch (Exception exc) {
                    Log.e(TAG, exc.getMessage());
                    exc.printStackTrace();
                    result = false;
                } finally {
                    databaseLock.unlock();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Acts only if this was the last outstanding download. If route requests were already
            // sent, the routes tasks decide the outcome even when result is false here.
            if (pendingRequests.decrementAndGet() == 0) {
                if (result) {
                    goToMain();
                } else {
                    if (email != null && password != null && email.length() > 0 && password.length() > 0) {
                        inputEmail.setText(email);
                        inputPassword.setText(password);
                    }
                    serverError();
                }
            }
        }
    }

    /**
     * Stores the routes for one city, then starts a background download for each stored route that
     * is not offline. The city id is fixed at construction from the broadcast's "city" extra.
     */
    private class RoutesStorageTask extends AsyncTask<String, Integer, Boolean> {
        private int city;

        public RoutesStorageTask(int city) {
            this.city = city;
        }

        @Override
        protected Boolean doInBackground(String... args) {
            boolean result;

            try {
                String response = args[0];
                JSONObject obj = new JSONObject(response);
                JSONArray jsonRoutes = obj.getJSONArray("routes");

                Route[] routes = new Route[jsonRoutes.length()];

                for (int i = 0; i < routes.length; i++) {
                    routes[i] = new Route(jsonRoutes.getJSONObject(i));
                }

                databaseLock.lock();
                try {
                    result = db.update(routes, city);
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage());
                    ex.printStackTrace();
                    result = false;
                } finally {
                    databaseLock.unlock();
                }

                if (result) {
                    databaseLock.lock();
                    try {
                        // Reads the routes back from the database rather than using the parsed
                        // array, so the offline flag reflects what is stored.
                        routes = db.getAllRoutes(city, false);
                    } catch (Exception ex) {
                        Log.e(TAG, ex.getMessage());
                        ex.printStackTrace();
                        result = false;
                        routes = new Route[0];
                    } finally {
                        databaseLock.unlock();
                    }

                    if (routes != null) {
                        for (Route r : routes) {
                            // One BackgroundDownloader service start per route not already
                            // offline, checked against connectivity for each route.
                            if (!r.isRouteOffline() && isInternetConnected()) {
                                Intent serviceIntent = new Intent(LoginActivity.this, BackgroundDownloader.class);
                                serviceIntent.putExtra("type", Config.DOWNLOAD_TYPE_ROUTE);
                                serviceIntent.putExtra("id", r.getId());
                                startService(serviceIntent);
                            }
                        }
                    }
                } else {
                    // A failed update deletes only this city's routes; other cities keep theirs.
                    Log.e(TAG, "Routes storage error");
                    databaseLock.lock();
                    try {
                        db.deleteAllRoutes(city);
                    } catch (Exception ex) {
                        Log.e(TAG, ex.getMessage());
                        ex.printStackTrace();
                        result = false;
                    } finally {
                        databaseLock.unlock();
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage());
                ex.printStackTrace();
                result = false;
                databaseLock.lock();
                try {
                    db.deleteAllRoutes(city);
                } catch (Exception exc) {
                    Log.e(TAG, exc.getMessage());
                    exc.printStackTrace();
                    result = false;
                } finally {
                    databaseLock.unlock();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Log.d(TAG, "Routes updated on db");
            // A failure forces the counter to 0, so the first failed city shows the error at once.
            // For example, with counter 3, a failure sets it to 0 and serverError runs. A later
            // success then decrements it to -1, which never equals 0, so it cannot trigger
            // goToMain afterwards.
            pendingRequests.decrementAndGet();
            if (!result)
                pendingRequests.set(0);

            if (pendingRequests.get() == 0) {
                if (result) {
                    goToMain();
                } else {
                    serverError();
                }
            }
        }
    }

    /**
     * Puts the credentials back into the form, shows the inputs again and displays the connection
     * error. Many failure paths in the receiver and tasks end here.
     */
    private void serverError() {
        if (email != null && password != null) {
            inputEmail.setText(email);
            inputPassword.setText(password);
        }
        stopAnimation();
        showError(R.string.connection_error);
    }

    /**
     * Run only from the receiver's catch block. It deletes all stored cities, and its result is
     * not used.
     */
    private class DatabaseRestoreTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(String... args) {
            boolean status;
            try {
                // The lock is taken inside the try, so the finally always releases what was
                // acquired.
                databaseLock.lock();
                status = db.deleteAllCities();
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage());
                status = false;
            } finally {
                databaseLock.unlock();
            }
            return status;
        }
    }

    /**
     * Fetches the Facebook profile for the granted token. Email and id become the credentials, and
     * first and last name go into the session. The account is then registered with signUp, whose
     * answer is handled in the receiver as either signup success or user-already-exists, both
     * leading to checkLogin.
     */
    public void requestUserProfile(LoginResult loginResult) {
        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject me, GraphResponse response) {
                        if (response.getError() != null) {
                            Log.e(TAG, response.getError().getErrorMessage());
                            showError(R.string.share_facebook_login_error);
                        } else {
                            try {
                                // JSONObject.get throws JSONException for a missing field, so a
                                // profile without email, id or names shows the Facebook error
                                // instead of signing up.
                                email = response.getJSONObject().get("email").toString();
                                password = response.getJSONObject().get("id").toString();
                                String name = response.getJSONObject().get("first_name").toString();
                                String surname = response.getJSONObject().get("last_name").toString();
                                session.updateName(name);
                                session.updateSurname(surname);

                                RESTsender.signUp(name, surname, email, password);
                            } catch (JSONException e) {
                                Log.e(TAG, e.getMessage());
                                e.printStackTrace();
                                showError(R.string.share_facebook_login_error);
                            }
                        }
                    }
                });
        Bundle parameters = new Bundle();
        // Limits the Graph response to the four fields read in onCompleted.
        parameters.putString("fields", "id,first_name,last_name,email");
        request.setParameters(parameters);
        request.executeAsync();
    }
}
