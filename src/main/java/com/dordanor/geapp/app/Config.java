/*
 * Holds app-wide settings as public static fields: the app version, the REST base URL and intent
 * action, and integer codes for REST response types, REST result codes, languages, route types,
 * content types, download types and main-activity intent extras. The fields are not final, so an
 * assignment anywhere changes the value for every reader.
 */
package com.dordanor.geapp.app;

public class Config {
	public static int APP_VERSION = 1;
	
	// REST specific variables
	public static String URL_REST = "http://geapp.example/REST/v1";	
	/**
	 * Also serves as an intent action string, so it must match exactly wherever it is used.
	 */
	public static String REST_INTENT = "REST INTENT";
	
	// Types of response of REST call
	public static int RESPONSE_TYPE_CITIES = 0;
	public static int RESPONSE_TYPE_ROUTES = 1;
	public static int RESPONSE_TYPE_BUY = 2;
	public static int RESPONSE_TYPE_LOGIN = 3;
	public static int RESPONSE_TYPE_UPDATE = 4;
	public static int RESPONSE_TYPE_PACKS = 5;
	public static int RESPONSE_TYPE_SIGNUP = 6;
	
	// Possible result codes from REST call
	public static int REST_ERROR = -1;
	/**
	 * Success is 0 and the generic error is -1; the specific errors run upward from 1.
	 */
	public static int REST_SUCCESS = 0;
	public static int REST_ERROR_USER_CREATE_FAILED = 1;
	public static int REST_ERROR_USER_ALREADY_EXISTED = 2;
	public static int REST_ERROR_INVALID_EMAIL_ADDRESS = 3;
	public static int REST_ERROR_UNKNOWN_LOGIN_ERROR = 4;
	public static int REST_ERROR_INCORRECT_CREDENTIALS = 5;
	public static int REST_ERROR_INVALID_API_KEY = 6;
	public static int REST_ERROR_MISSING_API_KEY = 7;
	public static int REST_ERROR_REQUIRED_FIELDS_MISSING = 8;
	public static int REST_ERROR_EMAIL_SENDIND_FAILED = 9;
	public static int REST_ERROR_CREATING_ERROR = 10;
	public static int REST_ERROR_UPDATING_ERROR = 11;
	public static int REST_ERROR_DELETING_ERROR = 12;
	public static int REST_ERROR_RESOURCE_NOT_EXISTS = 13;
	public static int REST_ERROR_TRANSACTION_FAILED = 14;
	public static int REST_ERROR_UNKNOWN_VERSION = 15;
	
	// Possible language codes
	public static int LANGUAGE_ENGLISH = 0;
	public static int LANGUAGE_SPANISH = 1;
	public static int LANGUAGE_FRENCH = 2;
	
	// Possible types of route
	public static int ROUTE_TYPE_GUIDE = 0;
	public static int ROUTE_TYPE_HISTORICAL = 1;
	public static int ROUTE_TYPE_LEGENDS = 2;
	public static int ROUTE_TYPE_DEMO = 3;
	public static int ROUTE_TYPE_GAME = 4;
	public static int ROUTE_TYPE_PACK = 5;
	
	// Possible type of content
	public static int CONTENT_TYPE_TEXT = 0;
	/**
	 * The background downloader stores each of these non-text, non-comic types as one file whose
	 * name ends .png, .mp3 or .mp4.
	 */
	public static int CONTENT_TYPE_IMAGE = 1;
	public static int CONTENT_TYPE_AUDIO = 2;
	public static int CONTENT_TYPE_VIDEO = 3;
	public static int CONTENT_TYPE_COMIC = 4;
	
	// Types of download
	public static int DOWNLOAD_TYPE_ROUTE = 0;
	
	// Extras for messages with main activity
	public static int INTENT_EXTRA_TYPE_ROUTE_STARTED = 0;
	/**
	 * These codes overlap the other code groups, so a receiver must know which group a value came
	 * from.
	 */
	public static int INTENT_EXTRA_TYPE_POINT_SELECTED = 1;
	public static int INTENT_EXTRA_TYPE_SHOW_CONTENTS = 2;
	public static int INTENT_EXTRA_TYPE_DISMISS_PROGRESS_DIALOG = 3;
	
	// Length for twitter messages
	public static int LENGTH_TWITTER_MESSAGES = 140;
}
