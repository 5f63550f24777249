/*
 * Parcelable holder for one MediaStore result, so it can be passed between Android components. A
 * Parcel carries no field names, so the nine fields must be written and read in the same order and
 * with the same types.
 */
package com.wellaren.entity.mediastore;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row read from MediaStore: a media folder (bucket) with its newest file and file count, or one
 * file of a folder.
 */
public class MediaStoreItem implements Parcelable {
    public String bucketId;
    public String bucketName;
    public String title;
    public String path;
    public int duration;
    public String albumArtUri;
    /** 0 = a header over the whole row, 1 = one cell. */
    public int viewType;
    public String moduleType;
    public int count;

    public MediaStoreItem() {
    }

    /**
     * Reads the fields back in exactly the order writeToParcel writes them. A new field must go at
     * the same position in both, or every later field is read from the wrong bytes.
     */
    protected MediaStoreItem(Parcel in) {
        bucketId = in.readString();
        bucketName = in.readString();
        title = in.readString();
        path = in.readString();
        duration = in.readInt();
        albumArtUri = in.readString();
        viewType = in.readInt();
        moduleType = in.readString();
        count = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(bucketId);
        dest.writeString(bucketName);
        dest.writeString(title);
        dest.writeString(path);
        dest.writeInt(duration);
        dest.writeString(albumArtUri);
        dest.writeInt(viewType);
        dest.writeString(moduleType);
        dest.writeInt(count);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    /**
     * The Parcelable machinery uses this to rebuild items, one at a time or as arrays.
     */
    public static final Creator<MediaStoreItem> CREATOR = new Creator<MediaStoreItem>() {
        @Override
        public MediaStoreItem createFromParcel(Parcel in) {
            return new MediaStoreItem(in);
        }

        @Override
        public MediaStoreItem[] newArray(int size) {
            return new MediaStoreItem[size];
        }
    };
}
