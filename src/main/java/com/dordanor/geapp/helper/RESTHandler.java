/*
 * Sends the app's REST calls and reports every outcome as a broadcast rather than a return value.
 * Each public method builds a Volley StringRequest against Config.URL_REST, turns caching off and
 * queues it through Controller, then returns at once. The listener parses the JSON reply and sends
 * an Intent with action Config.REST_INTENT whose "status" extra is success or error. The shared
 * SessionManager supplies the user id and language used in URLs and form fields, and it records
 * the login after a successful sign-in. Route and pack replies longer than MAX_EXTRA_LENGTH are
 * written to a private file, and only the file name travels in the Intent.
 */
package com.dordanor.geapp.helper;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dordanor.geapp.R;
import com.dordanor.geapp.app.Config;
import com.dordanor.geapp.app.Controller;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RESTHandler {
	
	/**
	 * Held for the object's lifetime and used inside callbacks that run after the calling method
	 * has returned, so it must still be usable when the replies arrive; it supplies resources,
	 * broadcasts and private files.
	 */
	private Context _context;
	/**
	 * Created over the same context in the constructor; it is read when URLs and form fields are
	 * built and written only by a successful login.
	 */
	private SessionManager session;
	/**
	 * Resolved once in the constructor and reused for network failures and for replies that cannot
	 * be parsed, so those errors all carry the same text.
	 */
	private String connectionError;
	/**
	 * Compared with String.length(), so the limit counts UTF-16 characters, not the bytes written
	 * to the file.
	 */
	private static final int MAX_EXTRA_LENGTH = 1000; //Longer responses are handed over through a file instead of an extra
	
	/**
	 * Reads the connection error text immediately, so the context's resources must be available at
	 * construction time.
	 */
	public RESTHandler(Context cont) {
		_context = cont;
		session = new SessionManager(_context);
		connectionError = _context.getResources().getString(R.string.connection_error);
	}
	
	

	/**
	 * Asks whether the installed version code needs an update; the answer arrives later as a
	 * broadcast of type RESPONSE_TYPE_UPDATE with a boolean "required" extra.
	 */
	public void checkVersion (int versionCode) {
		// Tag used to cancel the request
        String tag_string_req = "req_version";

        // The version code is part of the path, so for versionCode 12 the URL is URL_REST +
        // "/updaterequired/12".
        StringRequest strReq = new StringRequest(Method.GET, 
        		Config.URL_REST + "/updaterequired/" + Integer.toString(versionCode),
        		new Response.Listener<String>() { 

            @Override
            public void onResponse(String response) {
                Log.d(tag_string_req, "Check version response: " + response.toString());
                
                try {
                    JSONObject jObj = new JSONObject(response);
                    // getBoolean throws JSONException when "error" is missing or is not a boolean,
                    // so such a reply ends in the catch block and sends the connection error.
                    boolean error = jObj.getBoolean("error");

                    // Check if error node exists
                    if (!error) {
                        // A missing "update_required" field also throws here, so no success
                        // broadcast is sent without a value for "required".
                        boolean updateRequired = jObj.getBoolean("update_required");
                        // Send successful broadcast
                        Intent intent = new Intent(Config.REST_INTENT);
    	            	intent.putExtra("status", Config.REST_SUCCESS);
    	            	intent.putExtra("type", Config.RESPONSE_TYPE_UPDATE);
    	            	intent.putExtra("required", updateRequired);
    	            	_context.sendBroadcast(intent);
                    } else {
                       // When the server reports an error, no server text or code is forwarded;
                       // receivers see only the generic connection message and code -1.
                       sendErrorBroadcast(Config.REST_INTENT, connectionError ,-1);
                    }
                } catch (JSONException e) {
                	Log.e(tag_string_req, "JSON error: " + e.getMessage());
                	sendErrorBroadcast(Config.REST_INTENT, connectionError ,-1);
                }
                
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            	// VolleyError.getMessage() can be null, in which case the log line reads "Network
            	// error: null"; the broadcast is unaffected.
            	Log.e(tag_string_req, "Network error: " + error.getMessage());
            	sendErrorBroadcast(Config.REST_INTENT, connectionError ,-1);
            }
        }) {

            // The empty map means no form fields are added to this request.
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to the URL
                Map<String, String> params = new HashMap<String, String>();
                return params;
            }

        };
        // With caching off, every call goes to the server instead of being answered from Volley's
        // cache.
        strReq.setShouldCache(false);
        // Adding request to request queue
        Controller.getInstance().addToRequestQueue(strReq, tag_string_req);
	}
	
	
	
	/**
     * function to verify login details
     * */
    public void logIn(final String email, final String password) {
        // Tag used to cancel the request
        String tag_string_req = "req_login";

        // Sends email, password and language as form fields, which Volley takes from getParams()
        // and encodes into the POST body.
        StringRequest strReq = new StringRequest(Method.POST, 
        		Config.URL_REST + "/login", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(tag_string_req, "Login response: " + response.toString());
                
                try {
                    JSONObject jObj = new JSONObject(response);
                    // The reply is checked in two layers: "error" for a server failure and, below
                    // it, "status" for a rejected validation.
                    boolean error = jObj.getBoolean("error");

                    // Check if error node exists
                    if (!error) {
                    	//A response without error can still report a failed validation
                    	int status = jObj.getInt("status");
                    	// Returns before the session is touched, so a failed validation never
                    	// stores the credentials and is reported with code -1.
                    	if (status == -1) {
                    		String message = _context.getResources().getString(R.string.login_error_validation);
                    		sendErrorBroadcast(Config.REST_INTENT, message, -1);
                    		
                    		return;
                    	}
                      
                        // The id is read before session.logIn, so a reply without "id" throws,
                        // reaches the catch block and leaves the session unchanged; storing the
                        // session before the broadcast means receivers that read it already see
                        // the new login.
                        int id = jObj.getInt("id");
                         
                        // Create login session
                        session.logIn(email, password, id);
                         
                        // Send successful broadcast
                        Intent intent = new Intent(Config.REST_INTENT);
    	            	intent.putExtra("status", Config.REST_SUCCESS);
    	            	intent.putExtra("type", Config.RESPONSE_TYPE_LOGIN);
    	            	_context.sendBroadcast(intent);
                    } else {
                        // Error occurred in login. Get the error
                        // message
                        int errorCode = jObj.getInt("error_code");
                        // Stays empty for any code other than the two handled below, but errorCode
                        // is still forwarded unchanged so receivers can branch on it.
                        String message = "";
                        
                        if (errorCode == Config.REST_ERROR_UNKNOWN_LOGIN_ERROR) {
                        	message = _context.getResources().getString(R.string.login_error_unknown);
                        } else if (errorCode == Config.REST_ERROR_INCORRECT_CREDENTIALS) {
                        	message = _context.getResources().getString(R.string.login_error_credentials);
                        }
                        // Unlike the network and parse paths, this broadcast carries the server's
                        // own error code instead of -1.
                        sendErrorBroadcast(Config.REST_INTENT, message, errorCode);
                    }
                } catch (JSONException e) {
                	Log.e(tag_string_req, "JSON error: " + e.getMessage());
                	sendErrorBroadcast(Config.REST_INTENT, connectionError ,-1);
                }
                
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            	Log.e(tag_string_req, "Network error: " + error.getMessage());
            	sendErrorBroadcast(Config.REST_INTENT, connectionError ,-1);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to the URL
                Map<String, String> params = new HashMap<String, String>();
                params.put("email", email);
                params.put("password", password);
                // The language is sent as its decimal string, read from the session at the moment
                // Volley asks for the body.
                params.put("language", Integer.toString(session.getLanguage()));

                return params;
            }

        };
        // Caching is off so a repeated login attempt always reaches the server.
        strReq.setShouldCache(false);
        // Adding request to request queue
        Controller.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * function to send register details
     * */
    public void signUp(final String name, final String surname, final String email, 
    		final String password) {
        // Tag used to cancel the request
        String tag_string_req = "req_login";

        // A successful registration only broadcasts RESPONSE_TYPE_SIGNUP; it neither logs the user
        // in nor changes the session.
        StringRequest strReq = new StringRequest(Method.POST, 
        		Config.URL_REST + "/register", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(tag_string_req, "Register response: " + response.toString());
                
                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean("error");

                    // Check if error node exists
                    if (!error) {
                      
                        // Send successful broadcast
                        Intent intent = new Intent(Config.REST_INTENT);
    	            	intent.putExtra("status", Config.REST_SUCCESS);
    	            	intent.putExtra("type", Config.RESPONSE_TYPE_SIGNUP);
    	            	_context.sendBroadcast(intent);
                    } else {
                        // Error occurred in registration. Get the error
                        // message
                        int errorCode = jObj.getInt("error_code");
                        // Three server codes map to localized texts; any other code leaves the
                        // message empty while errorCode is still forwarded.
                        String message = "";
                        if (errorCode == Config.REST_ERROR_USER_CREATE_FAILED) {
                        	message = _context.getResources().getString(R.string.register_error_unknown);
                        } else if (errorCode == Config.REST_ERROR_USER_ALREADY_EXISTED) {
                        	message = _context.getResources().getString(R.string.register_error_already_exists);
                        } else if (errorCode == Config.REST_ERROR_EMAIL_SENDIND_FAILED) {
                        	message = _context.getResources().getString(R.string.register_error_mail);
                        }
                        sendErrorBroadcast(Config.REST_INTENT, message, errorCode);
                    }
                } catch (JSONException e) {
                	Log.e(tag_string_req, "JSON error: " + e.getMessage());
                	sendErrorBroadcast(Config.REST_INTENT, connectionError ,-1);
                }
                
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            	Log.e(tag_string_req, "Network error: " + error.getMessage());
            	sendErrorBroadcast(Config.REST_INTENT, connectionError ,-1);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to the URL
                Map<String, String> params = new HashMap<String, String>();
                // The first name is sent under the "username" key, and the server's field names
                // must match these keys exactly.
                params.put("username", name);
                params.put("surname", surname);
                params.put("email", email);
                params.put("password", password);
                params.put("language", Integer.toString(session.getLanguage()));

                return params;
            }

        };
        strReq.setShouldCache(false);
        // Adding request to request queue
        Controller.getInstance().addToRequestQueue(strReq, tag_string_req);
    }
	
    /**
     * function to send an email with the new password
     * */
    public void sendPasswordEmail(final String email) {
        // Tag used to cancel the request
        String tag_string_req = "req_password_recovery";

        // Requests a password reset mail for the given address; the result comes back only as a
        // broadcast.
        StringRequest strReq = new StringRequest(Method.POST, 
        		Config.URL_REST + "/resetpasswordmail", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(tag_string_req, "Password recovery response: " + response.toString());
                
                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean("error");

                    // Check if error node exists
                    if (!error) {
                      
                        // Send successful broadcast
                        Intent intent = new Intent(Config.REST_INTENT);
    	            	// This success broadcast sets no "type" extra, so receivers see only the
    	            	// status.
    	            	intent.putExtra("status", Config.REST_SUCCESS);
    	            	_context.sendBroadcast(intent);
                    } else {
                        // Error occurred. Get the error
                        // message
                        int errorCode = jObj.getInt("error_code");
                        String message = "";
                        if (errorCode == Config.REST_ERROR_EMAIL_SENDIND_FAILED) {
                        	message = _context.getResources().getString(R.string.passwd_error_sending);
                        }
                        // The code passed on is always -1 here, and the message is empty unless
                        // the server code is REST_ERROR_EMAIL_SENDIND_FAILED.
                        sendErrorBroadcast(Config.REST_INTENT, message, -1);
                    }
                } catch (JSONException e) {
                	Log.e(tag_string_req, "JSON error: " + e.getMessage());
                	sendErrorBroadcast(Config.REST_INTENT, connectionError ,-1);
                }
                
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            	Log.e(tag_string_req, "Login Error: " + error.getMessage());
            	sendErrorBroadcast(Config.REST_INTENT, connectionError ,-1);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to the URL
                Map<String, String> params = new HashMap<String, String>();
                params.put("email", email);
                params.put("language", Integer.toString(session.getLanguage()));

                return params;
            }

        };
        strReq.setShouldCache(false);
        // Adding request to request queue
        Controller.getInstance().addToRequestQueue(strReq, tag_string_req);
    }
    
    /**
     * Fetches all cities with no parameters and forwards the raw JSON text to receivers without
     * parsing its contents.
     */
    public void getAllCities () {
    	// Tag used to cancel the request
        String tag_string_req = "req_cities";

        StringRequest strReq = new StringRequest(Method.GET, 
        		Config.URL_REST + "/cities", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(tag_string_req, "Cities request response: " + response.toString());
                
                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean("error");

                    // Check if error node exists
                    if (!error) {
                      
                        // Send successful broadcast
                        Intent intent = new Intent(Config.REST_INTENT);
    	            	intent.putExtra("status", Config.REST_SUCCESS);
    	            	intent.putExtra("type", Config.RESPONSE_TYPE_CITIES);
    	            	// The whole reply is sent as an extra whatever its length; unlike the
    	            	// route and pack replies, it is never spilled to a file.
    	            	intent.putExtra("response", response);
    	            	_context.sendBroadcast(intent);
                    } else {
                        // Error occurred. Get the error
                        // message
                        jObj.getInt("error_code");
                        // This resource is the same one cached in connectionError, so server
                        // errors and network errors look alike to receivers.
                        String message = _context.getResources().getString(R.string.connection_error);
                        
                        sendErrorBroadcast(Config.REST_INTENT, message, -1);
                    }
                } catch (JSONException e) {
                	Log.e(tag_string_req, "JSON error: " + e.getMessage());
                	sendErrorBroadcast(Config.REST_INTENT, connectionError ,-1);
                }
                
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            	Log.e(tag_string_req, "Network error: " + error.getMessage());
            	sendErrorBroadcast(Config.REST_INTENT, connectionError ,-1);
            }
        });
        
        strReq.setShouldCache(false);
        // Adding request to request queue
        Controller.getInstance().addToRequestQueue(strReq, tag_string_req);
    }
    
    /**
     * Both the user id and the language are read from the session when the call is made, not when
     * the reply arrives, so a later change in the session does not affect a request already
     * queued.
     */
    public void getUserRoutes (int city) {
        // Tag used to cancel the request
        String tag_string_req = "req_user_routes";
        
        int user = session.getUserId();
        int language = session.getLanguage();

        // With user 5, language 2 and city 7, the URL is URL_REST +
        // "/user/5/language/2/city/7/routes".
        StringRequest strReq = new StringRequest(Method.GET, 
        		Config.URL_REST + "/user/" + String.valueOf(user) + "/language/" + String.valueOf(language) +
        		"/city/" + String.valueOf(city) + "/routes", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(tag_string_req, "Routes request response: " + response.toString());
                
                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean("error");

                    // Check if error node exists
                    if (!error) {
                      
                        // Send successful broadcast
                        Intent intent = new Intent(Config.REST_INTENT);
    	            	intent.putExtra("status", Config.REST_SUCCESS);
    	            	intent.putExtra("type", Config.RESPONSE_TYPE_ROUTES);
    	            	
    	            	// A 1500-character reply goes to a file and "infile" is true; an
    	            	// 800-character reply travels inline in "response" with "infile" false.
    	            	if (response.length() > MAX_EXTRA_LENGTH) {
    	            		intent.putExtra("infile", true);
    	            		
    	            		// The name depends only on the city, so getCityRoutes writes to the
    	            		// same file for the same city and the later reply replaces the earlier
    	            		// one.
    	            		String filename = "file_city_" + Integer.toString(city);
    	            		try {
    	            			// MODE_PRIVATE keeps the file inside the app's own storage and
    	            			// truncates any earlier contents of the same name.
    	            			FileOutputStream fos = _context.openFileOutput(filename, Context.MODE_PRIVATE);
    	            			try {
        	            	    	// getBytes() encodes with the platform default charset, so a
        	            	    	// reader must decode with that same charset.
        	            	    	fos.write(response.getBytes());
    	            			} finally {
        	            	    	// Closing in finally releases the stream even when write()
        	            	    	// throws; the exception still reaches the outer catch block.
        	            	    	fos.close();
    	            			}
        	            	    // From here "response" holds a file name, not JSON, so receivers
        	            	    // must check "infile" before they use it.
        	            	    response = filename;
    	            	    } catch (Exception e) {
    	            	    	String message = _context.getResources().getString(R.string.connection_error);
    	            	    	sendErrorBroadcast(Config.REST_INTENT, message ,-1);
    	            	    	// No success follows: the reply never reached its file
    	            	    	return;
    	            	    }
        	            	
    	            	} else {
    	            		intent.putExtra("infile", false);
    	            	}
    	            	
    	            	intent.putExtra("response", response);
    	            	// The city is echoed back so that a receiver can match this reply to the
    	            	// request that produced it.
    	            	intent.putExtra("city", city);
    	            	_context.sendBroadcast(intent);
                    } else {
                        // Error occurred. Get the error
                        // message
                        jObj.getInt("error_code");
                        String message = _context.getResources().getString(R.string.connection_error);
                        
                        sendErrorBroadcast(Config.REST_INTENT, message, -1);
                    }
                } catch (JSONException e) {
                	Log.e(tag_string_req, "JSON error: " + e.getMessage());
                	sendErrorBroadcast(Config.REST_INTENT, connectionError ,-1);
                }
                
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            	Log.e(tag_string_req, "Network error: " + error.getMessage());
            	sendErrorBroadcast(Config.REST_INTENT, connectionError ,-1);
            }
        });

        strReq.setShouldCache(false);
        // Adding request to request queue
        Controller.getInstance().addToRequestQueue(strReq, tag_string_req);
    }
    
/**
 * Works like getUserRoutes but leaves the user out of the path, so the reply depends only on
 * language and city; both methods broadcast RESPONSE_TYPE_ROUTES, so receivers cannot tell them
 * apart by type.
 */
public void getCityRoutes (int city) {
        
        String tag_string_req = "req_city_routes";
        
        int language = session.getLanguage();

        // With language 2 and city 7, the URL is URL_REST + "/language/2/city/7/routes".
        StringRequest strReq = new StringRequest(Method.GET, 
        		Config.URL_REST + "/language/" + String.valueOf(language) +
        		"/city/" + String.valueOf(city) + "/routes", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(tag_string_req, "Routes request response: " + response.toString());
                
                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean("error");

                    // Check if error node exists
                    if (!error) {
                      
                        // Send successful broadcast
                        Intent intent = new Intent(Config.REST_INTENT);
    	            	intent.putExtra("status", Config.REST_SUCCESS);
    	            	intent.putExtra("type", Config.RESPONSE_TYPE_ROUTES);
    	            	
    	            	if (response.length() > MAX_EXTRA_LENGTH) {
    	            		intent.putExtra("infile", true);
    	            		
    	            		// Same file name as in getUserRoutes, so whichever route reply for
    	            		// this city is written last is the one a receiver will read.
    	            		String filename = "file_city_" + Integer.toString(city);
    	            		try {
    	            			FileOutputStream fos = _context.openFileOutput(filename, Context.MODE_PRIVATE);
    	            			try {
        	            	    	fos.write(response.getBytes());
    	            			} finally {
        	            	    	fos.close();
    	            			}
        	            	    response = filename;
    	            	    } catch (Exception e) {
    	            	    	String message = _context.getResources().getString(R.string.connection_error);
    	            	    	sendErrorBroadcast(Config.REST_INTENT, message ,-1);
    	            	    	// No success follows: the reply never reached its file
    	            	    	return;
    	            	    }
        	            	
    	            	} else {
    	            		intent.putExtra("infile", false);
    	            	}
    	            	
    	            	intent.putExtra("response", response);
    	            	intent.putExtra("city", city);
    	            	_context.sendBroadcast(intent);
                    } else {
                        // Error occurred. Get the error
                        // message
                        jObj.getInt("error_code");
                        String message = _context.getResources().getString(R.string.connection_error);
                        
                        sendErrorBroadcast(Config.REST_INTENT, message, -1);
                    }
                } catch (JSONException e) {
                	Log.e(tag_string_req, "JSON error: " + e.getMessage());
                	sendErrorBroadcast(Config.REST_INTENT, connectionError ,-1);
                }
                
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            	Log.e(tag_string_req, "Network error: " + error.getMessage());
            	sendErrorBroadcast(Config.REST_INTENT, connectionError ,-1);
            }
        });

        strReq.setShouldCache(false);
        // Adding request to request queue
        Controller.getInstance().addToRequestQueue(strReq, tag_string_req);
    }
    
    /**
     * Fetches the packs of a city in the session language and forwards them the same way as
     * routes, inline or through a file.
     */
    public void getPacks (int city) {
        
        String tag_string_req = "req_city_packs";
        
        int language = session.getLanguage();

        StringRequest strReq = new StringRequest(Method.GET, 
        		Config.URL_REST + "/language/" + String.valueOf(language) +
        		"/city/" + String.valueOf(city) + "/packs", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(tag_string_req, "Packs request response: " + response.toString());
                
                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean("error");

                    // Check if error node exists
                    if (!error) {
                      
                        // Send successful broadcast
                        Intent intent = new Intent(Config.REST_INTENT);
    	            	intent.putExtra("status", Config.REST_SUCCESS);
    	            	intent.putExtra("type", Config.RESPONSE_TYPE_PACKS);
    	            	
    	            	if (response.length() > MAX_EXTRA_LENGTH) {
    	            		intent.putExtra("infile", true);
    	            		
    	            		
    	            		// The "file_packs_city_" prefix keeps pack replies apart from route
    	            		// replies for the same city.
    	            		String filename = "file_packs_city_" + Integer.toString(city);
    	            		try {
    	            			FileOutputStream fos = _context.openFileOutput(filename, Context.MODE_PRIVATE);
    	            			try {
        	            	    	fos.write(response.getBytes());
    	            			} finally {
        	            	    	fos.close();
    	            			}
        	            	    response = filename;
    	            	    } catch (Exception e) {
    	            	    	String message = _context.getResources().getString(R.string.connection_error);
    	            	    	sendErrorBroadcast(Config.REST_INTENT, message ,-1);
    	            	    	// No success follows: the reply never reached its file
    	            	    	return;
    	            	    }
        	            	
    	            	} else {
    	            		intent.putExtra("infile", false);
    	            	}
    	            	
    	            	intent.putExtra("response", response);
    	            	intent.putExtra("city", city);
    	            	// "response" holds either the JSON text or the file name, depending on the
    	            	// "infile" extra set above.
    	            	_context.sendBroadcast(intent);    	            	
                    } else {
                        // Error occurred. Get the error
                        // message
                        jObj.getInt("error_code");
                        String message = _context.getResources().getString(R.string.connection_error);
                        
                        sendErrorBroadcast(Config.REST_INTENT, message, -1);
                    }
                } catch (JSONException e) {
                	Log.e(tag_string_req, "JSON error: " + e.getMessage());
                	sendErrorBroadcast(Config.REST_INTENT, connectionError ,-1);
                }
                
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            	Log.e(tag_string_req, "Network error: " + error.getMessage());
            	sendErrorBroadcast(Config.REST_INTENT, connectionError ,-1);
            }
        });

        strReq.setShouldCache(false);
        // Adding request to request queue
        Controller.getInstance().addToRequestQueue(strReq, tag_string_req);
    }
    
    /**
     * Buys one route for the logged-in user; the user id and route id travel in the path, and no
     * form fields are added because getParams is not overridden.
     */
    public void buyRoute (int route) {
        // Tag used to cancel the request
        String tag_string_req = "req_buy_route";
        
        int user = session.getUserId();

        // With user 5 and route 31, the POST goes to URL_REST + "/user/5/buyroute/31".
        StringRequest strReq = new StringRequest(Method.POST, 
        		Config.URL_REST + "/user/" + String.valueOf(user) + "/buyroute/" + String.valueOf(route), new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(tag_string_req, "Routes request response: " + response.toString());
                
                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean("error");

                    // Check if error node exists
                    if (!error) {
                      
                        // Send successful broadcast
                        Intent intent = new Intent(Config.REST_INTENT);
    	            	intent.putExtra("status", Config.REST_SUCCESS);
    	            	// Only the outcome is broadcast; nothing from the reply body is passed on
    	            	// to receivers.
    	            	intent.putExtra("type", Config.RESPONSE_TYPE_BUY);
    	            	
    	            	_context.sendBroadcast(intent);

                    } else {
                        // Error occurred. Get the error
                        // message
                        jObj.getInt("error_code");
                        String message = _context.getResources().getString(R.string.connection_error);
                        
                        sendErrorBroadcast(Config.REST_INTENT, message, -1);
                    }
                } catch (JSONException e) {
                	Log.e(tag_string_req, "JSON error: " + e.getMessage());
                	sendErrorBroadcast(Config.REST_INTENT, connectionError ,-1);
                }
                
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            	Log.e(tag_string_req, "Network error: " + error.getMessage());
            	sendErrorBroadcast(Config.REST_INTENT, connectionError ,-1);
            }
        });

        strReq.setShouldCache(false);
        // Adding request to request queue
        Controller.getInstance().addToRequestQueue(strReq, tag_string_req);
    }
    
    /**
     * A null list sends nothing and an empty list sends nothing; otherwise each element leads to
     * its own request and later to its own broadcast, with no combined result for the pack.
     */
    public void buyPack (ArrayList<Integer> routeList) {
    	if (routeList != null) {
    		// For a list of three routes, three separate POSTs are queued and three broadcasts
    		// follow, each of type RESPONSE_TYPE_BUY or an error.
    		for (int i = 0; i < routeList.size(); i++) {
    			// Each element is unboxed to int, so the list must not contain null entries.
    			buyRoute(routeList.get(i));
    		}
    	}
    }
    
    /**
     * Function to send the error response
     * @param intentString String with the name of the action the intent listen to
     * @param message Message with the error generated
     * @param errorCode Code of the generated error (to manage it)
     */
    private void sendErrorBroadcast (String intentString, String message, int errorCode ) {
		// Uses the same action as the success broadcasts, so one receiver gets both kinds and
		// tells them apart by the "status" extra.
		Intent intent = new Intent(intentString);
    	intent.putExtra("status", Config.REST_ERROR);
    	// The message may be an empty string when a server code has no matching text; receivers
    	// should not expect it to be filled in.
    	intent.putExtra("message", message);
    	// The code is -1 for network failures, parse failures and most server errors; only login
    	// and sign-up forward the server's own code.
    	intent.putExtra("errorCode", errorCode);
    	_context.sendBroadcast(intent);
	}

}
