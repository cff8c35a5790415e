package com.dordanor.geapp.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dordanor.geapp.app.Config;

import java.util.Locale;

/**
 * Management of the user session
 * Contains methods to modify and obtain data related to the user session
 */
public class SessionManager
{

    // LogCat TAG
    private static String TAG = SessionManager.class.getSimpleName();

    // SharedPreferences
    private static final String PREF_NAME = "GEApp";
    private static final String KEY_IS_LOGGEDIN = "isLoggedIn";
    private static final String KEY_USER_ID = "user id";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_NAME = "name";
    private static final String KEY_SURNAME = "surname";
    private static final String KEY_IMAGE = "image";
    private static final String KEY_HAS_IMAGE = "has image";
    private static final String KEY_IMAGE_OFFLINE = "image offline";
    private static final String KEY_CITY = "city";
    private static final String KEY_FIRST_ROUTE = "first route";
    private static final String KEY_TWITTER_ENABLED = "twitter enabled";
    private static final String KEY_INSTAGRAM_ENABLED = "instagram enabled";

    // Application context
    private Context _context;

    // Shared preference
    private SharedPreferences pref;
    private SharedPreferences.Editor editor;
    int PRIVATE_MODE = Context.MODE_PRIVATE;

    // SQLite database handler
    private SQLiteHandler db;

    /**
     * Constructor for the session management class
     * @param context  context where this method is used
     * @postcondition  initialize _context, pref, editor and db
     */
    public SessionManager(Context context)
    {
        _context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
        db = new SQLiteHandler(context);
    }

    /**
     * Registers the user session in the system
     * @param email  user e-mail
     * @param password  user password
     * @param userId  user identifier
     * @postcondition  user session has been registered in the system
     */
    public void logIn(String email, String password, int userId)
    {
        //Only log in if it hasn't been logged in yet
        if(!isLoggedIn())
        {
            //Storing login values
            editor.putString(KEY_EMAIL, email);
            editor.putString(KEY_PASSWORD, password);
            editor.putInt(KEY_USER_ID, userId);
            editor.putBoolean(KEY_IS_LOGGEDIN, true);
            // Commit changes
            editor.commit();

            Log.d(TAG, "User login session modified");
        }
    }

    /**
     * Unregisters the user session in the system
     * @postcondition  user session has been unregistered in the system
     */
    public void logOut()
    {
        editor.putBoolean(KEY_IS_LOGGEDIN, false);
        editor.putString(KEY_EMAIL, "");
        editor.putString(KEY_PASSWORD, "");
        editor.putString(KEY_NAME, "");
        editor.putString(KEY_SURNAME, "");
        editor.putString(KEY_IMAGE, "");
        editor.putBoolean(KEY_HAS_IMAGE, false);
        editor.putBoolean(KEY_IMAGE_OFFLINE, false);
        editor.putInt(KEY_USER_ID, -1);
        // Commit changes
        editor.commit();

        Log.d(TAG, "User login session finished");
    }

    /**
     * @return  true: when a user session has been iniciated
     */
    public boolean isLoggedIn()
    {
        return pref.getBoolean(KEY_IS_LOGGEDIN, false);
    }

    /**
     * @return  e-mail of the user if a user session has been iniciated
     */
    public String getEmail()
    {
        return pref.getString(KEY_EMAIL,"");
    }

    /**
     * @return  password of the user if a user session has been iniciated
     */
    public String getPassword()
    {
        return pref.getString(KEY_PASSWORD,"");
    }

    /**
     * @return  user identifier if a user session has been iniciated
     */
    public int getUserId()
    {
        return pref.getInt(KEY_USER_ID,-1);
    }

    /**
     * Updates the language of the application
     * @postcondition  language of the application has been updated
     */
    public void updateLanguage()
    {
        int newLanguage,language;
        String deviceLang = Locale.getDefault().getLanguage(); //Contains the language the device has set
        newLanguage = Config.LANGUAGE_ENGLISH; //Initial language is English in case the default language of the device is not supported

        if(deviceLang.equals("es") || deviceLang.equals("an") || deviceLang.equals("eu") || deviceLang.equals("ca"))
            newLanguage = Config.LANGUAGE_SPANISH;
        else if(deviceLang.equals("fr"))
            newLanguage = Config.LANGUAGE_FRENCH;

        //If it is not the first application execution, language of the application has to be updated
        if(pref.contains(KEY_LANGUAGE))
        {
            language = pref.getInt(KEY_LANGUAGE,-1);
            if(newLanguage != language)
            {
                db.deleteUserData();
                editor.putInt(KEY_LANGUAGE,newLanguage);
                // Commit changes
                editor.commit();
                Log.d(TAG, "Language updated");
            }
        }
        //When it is the first application execution, the language of the application has to be only initialized
        else
        {
            editor.putInt(KEY_LANGUAGE,newLanguage);
            // Commit changes
            editor.commit();
            Log.d(TAG, "Language updated");
        }
    }

    /**
     * @return  language stored in the system
     */
    public int getLanguage()
    {
        if(!pref.contains(KEY_LANGUAGE))
            updateLanguage();

        return pref.getInt(KEY_LANGUAGE,Config.LANGUAGE_ENGLISH);
    }

    /**
     * Updates the user location
     * @param newCity city selected by the user
     * @postcondition  modifies the city selected by the user in the system
     * @return true: if city is a new one; false: otherwise
     */
    public boolean updateCity(int newCity)
    {
        int oldCity = getCity();
        editor.putInt(KEY_CITY,newCity);
        // Commit changes
        editor.commit();

        boolean newLocation = (newCity != oldCity);
        return newLocation;
    }

    /**
     * @return  city selected by the user
     */
    public int getCity()
    {
        return pref.getInt(KEY_CITY,-1);
    }

    /**
     * Updates user name stored in SharedPreferences
     * @param name  user name
     * @postcondition user name has been updated
     */
    public void updateName(String name)
    {
        editor.putString(KEY_NAME,name);
        // Commit changes
        editor.commit();
    }

    /**
     * Gets user name
     * @return  user name
     */
    public String getName()
    {
        return pref.getString(KEY_NAME,"");
    }

    /**
     * Updates user surname stored in SharedPreferences
     * @param surname  user surname
     * @postcondition user surname has been updated
     */
    public void updateSurname(String surname)
    {
        editor.putString(KEY_SURNAME,surname);
        // Commit changes
        editor.commit();
    }

    /**
     * Gets user surname
     * @return  user surname
     */
    public String getSurname()
    {
        return pref.getString(KEY_SURNAME,"");
    }

    /**
     * Updates user image stored in SharedPreferences
     * @param image image of the user
     * @param offline true: if image has been stored in device; false: otherwise
     * @postcondition image of the user has been updated
     */
    public void updateImage(String image, boolean offline)
    {
        editor.putString(KEY_IMAGE, image);
        editor.putBoolean(KEY_HAS_IMAGE, true);
        editor.putBoolean(KEY_IMAGE_OFFLINE, offline);
        editor.commit();
    }

    /**
     * Gets user image
     * @return  user image
     */
    public String getImage()
    {
        return pref.getString(KEY_IMAGE, "");
    }

    /**
     * Does the user has image?
     * @return  true: if user has image; false: otherwise
     */
    public boolean hasImage()
    {
        return pref.getBoolean(KEY_HAS_IMAGE, false);
    }

    /**
     * Is the user image offline?
     * @return  true: if user image is stored in device; false: otherwise
     */
    public boolean isImageOffline()
    {
        return pref.getBoolean(KEY_IMAGE_OFFLINE, false);
    }

    /**
     * Is this the first route executed?
     * @return  is this the first route executed?
     */
    public boolean isFirstRoute()
    {
        return pref.getBoolean(KEY_FIRST_ROUTE, true);
    }

    /**
     * Call this method to say it is not the first execution of a route
     */
    public void notFirstRoute()
    {
        editor.putBoolean(KEY_FIRST_ROUTE, false);
        editor.commit();
    }

    /**
     * Allows a user to go to the Twitter page
     * @param enable sets the Twitter state
     */
    public void setTwitterEnabled(boolean enable)
    {
        editor.putBoolean(KEY_TWITTER_ENABLED, enable);
        editor.commit();
    }

    /**
     * Returns if the user can access the Twitter page
     * @return state of the Twitter
     */
    public boolean isTwitterEnabled()
    {
        return pref.getBoolean(KEY_TWITTER_ENABLED, false);
    }

    /**
     * Allows a user to go to the Instagram page
     * @param enable sets the Instagram state
     */
    public void setInstagramEnabled(boolean enable)
    {
        editor.putBoolean(KEY_INSTAGRAM_ENABLED, enable);
        editor.commit();
    }

    /**
     * Returns if the user can access the Instagram page
     * @return state of the Instagram
     */
    public boolean isInstagramEnabled()
    {
        return pref.getBoolean(KEY_INSTAGRAM_ENABLED, false);
    }
}
