/*
 * Holds one campaign record and lets Android pass it between components as a Parcelable.
 * writeToParcel flattens every field into a Parcel in one fixed order, and the protected
 * constructor reads them back in that same order. CREATOR is the entry point the platform uses to
 * rebuild instances from a Parcel. Boxed Integer counts go through writeValue and readValue so a
 * null survives the round trip, while created and modified are primitive longs.
 */
package app.store.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Campaign implements Parcelable
  {
    public Integer activeUserCount;

    public String avatarAction;

    public String campaignProducer;

    public String closingTime;

    public String content;

    public long created;

    public List<String> devices = new ArrayList<String>();

    public Integer dislikeCount;

    public String externalUrl;

    public Integer likeCount;

    public long modified;

    public String name;

    public String openingTime;

    public List<String> pictureUrls = new ArrayList<String>();

    public Integer readerCount;

    public Integer receiverCount;

    public List<String> relatedIWPThemes = new ArrayList<String>();

    public String status;

    public String title;

    public Integer version;

    public String webviewUrl;

    public Campaign ()
      {
      }

    // Reads the fields in the order writeToParcel writes them.
    protected Campaign (Parcel source)
      {
        // Counts use readValue instead of readInt because writeValue stores a type tag first, so a
        // null count comes back as null rather than shifting later reads.
        this.activeUserCount = (Integer) source.readValue (Integer.class.getClassLoader ());
        this.avatarAction = source.readString ();
        this.campaignProducer = source.readString ();
        this.closingTime = source.readString ();
        this.content = source.readString ();
        this.created = source.readLong ();
        // If the list was null when written, createStringArrayList returns null, so the empty
        // default from the field initializer is lost.
        this.devices = source.createStringArrayList ();
        this.dislikeCount = (Integer) source.readValue (Integer.class.getClassLoader ());
        this.externalUrl = source.readString ();
        this.likeCount = (Integer) source.readValue (Integer.class.getClassLoader ());
        this.modified = source.readLong ();
        this.name = source.readString ();
        this.openingTime = source.readString ();
        this.pictureUrls = source.createStringArrayList ();
        this.readerCount = (Integer) source.readValue (Integer.class.getClassLoader ());
        this.receiverCount = (Integer) source.readValue (Integer.class.getClassLoader ());
        this.relatedIWPThemes = source.createStringArrayList ();
        this.status = source.readString ();
        this.title = source.readString ();
        this.version = (Integer) source.readValue (Integer.class.getClassLoader ());
        this.webviewUrl = source.readString ();
      }

    @Override
    public int describeContents ()
      {
        // Zero means the flattened content holds no file descriptors.
        return 0;
      }

    @Override
    public void writeToParcel (Parcel dest, int flags)
      {
        // A Parcel carries no field names, so this order must match the constructor exactly;
        // adding or moving one field on only one side misreads every field after it.
        dest.writeValue (this.activeUserCount);
        dest.writeString (this.avatarAction);
        dest.writeString (this.campaignProducer);
        dest.writeString (this.closingTime);
        dest.writeString (this.content);
        // Primitive longs are never null and are written as plain values with no type tag.
        dest.writeLong (this.created);
        dest.writeStringList (this.devices);
        dest.writeValue (this.dislikeCount);
        dest.writeString (this.externalUrl);
        dest.writeValue (this.likeCount);
        dest.writeLong (this.modified);
        dest.writeString (this.name);
        dest.writeString (this.openingTime);
        dest.writeStringList (this.pictureUrls);
        dest.writeValue (this.readerCount);
        dest.writeValue (this.receiverCount);
        dest.writeStringList (this.relatedIWPThemes);
        dest.writeString (this.status);
        dest.writeString (this.title);
        dest.writeValue (this.version);
        dest.writeString (this.webviewUrl);
      }

    /**
     * Android looks up this static field by name when unparcelling and delegates to the protected
     * constructor.
     */
    public static final Creator<Campaign> CREATOR = new Creator<Campaign> ()
      {
        @Override
        public Campaign createFromParcel (Parcel source)
          {
            return new Campaign (source);
          }

        @Override
        public Campaign[] newArray (int size)
          {
            // Returns an array of nulls of the requested size, for Parcel code that reads typed
            // arrays.
            return new Campaign[size];
          }
      };
  }
