/*
 * Holds a notification's package name, title and text, and flattens them into a Parcel and
 * rebuilds them from one, so the object can travel inside an Intent extra.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A status-bar notification as NotificationListener broadcasts it under the extra "Notification".
 */
public final class NotificationInfo implements Parcelable {

    private String packageName;
    private String title;
    private String text;

    public NotificationInfo() {
    }

    /**
     * Reads packageName, title, text in the same order writeToParcel writes them. Changing one
     * order without the other swaps fields.
     */
    private NotificationInfo(Parcel in) {
        packageName = in.readString();
        title = in.readString();
        text = in.readString();
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public int describeContents() {
        // 0 means the contents carry no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null strings are written as null and read back as null.
        dest.writeString(packageName);
        dest.writeString(title);
        dest.writeString(text);
    }

    /**
     * Android finds this field by the name CREATOR to rebuild instances from a Parcel, and
     * newArray sizes arrays for typed array reads.
     */
    public static final Creator<NotificationInfo> CREATOR = new Creator<NotificationInfo>() {
        @Override
        public NotificationInfo createFromParcel(Parcel in) {
            return new NotificationInfo(in);
        }

        @Override
        public NotificationInfo[] newArray(int size) {
            return new NotificationInfo[size];
        }
    };
}
