package com.dordanor.geapp.model;

import android.util.Log;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONObject;

/**
 * Represents a city in which the application offers routes
 */
public class City
{
    /** Identifier of the city in the application */
    private int id;
    /** Name of the city */
    private String name;
    /** Latitude of the centre of the city */
    private double latitude;
    /** Longitude of the centre of the city */
    private double longitude;
    /** Radius of the city around its centre, in metres */
    private int radius;
    /** Last time the city was modified in the server */
    private DateTime updated_at;
    /** Message shown to the user when the city is entered, in the language of the application */
    private String welcome_message;

    /**
     * Constructor of the City class without parameters
     * @postcondition stores a City with default values
     */
    public City()
    {
        this.id = -1;
        this.name = "";
        this.latitude = 0;
        this.longitude = 0;
        this.radius = 0;
        this.updated_at = null;
        this.welcome_message = "";
    }

    /**
     * Constructor of the City class reading parameters from a JSONObject
     * @param json data related to a city stored in a JSONObject
     * @param language language code (Config.LANGUAGE_*) of the welcome message to keep
     */
    public City(JSONObject json, int language)
    {
        try
        {
            this.id = json.getInt("id");
            this.name = json.getString("name");
            this.latitude = json.getDouble("latitude");
            this.longitude = json.getDouble("longitude");
            this.radius = json.getInt("radius");
            this.updated_at = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").parseDateTime(json.getString("updated_at"));
            // The message comes once per language, indexed by the language code
            this.welcome_message = json.getJSONArray("welcome_message").getString(language);
        }
        catch (Exception ex)
        {
            Log.e(City.class.getSimpleName(), ex.getMessage());
            this.id = -1;
            this.name = "";
            this.latitude = 0;
            this.longitude = 0;
            this.radius = 0;
            this.updated_at = null;
            this.welcome_message = "";
        }
    }

    /**
     * @return identifier of the city in the application
     */
    public int getId()
    {
        return id;
    }

    /**
     * @param id new identifier of the city in the application
     */
    public void setId(int id)
    {
        this.id = id;
    }

    /**
     * @return name of the city
     */
    public String getName()
    {
        return name;
    }

    /**
     * @param name new name of the city
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * @return latitude of the centre of the city
     */
    public double getLatitude()
    {
        return latitude;
    }

    /**
     * @param latitude new latitude of the centre of the city
     */
    public void setLatitude(double latitude)
    {
        this.latitude = latitude;
    }

    /**
     * @return longitude of the centre of the city
     */
    public double getLongitude()
    {
        return longitude;
    }

    /**
     * @param longitude new longitude of the centre of the city
     */
    public void setLongitude(double longitude)
    {
        this.longitude = longitude;
    }

    /**
     * @return radius of the city around its centre, in metres
     */
    public int getRadius()
    {
        return radius;
    }

    /**
     * @param radius new radius of the city around its centre, in metres
     */
    public void setRadius(int radius)
    {
        this.radius = radius;
    }

    /**
     * @return last time the city was modified in the server
     */
    public DateTime getUpdated_at()
    {
        return updated_at;
    }

    /**
     * @param updated_at new last time the city was modified in the server
     */
    public void setUpdated_at(DateTime updated_at)
    {
        this.updated_at = updated_at;
    }

    /**
     * @return message shown to the user when the city is entered
     */
    public String getWelcome_message()
    {
        return welcome_message;
    }

    /**
     * @param welcome_message new message shown to the user when the city is entered
     */
    public void setWelcome_message(String welcome_message)
    {
        this.welcome_message = welcome_message;
    }
}
