/*
 * Holds an order's delivery point and carries it between screens as a Parcelable. The Parcel
 * constructor and writeToParcel must read and write the eleven fields in one and the same order,
 * or every field after a mismatch is read from the wrong bytes. CREATOR rebuilds an entity through
 * that constructor. Setters fill an entity field by field, and hasAddressInfo tells whether any of
 * the street, floor, building or flat part was given.
 */
package com.cyvolia.utracdriver.signup.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

/**
 * The customer's delivery point of an order: the saved favourite location (objectId, title,
 * note, description, area), the map position and the street/floor/building/flat address.
 */
public class LocationEntity implements Parcelable {

    private String objectId;
    private boolean primary;
    private String title;
    private String note;
    private String description;
    private String area;
    /**
     * Stays null until setLocation is called; it is parcelled as a nested Parcelable and not as a
     * string.
     */
    private LatLng location;
    private String street;
    private String floor;
    private String building;
    private String flat;

    public LocationEntity() {
    }

    protected LocationEntity(Parcel in) {
        this.objectId = in.readString();
        // Pairs with the single byte written in writeToParcel: 1 reads back as true and 0 as
        // false.
        this.primary = in.readByte() != 0;
        this.title = in.readString();
        this.note = in.readString();
        this.description = in.readString();
        this.area = in.readString();
        // The LatLng is read with its own class loader; a null position written by writeParcelable
        // reads back as null.
        this.location = in.readParcelable(LatLng.class.getClassLoader());
        this.street = in.readString();
        this.floor = in.readString();
        this.building = in.readString();
        this.flat = in.readString();
    }

    /**
     * Writes the fields in the order the Parcel constructor reads them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.objectId);
        // A boolean goes into the parcel as one byte, 1 for true and 0 for false.
        dest.writeByte(primary ? (byte) 1 : (byte) 0);
        dest.writeString(this.title);
        dest.writeString(this.note);
        dest.writeString(this.description);
        dest.writeString(this.area);
        dest.writeParcelable(this.location, flags);
        dest.writeString(this.street);
        dest.writeString(this.floor);
        dest.writeString(this.building);
        dest.writeString(this.flat);
    }

    @Override
    public int describeContents() {
        // No field holds a file descriptor, so no content flag is reported.
        return 0;
    }

    public static final Creator<LocationEntity> CREATOR = new Creator<LocationEntity>() {
        @Override
        public LocationEntity createFromParcel(Parcel source) {
            return new LocationEntity(source);
        }

        @Override
        public LocationEntity[] newArray(int size) {
            // Gives the platform an array of this type when it reads a list or array of entities.
            return new LocationEntity[size];
        }
    };

    /**
     * Null when the order has no saved favourite location.
     */
    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public LatLng getLocation() {
        return location;
    }

    public void setLocation(LatLng location) {
        this.location = location;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getFloor() {
        return floor;
    }

    public void setFloor(String floor) {
        this.floor = floor;
    }

    public String getBuilding() {
        return building;
    }

    public void setBuilding(String building) {
        this.building = building;
    }

    public String getFlat() {
        return flat;
    }

    public void setFlat(String flat) {
        this.flat = flat;
    }

    /**
     * True when any part of the street address is set.
     */
    public boolean hasAddressInfo() {
        // Only null counts as missing, so an empty string in any one of the four parts already
        // makes this true.
        return street != null || floor != null || building != null || flat != null;
    }
}
