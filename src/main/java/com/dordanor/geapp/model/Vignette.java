package com.dordanor.geapp.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONObject;

/**
 * Represents the vignette of a content of a stamp in the application
 * Implements Parcelable so it can be passed between components
 */
public class Vignette implements Parcelable
{
    private int id;
    private String name;
    private int index;
    private String locutionOnline;
    private String locutionOffline;
    private boolean isLocutionOffline;
    private String imageOnline;
    private String imageOffline;
    private boolean isImageOffline;

    /**
     * Constructor of the Vignette class without parameters
     * @postcondition stores a Vignette with default values
     */
    public Vignette()
    {
        this.id = -1;
        this.name = "";
        this.index = -1;
        this.locutionOffline = "";
        this.locutionOnline = "";
        this.isLocutionOffline = false;
        this.imageOffline = "";
        this.imageOnline = "";
        this.isImageOffline = false;
    }

    /**
     * Constructor of the Vignette class copying all parameters
     * @param id identifier of the vignette in the application
     * @param name name of the vignette in the application
     * @param index index of the vignette and the order in which the vignettes at a content will appear
     * @param locutionOnline name of the locution audio for the vignette in the web server
     * @param locutionOffline storage path name of the locution audio for the vignette in the device
     * @param isLocutionOffline true: if locution audio has been stored in device; false: otherwise
     * @param imageOnline name of the image for the vignette in the web server
     * @param imageOffline storage path of the image for the vignette in the device
     * @param isImageOffline true: if image has been stored in device; false: otherwise
     */
    public Vignette(int id, String name, int index, String locutionOnline, String locutionOffline,
                    boolean isLocutionOffline, String imageOnline, String imageOffline, boolean isImageOffline)
    {
        this.id = id;
        this.name = name;
        this.index = index;
        this.locutionOnline = locutionOnline;
        this.locutionOffline = locutionOffline;
        this.isLocutionOffline = isLocutionOffline;
        this.imageOnline = imageOnline;
        this.imageOffline = imageOffline;
        this.isImageOffline = isImageOffline;
    }

    /**
     * Constructor of the Vignette class reading parameters from a JSONObject
     * @param json data related to a vignette stored in a JSONObject
     */
    public Vignette(JSONObject json)
    {
        try
        {
            this.id = json.getInt("id");
            this.name = json.getString("name");
            this.index = json.getInt("index");
            this.locutionOnline = json.getString("locution");
            this.locutionOffline = "";
            this.isLocutionOffline = false;
            this.imageOnline = json.getString("image");
            this.imageOffline = "";
            this.isImageOffline = false;
        }
        catch (Exception ex)
        {
            Log.e(Vignette.class.getSimpleName(), ex.getMessage());
            this.id = -1;
            this.name = "";
            this.index = -1;
            this.locutionOffline = "";
            this.locutionOnline = "";
            this.isLocutionOffline = false;
            this.imageOffline = "";
            this.imageOnline = "";
            this.isImageOffline = false;
        }
    }

    /**
     * Constructor of the Vignette class from a Parcel
     * @param in data related to a vignette stored in a Parcel
     */
    private Vignette(Parcel in)
    {
        this.id = in.readInt();
        this.name = in.readString();
        this.index = in.readInt();
        this.locutionOffline = in.readString();
        this.locutionOnline = in.readString();
        this.isLocutionOffline = (in.readInt() == 1);
        this.imageOffline = in.readString();
        this.imageOnline = in.readString();
        this.isImageOffline = (in.readInt() == 1);
    }

    /**
     * Constructor of the Vignette class copying all parameters from a Vignette passed as parameter
     * @param v the Vignette with the parameters wanted to copy
     */
    public Vignette(Vignette v)
    {
        this.id = v.id;
        this.name = v.name;
        this.index = v.index;
        this.locutionOnline = v.locutionOnline;
        this.locutionOffline = v.locutionOffline;
        this.isLocutionOffline = v.isLocutionOffline;
        this.imageOnline = v.imageOnline;
        this.imageOffline = v.imageOffline;
        this.isImageOffline = v.isImageOffline;
    }

    /**
     * Writes the Vignette object in a Parcel object
     * Does not return a value
     * @param  out  the Parcel in which the object should be written
     * @param  flags  additional flags about how the object should be written (not used)
     */
    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeInt(this.id);
        out.writeString(this.name);
        out.writeInt(this.index);
        out.writeString(this.locutionOffline);
        out.writeString(this.locutionOnline);
        if(this.isLocutionOffline)
            out.writeInt(1);
        else
            out.writeInt(0);
        out.writeString(this.imageOffline);
        out.writeString(this.imageOnline);
        if(this.isImageOffline)
            out.writeInt(1);
        else
            out.writeInt(0);
    }

    /**
     * Describe the kinds of special objects contained in this Parcelable's marshalled representation
     * @return  0
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Creates a Vignette object from a Parcel object
     */
    public static final Parcelable.Creator<Vignette> CREATOR = new Parcelable.Creator<Vignette>()
    {
        @Override
        public Vignette createFromParcel(Parcel in)
        {
            return new Vignette(in);
        }

        @Override
        public Vignette[] newArray(int size)
        {
            return new Vignette[size];
        }
    };

    /**
     * @return identifier of the vignette in the application
     */
    public int getId()
    {
        return id;
    }

    /**
     * @param id  new identifier of the vignette in the application
     */
    public void setId(int id)
    {
        this.id = id;
    }

    /**
     * @return name of the vignette in the application
     */
    public String getName()
    {
        return name;
    }

    /**
     * @param name  new name of the vignette in the application
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * @return index of the vignette and the order in which this vignette will appear
     */
    public int getIndex()
    {
        return index;
    }

    /**
     * @param index new index of the vignette and the order in which this vignette will appear
     */
    public void setIndex(int index)
    {
        this.index = index;
    }

    /**
     * @return name of the locution audio for the vignette in the web server
     */
    public String getLocutionOnline()
    {
        return locutionOnline;
    }

    /**
     * @param locutionOnline name of the locution audio for the vignette in the web server
     */
    public void setLocutionOnline(String locutionOnline)
    {
        this.locutionOnline = locutionOnline;
    }

    /**
     * @return storage path name of the locution audio for the vignette in the device
     */
    public String getLocutionOffline()
    {
        return locutionOffline;
    }

    /**
     * @param locutionOffline storage path name of the locution audio for the vignette in the device
     */
    public void setLocutionOffline(String locutionOffline)
    {
        this.locutionOffline = locutionOffline;
    }

    /**
     * @return true: if locution audio has been stored in device; false: otherwise
     */
    public boolean isLocutionOffline()
    {
        return isLocutionOffline;
    }

    /**
     * @param isLocutionOffline new boolean which indicates if locution audio has been stored in device; false: otherwise
     */
    public void setIsLocutionOffline(boolean isLocutionOffline)
    {
        this.isLocutionOffline = isLocutionOffline;
    }

    /**
     * @return name of the image for the vignette in the web server
     */
    public String getImageOnline()
    {
        return imageOnline;
    }

    /**
     * @param imageOnline name of the image for the vignette in the web server
     */
    public void setImageOnline(String imageOnline)
    {
        this.imageOnline = imageOnline;
    }

    /**
     * @return storage path of the image for the vignette in the device
     */
    public String getImageOffline()
    {
        return imageOffline;
    }

    /**
     * @param imageOffline storage path of the image for the vignette in the device
     */
    public void setImageOffline(String imageOffline)
    {
        this.imageOffline = imageOffline;
    }

    /**
     * @return true: if image has been stored in device; false: otherwise
     */
    public boolean isImageOffline()
    {
        return isImageOffline;
    }

    /**
     * @param isImageOffline new boolean which indicates if image has been stored in device; false: otherwise
     */
    public void setIsImageOffline(boolean isImageOffline)
    {
        this.isImageOffline = isImageOffline;
    }
}
