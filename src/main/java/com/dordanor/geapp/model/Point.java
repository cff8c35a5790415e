package com.dordanor.geapp.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represents a point of a route in the application
 * Implements Parcelable so it can be passed between components
 */
public class Point implements Parcelable
{
    /** Identifier of the point in the application */
    private int id;
    /** Name of the point */
    private String name;
    /** Latitude of the point */
    private double latitude;
    /** Longitude of the point */
    private double longitude;
    /** Position of the point in its route, from 0 */
    private int index;
    /** true: if the point is not shown to the user; false: otherwise */
    private boolean invisible;
    /** Directions to reach the point walking the route forward */
    private String directionsForward;
    /** Directions to reach the point walking the route backward */
    private String directionsBackward;
    /** Contents shown at the point */
    private Content[] contents;

    /**
     * Constructor of the Point class without parameters
     * @postcondition stores a Point with default values
     */
    public Point()
    {
        this.id = -1;
        this.name = "";
        this.latitude = 0;
        this.longitude = 0;
        this.index = -1;
        this.invisible = false;
        this.directionsForward = "";
        this.directionsBackward = "";
        this.contents = null;
    }

    /**
     * Constructor of the Point class reading parameters from a JSONObject
     * @param json data related to a point stored in a JSONObject, with its contents
     */
    public Point(JSONObject json)
    {
        try
        {
            this.id = json.getInt("id");
            this.name = json.getString("name");
            this.latitude = json.getDouble("latitude");
            this.longitude = json.getDouble("longitude");
            this.index = json.getInt("index");
            this.invisible = json.getBoolean("invisible");
            this.directionsForward = json.getString("directions_forward");
            this.directionsBackward = json.getString("directions_backward");

            JSONArray contentArray = json.getJSONArray("contents");
            this.contents = new Content[contentArray.length()];
            for(int i = 0; i < contents.length; i++)
            {
                this.contents[i] = new Content(contentArray.getJSONObject(i));
            }
        }
        catch (Exception ex)
        {
            Log.e(Point.class.getSimpleName(), ex.getMessage());
            this.id = -1;
            this.name = "";
            this.latitude = 0;
            this.longitude = 0;
            this.index = -1;
            this.invisible = false;
            this.directionsForward = "";
            this.directionsBackward = "";
            this.contents = null;
        }
    }

    /**
     * Constructor of the Point class from a Parcel
     * @param in data related to a point stored in a Parcel
     */
    private Point(Parcel in)
    {
        this.id = in.readInt();
        this.name = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.index = in.readInt();
        this.invisible = (in.readInt() == 1);
        this.directionsForward = in.readString();
        this.directionsBackward = in.readString();
        // The Parcel returns a Parcelable[], so each element is copied into a Content[]
        Parcelable[] parcelables = in.readParcelableArray(Content.class.getClassLoader());
        if(parcelables == null)
            this.contents = null;
        else
        {
            this.contents = new Content[parcelables.length];
            for (int i = 0; i < parcelables.length; i++)
                this.contents[i] = (Content) parcelables[i];
        }
    }

    /**
     * Writes the Point object in a Parcel object
     * @param out the Parcel in which the object should be written
     * @param flags additional flags about how the object should be written (passed on to the contents)
     */
    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeInt(this.id);
        out.writeString(this.name);
        out.writeDouble(this.latitude);
        out.writeDouble(this.longitude);
        out.writeInt(this.index);
        out.writeInt(this.invisible ? 1 : 0);
        out.writeString(this.directionsForward);
        out.writeString(this.directionsBackward);
        out.writeParcelableArray(this.contents, flags);
    }

    /**
     * Describe the kinds of special objects contained in this Parcelable's marshalled representation
     * @return 0
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Creates a Point object from a Parcel object
     */
    public static final Parcelable.Creator<Point> CREATOR = new Parcelable.Creator<Point>()
    {
        @Override
        public Point createFromParcel(Parcel in)
        {
            return new Point(in);
        }

        @Override
        public Point[] newArray(int size)
        {
            return new Point[size];
        }
    };

    /**
     * @return identifier of the point in the application
     */
    public int getId()
    {
        return id;
    }

    /**
     * @param id new identifier of the point in the application
     */
    public void setId(int id)
    {
        this.id = id;
    }

    /**
     * @return name of the point
     */
    public String getName()
    {
        return name;
    }

    /**
     * @param name new name of the point
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * @return latitude of the point
     */
    public double getLatitude()
    {
        return latitude;
    }

    /**
     * @param latitude new latitude of the point
     */
    public void setLatitude(double latitude)
    {
        this.latitude = latitude;
    }

    /**
     * @return longitude of the point
     */
    public double getLongitude()
    {
        return longitude;
    }

    /**
     * @param longitude new longitude of the point
     */
    public void setLongitude(double longitude)
    {
        this.longitude = longitude;
    }

    /**
     * @return position of the point in its route, from 0
     */
    public int getIndex()
    {
        return index;
    }

    /**
     * @param index new position of the point in its route, from 0
     */
    public void setIndex(int index)
    {
        this.index = index;
    }

    /**
     * @return true: if the point is not shown to the user; false: otherwise
     */
    public boolean isInvisible()
    {
        return invisible;
    }

    /**
     * @param invisible true: if the point is not shown to the user; false: otherwise
     */
    public void setInvisible(boolean invisible)
    {
        this.invisible = invisible;
    }

    /**
     * @return directions to reach the point walking the route forward
     */
    public String getDirectionsForward()
    {
        return directionsForward;
    }

    /**
     * @param directionsForward new directions to reach the point walking the route forward
     */
    public void setDirectionsForward(String directionsForward)
    {
        this.directionsForward = directionsForward;
    }

    /**
     * @return directions to reach the point walking the route backward
     */
    public String getDirectionsBackward()
    {
        return directionsBackward;
    }

    /**
     * @param directionsBackward new directions to reach the point walking the route backward
     */
    public void setDirectionsBackward(String directionsBackward)
    {
        this.directionsBackward = directionsBackward;
    }

    /**
     * @return contents shown at the point
     */
    public Content[] getContents()
    {
        return contents;
    }

    /**
     * @param contents new contents shown at the point
     */
    public void setContents(Content[] contents)
    {
        this.contents = contents;
    }
}
