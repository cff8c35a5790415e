package com.dordanor.geapp.model;

import android.util.Log;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represents a route of a city in the application
 */
public class Route
{
    /** Identifier of the route in the application */
    private int id;
    /** Name of the route */
    private String name;
    /** Description of the route */
    private String description;
    /** Price of the route */
    private float price;
    /** true: if the points have to be visited in order; false: otherwise */
    private boolean ordered;
    /** Length of the route */
    private float distance;
    /** Time needed to walk the route, in minutes */
    private int time;
    /** Type of the route (Config.ROUTE_TYPE_*) */
    private int type;
    /** Path of the thumbnail of the route in the web server */
    private String imageOnline;
    /** Name of the thumbnail of the route in the device */
    private String imageOffline;
    /** Path of the big image of the route in the web server */
    private String imageBig;
    /** true: if the thumbnail has been stored in device; false: otherwise */
    private boolean isImageOffline;
    /** true: if all the contents of the route have been stored in device; false: otherwise */
    private boolean isRouteOffline;
    /** Last time the route was modified in the server */
    private DateTime updated_at;
    /** Points of the route */
    private Point[] points;

    /**
     * Constructor of the Route class without parameters
     * @postcondition stores a Route with default values
     */
    public Route()
    {
        this.id = -1;
        this.name = "";
        this.description = "";
        this.price = 0;
        this.ordered = false;
        this.distance = 0;
        this.time = 0;
        this.type = -1;
        this.imageOnline = "";
        this.imageOffline = "";
        this.imageBig = "";
        this.isImageOffline = false;
        this.isRouteOffline = false;
        this.updated_at = null;
        this.points = null;
    }

    /**
     * Constructor of the Route class reading parameters from a JSONObject
     * @param json data related to a route stored in a JSONObject, with its points
     */
    public Route(JSONObject json)
    {
        this();
        try
        {
            this.id = json.getInt("id");
            this.name = json.getString("name");
            this.description = json.getString("description");
            this.price = (float) json.getDouble("price");
            this.ordered = json.getBoolean("ordered");
            this.distance = (float) json.getDouble("distance");
            this.time = json.getInt("time");
            this.type = json.getInt("type");
            this.imageOnline = json.getString("image");
            this.imageBig = json.getString("image_big");
            this.updated_at = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").parseDateTime(json.getString("updated_at"));

            JSONArray pointArray = json.getJSONArray("points");
            this.points = new Point[pointArray.length()];
            for(int i = 0; i < points.length; i++)
            {
                this.points[i] = new Point(pointArray.getJSONObject(i));
            }
        }
        catch (Exception ex)
        {
            Log.e(Route.class.getSimpleName(), ex.getMessage());
            this.id = -1;
            this.name = "";
            this.description = "";
            this.price = 0;
            this.ordered = false;
            this.distance = 0;
            this.time = 0;
            this.type = -1;
            this.imageOnline = "";
            this.imageBig = "";
            this.updated_at = null;
            this.points = null;
        }
    }

    /**
     * @return identifier of the route in the application
     */
    public int getId()
    {
        return id;
    }

    /**
     * @param id new identifier of the route in the application
     */
    public void setId(int id)
    {
        this.id = id;
    }

    /**
     * @return name of the route
     */
    public String getName()
    {
        return name;
    }

    /**
     * @param name new name of the route
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * @return description of the route
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * @param description new description of the route
     */
    public void setDescription(String description)
    {
        this.description = description;
    }

    /**
     * @return price of the route
     */
    public float getPrice()
    {
        return price;
    }

    /**
     * @param price new price of the route
     */
    public void setPrice(float price)
    {
        this.price = price;
    }

    /**
     * @return true: if the points have to be visited in order; false: otherwise
     */
    public boolean isOrdered()
    {
        return ordered;
    }

    /**
     * @param ordered true: if the points have to be visited in order; false: otherwise
     */
    public void setOrdered(boolean ordered)
    {
        this.ordered = ordered;
    }

    /**
     * @return length of the route
     */
    public float getDistance()
    {
        return distance;
    }

    /**
     * @param distance new length of the route
     */
    public void setDistance(float distance)
    {
        this.distance = distance;
    }

    /**
     * @return time needed to walk the route, in minutes
     */
    public int getTime()
    {
        return time;
    }

    /**
     * @param time new time needed to walk the route, in minutes
     */
    public void setTime(int time)
    {
        this.time = time;
    }

    /**
     * @return type of the route
     */
    public int getType()
    {
        return type;
    }

    /**
     * @param type new type of the route
     */
    public void setType(int type)
    {
        this.type = type;
    }

    /**
     * @return path of the thumbnail of the route in the web server
     */
    public String getImageOnline()
    {
        return imageOnline;
    }

    /**
     * @param imageOnline new path of the thumbnail of the route in the web server
     */
    public void setImageOnline(String imageOnline)
    {
        this.imageOnline = imageOnline;
    }

    /**
     * @return name of the thumbnail of the route in the device
     */
    public String getImageOffline()
    {
        return imageOffline;
    }

    /**
     * @param imageOffline new name of the thumbnail of the route in the device
     */
    public void setImageOffline(String imageOffline)
    {
        this.imageOffline = imageOffline;
    }

    /**
     * @return path of the big image of the route in the web server
     */
    public String getImageBig()
    {
        return imageBig;
    }

    /**
     * @param imageBig new path of the big image of the route in the web server
     */
    public void setImageBig(String imageBig)
    {
        this.imageBig = imageBig;
    }

    /**
     * @return true: if the thumbnail has been stored in device; false: otherwise
     */
    public boolean isImageOffline()
    {
        return isImageOffline;
    }

    /**
     * @param isImageOffline true: if the thumbnail has been stored in device; false: otherwise
     */
    public void setIsImageOffline(boolean isImageOffline)
    {
        this.isImageOffline = isImageOffline;
    }

    /**
     * @return true: if all the contents of the route have been stored in device; false: otherwise
     */
    public boolean isRouteOffline()
    {
        return isRouteOffline;
    }

    /**
     * @param isRouteOffline true: if all the contents of the route have been stored in device; false: otherwise
     */
    public void setIsRouteOffline(boolean isRouteOffline)
    {
        this.isRouteOffline = isRouteOffline;
    }

    /**
     * @return last time the route was modified in the server
     */
    public DateTime getUpdated_at()
    {
        return updated_at;
    }

    /**
     * @param updated_at new last time the route was modified in the server
     */
    public void setUpdated_at(DateTime updated_at)
    {
        this.updated_at = updated_at;
    }

    /**
     * @return points of the route
     */
    public Point[] getPoints()
    {
        return points;
    }

    /**
     * @param points new points of the route
     */
    public void setPoints(Point[] points)
    {
        this.points = points;
    }
}
