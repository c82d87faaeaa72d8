/*
 * Holds the content and display settings of one notification as mutable string and int fields, and
 * moves it between Android components as a Parcelable. Each string field starts as "" and each int
 * as 0, so a new object returns no null from a plain getter until a setter stores one. An object
 * rebuilt from a Parcel takes whatever was written, which can include null. writeToParcel and the
 * private Parcel constructor must handle the same fields in the same order. CREATOR is the entry
 * point Android uses to rebuild instances.
 */
package com.beltara.hoood.notifications;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class BeltaraNotificationObject implements Parcelable {
    private String mObject = "", mTitle = "", mImage = "", mIcon = "", mDescription = "", mActions = "";
    private String mUrl = "", mTag = "";
    private String mTitleColor = "", mDescriptionColor = "", mAppNameColor = "";
    private String mStyle = "", mMultiMessageIndicator = "", mMultiMessageNext = "", mMultiMessagePrevious = "";
    private String mCustomData = "";
    private String mSound = "";
    private String mTaskId = "";
    /**
     * Int settings default to 0 and have no range checks, so any value set is parcelled as it is.
     */
    private int mSilent = 0, mRenotify = 0, mCLayout = 0, mELayout = 0, mNotificationId = 0;

    /**
     * The tracker lists start out null, not empty; the single-value tracker getters and
     * writeToParcel both accept that.
     */
    private ArrayList<String> mClickTrackerArray;
    private ArrayList<String> mImpTrackerArray;

    /**
     * Default three-element array, kept unless setVibration replaces it; the getter hands out this
     * same array, so changing its elements changes the object.
     */
    private long[] mVibration = {0, 1000, 1000};


    /**
     * Leaves every field at its default; fields are then filled through the setters.
     */
    public BeltaraNotificationObject() {
    }

    public String getObject() {
        return mObject;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getImage() {
        return mImage;
    }

    public String getIcon() {
        return mIcon;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getActions() {
        return mActions;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getClickTracker() {
        // Returns only the first entry of the list, or "" when the list is null or empty; for
        // ["a","b"] it gives "a".
        return mClickTrackerArray != null && mClickTrackerArray.size() > 0 ? mClickTrackerArray.get(0) : "";
    }

    public String getImpTracker() {
        // Same first-entry rule as getClickTracker, applied to the impression list.
        return mImpTrackerArray != null && mImpTrackerArray.size() > 0 ? mImpTrackerArray.get(0) : "";
    }

    public void setObject(String object) {
        mObject = object;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public void setImage(String image) {
        this.mImage = image;
    }

    public void setIcon(String icon) {
        this.mIcon = icon;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public void setActions(String actions) {
        this.mActions = actions;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public ArrayList<String> getClickTrackerArray() {
        return mClickTrackerArray;
    }

    public void setClickTrackerArray(ArrayList<String> clickTrackerArray) {
        // Stores the caller's list itself, so later changes to that list show through this object.
        this.mClickTrackerArray = clickTrackerArray;
    }

    public ArrayList<String> getImpTrackerArray() {
        return mImpTrackerArray;
    }

    public void setImpTrackerArray(ArrayList<String> impTrackerArray) {
        this.mImpTrackerArray = impTrackerArray;
    }

    public int getSilent() {
        return mSilent;
    }

    public void setSilent(int silent) {
        mSilent = silent;
    }

    public long[] getVibration() {
        return mVibration;
    }

    public void setVibration(long[] vibration) {
        // Accepts null; writeLongArray and createLongArray carry a null array through a Parcel as
        // null.
        mVibration = vibration;
    }

    public String getTitleColor() {
        return mTitleColor;
    }

    public String getDescriptionColor() {
        return mDescriptionColor;
    }

    public String getAppNameColor() {
        return mAppNameColor;
    }

    public String getTag() {
        return mTag;
    }

    public void setTag(String tag) {
        mTag = tag;
    }

    public int getRenotify() {
        return mRenotify;
    }

    public void setRenotify(int renotify) {
        this.mRenotify = renotify;
    }

    public void setTitleColor(String titleColor) {
        this.mTitleColor = titleColor;
    }

    public void setDescriptionColor(String descriptionColor) {
        this.mDescriptionColor = descriptionColor;
    }

    public void setAppNameColor(String appNameColor) {
        this.mAppNameColor = appNameColor;
    }

    public int getCLayout() {
        return mCLayout;
    }

    public void setCLayout(int cLayout) {
        mCLayout = cLayout;
    }

    public int getELayout() {
        return mELayout;
    }

    public void setELayout(int eLayout) {
        mELayout = eLayout;
    }

    public String getSound() {
        return mSound;
    }

    public void setSound(String sound) {
        mSound = sound;
    }

    public String getStyle() {
        return mStyle;
    }

    public void setStyle(String style) {
        mStyle = style;
    }

    public String getMultiMessageIndicator() {
        return mMultiMessageIndicator;
    }

    public void setMultiMessageIndicator(String multiMessageIndicator) {
        mMultiMessageIndicator = multiMessageIndicator;
    }

    public String getMultiMessageNext() {
        return mMultiMessageNext;
    }

    public void setMultiMessageNext(String multiMessageNext) {
        mMultiMessageNext = multiMessageNext;
    }

    public String getMultiMessagePrevious() {
        return mMultiMessagePrevious;
    }

    public void setMultiMessagePrevious(String multiMessagePrevious) {
        mMultiMessagePrevious = multiMessagePrevious;
    }

    public String getCustomData() {
        return mCustomData;
    }

    public void setCustomData(String customData) {
        mCustomData = customData;
    }

    /**
     * Throws NullPointerException if res is null; matching is case-sensitive on the "beltara_"
     * prefix.
     */
    public boolean isLocalResource(String res) {
        return res.startsWith("beltara_");
    }

    public int getNotificationId() {
        return mNotificationId;
    }

    public void setNotificationId(int notificationId) {
        mNotificationId = notificationId;
    }

    public String getTaskId() {
        return mTaskId;
    }

    public void setTaskId(String id) {
        mTaskId = id;
    }

    @Override
    public String toString() {
        // Builds JSON-like text for a subset of the fields. Trackers go through the getters, so
        // each shows its first entry or "". The colour, layout, id, task and custom-data fields
        // are left out.
        return "\n{\"title\":\"" + mTitle + "\"," +
                "\n\"description\":\"" + mDescription + "\"," +
                "\n\"image\":\"" + mImage + "\"," +
                "\n\"icon\":\"" + mIcon + "\"," +
                "\n\"action\":\"" + mActions + "\"," +
                "\n\"url\":\"" + mUrl + "\"," +
                "\n\"imp tracker\":\"" + getImpTracker() + "\"," +
                "\n\"click tracker\":\"" + getClickTracker() + "\"," +
                "\n\"silent\":\"" + mSilent + "\"," +
                "\n\"sound\":\"" + mSound + "\"," +
                "\n\"tag\":\"" + mTag + "\"," +
                "\n\"renotify\":\"" + mRenotify + "\"," +
                "\n\"style\":\"" + mStyle + "\"," +
                "\n\"mMultiMessageNext\":\"" + mMultiMessageNext + "\"," +
                "\n\"mMultiMessagePrevious\":\"" + mMultiMessagePrevious + "\"," +
                "\n\"}";
    }

    @Override
    public int describeContents() {
        // 0 means no file descriptors are among the parcelled contents.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is the wire format: the private Parcel constructor reads the fields back in
        // exactly this sequence. Adding, removing or reordering a field here needs the same change
        // there, or every later field is read with the wrong type.
        dest.writeString(mObject);
        dest.writeString(mTitle);
        dest.writeString(mImage);
        dest.writeString(mIcon);
        dest.writeString(mDescription);
        dest.writeString(mActions);
        dest.writeString(mUrl);
        dest.writeStringList(mClickTrackerArray);
        dest.writeStringList(mImpTrackerArray);
        dest.writeInt(mSilent);
        dest.writeLongArray(mVibration);
        dest.writeString(mTag);
        dest.writeInt(mRenotify);
        // The app-name colour is written before the title and description colours, unlike the
        // field declarations; the reader follows this order.
        dest.writeString(mAppNameColor);
        dest.writeString(mTitleColor);
        dest.writeString(mDescriptionColor);
        dest.writeInt(mCLayout);
        dest.writeInt(mELayout);
        dest.writeString(mSound);
        dest.writeString(mStyle);
        dest.writeString(mMultiMessageIndicator);
        dest.writeString(mMultiMessageNext);
        dest.writeString(mMultiMessagePrevious);
        dest.writeString(mCustomData);
        dest.writeInt(mNotificationId);
        dest.writeString(mTaskId);
    }

    /**
     * Android calls createFromParcel to rebuild an object and newArray to make arrays of them.
     */
    public static final Creator<BeltaraNotificationObject> CREATOR = new Creator<BeltaraNotificationObject>() {
        @Override
        public BeltaraNotificationObject createFromParcel(Parcel source) {
            return new BeltaraNotificationObject(source);
        }

        @Override
        public BeltaraNotificationObject[] newArray(int size) {
            return new BeltaraNotificationObject[size];
        }
    };

    /**
     * Replaces every default, so a string written as null comes back null rather than "".
     */
    private BeltaraNotificationObject(Parcel parcel) {
        mObject = parcel.readString();
        mTitle = parcel.readString();
        mImage = parcel.readString();
        mIcon = parcel.readString();
        mDescription = parcel.readString();
        mActions = parcel.readString();
        mUrl = parcel.readString();
        // createStringArrayList returns null when a null list was written, which matches the
        // no-list state of a new object.
        mClickTrackerArray = parcel.createStringArrayList();
        mImpTrackerArray = parcel.createStringArrayList();
        mSilent = parcel.readInt();
        mVibration = parcel.createLongArray();
        mTag = parcel.readString();
        mRenotify = parcel.readInt();
        mAppNameColor = parcel.readString();
        mTitleColor = parcel.readString();
        mDescriptionColor = parcel.readString();
        mCLayout = parcel.readInt();
        mELayout = parcel.readInt();
        mSound = parcel.readString();
        mStyle = parcel.readString();
        mMultiMessageIndicator = parcel.readString();
        mMultiMessageNext = parcel.readString();
        mMultiMessagePrevious = parcel.readString();
        mCustomData = parcel.readString();
        mNotificationId = parcel.readInt();
        mTaskId = parcel.readString();
    }
}
