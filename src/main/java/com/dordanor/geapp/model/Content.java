package com.dordanor.geapp.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.dordanor.geapp.app.Config;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represents the content of a stamp in the application
 * Implements Parcelable so it can be passed between components
 */
public class Content implements Parcelable
{
    private int id;
    private String name;
    private int type;
    private String dataOnline;
    private String dataOffline;
    private boolean isDataOffline;
    private String extraOnline;
    private String extraOffline;
    private boolean isExtraOffline;
    private Vignette[] vignettes;

    /**
     * Constructor of the Content class without parameters
     * @postcondition stores a Content with default values
     */
    public Content()
    {
        this.id = -1;
        this.name = "";
        this.type = -1;
        this.dataOffline = "";
        this.dataOnline = "";
        this.isDataOffline = false;
        this.extraOffline = "";
        this.extraOnline = "";
        this.isExtraOffline = false;
        this.vignettes = null;
    }

    /**
     * Constructor of the Content class copying all parameters
     * @param id  identifier of the content in the application
     * @param name  name of the content in the application
     * @param type  type of the content
     * @param dataOnline data related to the content in case it is stored in the Internet
     * @param dataOffline data related to the content in case it is stored in the device
     * @param isDataOffline true: if data has been stored in device; false: otherwise
     * @param extraOffline extra data related to the content in case it is stored in the device
     * @param extraOnline extra data related to the content in case it is stored in the Internet
     * @param isExtraOffline true: if extra data has been stored in device; false: otherwise
     * @param vignettes vignettes related to the content
     */
    public Content(int id, String name, int type, String dataOnline, String dataOffline, boolean isDataOffline,
                   String extraOffline, String extraOnline, boolean isExtraOffline, Vignette[] vignettes)
    {
        this.id = id;
        this.name = name;
        this.type = type;
        this.dataOnline = dataOnline;
        this.dataOffline = dataOffline;
        this.isDataOffline = isDataOffline;
        this.extraOnline = extraOnline;
        this.extraOffline = extraOffline;
        this.isExtraOffline = isExtraOffline;
        this.vignettes = vignettes;
    }

    /**
     * Constructor of the Content class reading parameters from a JSONObject
     * @param json data related to a content stored in a JSONObject
     */
    public Content(JSONObject json)
    {
        try
        {
            this.id = json.getInt("id");
            this.name = json.getString("name");
            this.type = json.getInt("type");
            this.dataOnline = json.getString("data");
            this.dataOffline = "";
            this.isDataOffline = false;

            if(this.type == Config.CONTENT_TYPE_TEXT)
                this.extraOnline = json.getString("extra");
            else
                this.extraOnline = "";

            this.extraOffline = "";
            this.isExtraOffline = false;

            if(this.type == Config.CONTENT_TYPE_COMIC)
            {
                JSONArray vignetteArray = json.getJSONArray("vignettes");
                this.vignettes = new Vignette[vignetteArray.length()];
                for(int i = 0; i < vignettes.length; i++)
                {
                    this.vignettes[i] = new Vignette(vignetteArray.getJSONObject(i));
                }
            }
            else
                this.vignettes = null;
        }
        catch (Exception ex)
        {
            Log.e(Content.class.getSimpleName(), ex.getMessage());
            this.id = -1;
            this.name = "";
            this.type = -1;
            this.dataOffline = "";
            this.dataOnline = "";
            this.isDataOffline = false;
            this.vignettes = null;
        }
    }

    /**
     * Constructor of the Content class from a Parcel
     * @param in data related to a content stored in a Parcel
     */
    private Content(Parcel in)
    {
        this.id = in.readInt();
        this.name = in.readString();
        this.type = in.readInt();
        this.dataOffline = in.readString();
        this.dataOnline = in.readString();
        this.isDataOffline = (in.readInt() == 1);
        this.extraOffline = in.readString();
        this.extraOnline = in.readString();
        this.isExtraOffline = (in.readInt() == 1);
        // The Parcel returns a Parcelable[], so each element is copied into a Vignette[]
        Parcelable[] parcelables = in.readParcelableArray(Vignette.class.getClassLoader());
        if(parcelables == null)
            this.vignettes = null;
        else
        {
            this.vignettes = new Vignette[parcelables.length];
            for (int i = 0; i < parcelables.length; i++)
                this.vignettes[i] = (Vignette) parcelables[i];
        }
    }

    /**
     * Constructor of the Content class copying the parameters of other Content object
     * @param c Content object to copy
     */
    public Content(Content c)
    {
        this.id = c.id;
        this.name = c.name;
        this.type = c.type;
        this.dataOnline = c.dataOnline;
        this.dataOffline = c.dataOffline;
        this.isDataOffline = c.isDataOffline;
        this.extraOnline = c.extraOnline;
        this.extraOffline = c.extraOffline;
        this.isExtraOffline = c.isExtraOffline;

        if(c.vignettes == null)
            this.vignettes = null;
        else
        {
            this.vignettes = new Vignette[c.vignettes.length];
            for (int i = 0; i < c.vignettes.length; i++)
                this.vignettes[i] = new Vignette(c.vignettes[i]);
        }
    }

    /**
     * Writes the Content object in a Parcel object
     * Does not return a value
     * @param  out  the Parcel in which the object should be written
     * @param  flags  additional flags about how the object should be written (passed on to the vignettes)
     */
    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeInt(this.id);
        out.writeString(this.name);
        out.writeInt(this.type);
        out.writeString(this.dataOffline);
        out.writeString(this.dataOnline);
        if(this.isDataOffline)
            out.writeInt(1);
        else
            out.writeInt(0);
        out.writeString(this.extraOffline);
        out.writeString(this.extraOnline);
        if(this.isExtraOffline)
            out.writeInt(1);
        else
            out.writeInt(0);
        out.writeParcelableArray(this.vignettes,flags);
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
     * Creates a Content object from a Parcel object
     */
    public static final Parcelable.Creator<Content> CREATOR = new Parcelable.Creator<Content>()
    {
        @Override
        public Content createFromParcel(Parcel in)
        {
            return new Content(in);
        }

        @Override
        public Content[] newArray(int size)
        {
            return new Content[size];
        }
    };

    /**
     * @return identifier of the content in the application
     */
    public int getId()
    {
        return id;
    }

    /**
     * @param id  new identifier of the content in the application
     */
    public void setId(int id)
    {
        this.id = id;
    }

    /**
     * @return name of the content in the application
     */
    public String getName()
    {
        return name;
    }

    /**
     * @param name  new name of the content in the application
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * @return type of the content
     */
    public int getType()
    {
        return type;
    }

    /**
     * @param type new type of the content
     */
    public void setType(int type)
    {
        this.type = type;
    }

    /**
     * @return data related to the content in case it is stored in the Internet
     */
    public String getDataOnline()
    {
        return dataOnline;
    }

    /**
     * @param dataOnline new data related to the content in case it is stored in the Internet
     */
    public void setDataOnline(String dataOnline)
    {
        this.dataOnline = dataOnline;
    }

    /**
     * @return local storage path of the file to be shown in case it is stored in the device
     */
    public String getDataOffline()
    {
        return dataOffline;
    }

    /**
     * @param dataOffline new local storage path of the file to be shown in case it is stored in the device
     */
    public void setDataOffline(String dataOffline)
    {
        this.dataOffline = dataOffline;
    }

    /**
     * @return true: if data has been stored in device; false: otherwise
     */
    public boolean isDataOffline()
    {
        return isDataOffline;
    }

    /**
     * @param isDataOffline new boolean which indicates if data has been stored in device; false: otherwise
     */
    public void setIsDataOffline(boolean isDataOffline)
    {
        this.isDataOffline = isDataOffline;
    }

    /**
     * @return extra data related to the content in case it is stored in the Internet
     */
    public String getExtraOnline()
    {
        return extraOnline;
    }

    /**
     * @param extraOnline new extra data related to the content in case it is stored in the Internet
     */
    public void setExtraOnline(String extraOnline)
    {
        this.extraOnline = extraOnline;
    }

    /**
     * @return local storage path of the extra file in case it is stored in the device
     */
    public String getExtraOffline()
    {
        return extraOffline;
    }

    /**
     * @param extraOffline new local storage path of the extra file in case it is stored in the device
     */
    public void setExtraOffline(String extraOffline)
    {
        this.extraOffline = extraOffline;
    }

    /**
     * @return true: if extra data has been stored in device; false: otherwise
     */
    public boolean isExtraOffline()
    {
        return isExtraOffline;
    }

    /**
     * @param isExtraOffline new boolean which indicates if extra data has been stored in device; false: otherwise
     */
    public void setIsExtraOffline(boolean isExtraOffline)
    {
        this.isExtraOffline = isExtraOffline;
    }

    /**
     * @return vignettes related to the content
     */
    public Vignette[] getVignettes()
    {
        return vignettes;
    }

    /**
     * @param vignettes new vignettes related to the content
     */
    public void setVignettes(Vignette[] vignettes)
    {
        this.vignettes = vignettes;
    }

    /**
     * Gets the vignette in a certain position of the vignette array
     * @param index position of the vignette wanted in the vignette array
     * @return a vignette object. null if there is no vignette
     */
    public Vignette getVignette(int index)
    {
        if(this.vignettes == null || this.vignettes.length <= index || index <= -1)
            return null;

        return this.vignettes[index];
    }

}
