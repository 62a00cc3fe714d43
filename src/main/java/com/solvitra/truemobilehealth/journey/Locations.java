/*
 * Models one visited place as deserialized by Gson, with getters that normalize the raw coordinate
 * values and turn the types array into display text. Coordinates are stored as untyped objects and
 * parsed back to Double on read. hasCoordinates relies on those getters returning null for missing
 * or NaN values. getTypeString resolves numeric type codes through the shared place map in
 * AppHelper.
 */
package com.solvitra.truemobilehealth.journey;

import com.google.gson.annotations.SerializedName;
import com.solvitra.truemobilehealth.AppHelper;

public class Locations{
    @SerializedName("id")
    private int id;

    @SerializedName("client_id")
    private int client_id;

    @SerializedName("date")
    private String date;

    /**
     * Declared as Object so the JSON value is accepted whatever its kind; the getters below turn
     * it back into a Double.
     */
    @SerializedName("latitude")
    private Object latitude;

    @SerializedName("longitude")
    private Object longitude;

    @SerializedName("name")
    private String name;

    @SerializedName("types")
    private String[] types;

    @SerializedName("address")
    private String address;

    @SerializedName("arrived")
    private String arrived;

    @SerializedName("departed")
    private String departed;

    public Locations() {
    }

    public Locations(int id, int client_id, String date, Double latitude, Double longitude, String name, String[] types, String address, String arrived, String departed) {
        this.id = id;
        this.client_id = client_id;
        this.date = date;
        this.latitude = latitude;
        this.longitude = longitude;
        this.name = name;
        this.types = types;
        this.address = address;
        this.arrived = arrived;
        this.departed = departed;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getClient_id() {
        return client_id;
    }

    public void setClient_id(int client_id) {
        this.client_id = client_id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Returns null for a missing value or one whose text is NaN, whether it was stored as
     * Double.NaN or as the string. Anything else is parsed from its string form, so the number
     * 51.5 and the string "51.5" both give 51.5.
     */
    public Double getLatitude() {
       if (this.latitude == null || this.latitude.toString().equals("NaN")) {
            return null;
        } else {
            return Double.parseDouble(this.latitude.toString());
        }
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        if (this.longitude == null || this.longitude.toString().equals("NaN")){
            return null;
        }else {
            return Double.parseDouble(this.longitude.toString());
        }
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String[] getTypes() {
        return types;
    }

    public void setTypes(String[] types) {
        this.types = types;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getArrived() {
        return arrived;
    }

    public void setArrived(String arrived) {
        this.arrived = arrived;
    }

    public String getDeparted() {
        return departed;
    }

    public void setDeparted(String departed) {
        this.departed = departed;
    }

    /**
     * Function to get the type string for a location
     * @return A string of types
     */
    public String getTypeString(){
        // Entries that are empty or a single space are skipped. Other entries are trimmed and
        // parsed as place codes: mapped codes append their name, unmapped codes are dropped, and
        // text that fails to parse is appended unchanged. The trailing comma and space are cut at
        // the end, so types {"3", " ", "cafe"} with 3 mapped to Park gives "Park, cafe". With no
        // usable entries the result is an empty string.
        String typeString = "";
        if (types != null){
            for (String type : types) {
                if (!type.equals("") && !type.equals(" ")){
                    try {
                        int placeNum  = Integer.valueOf(type.trim());
                        if (AppHelper.getPlaceMap().containsKey(placeNum)){
                            typeString = typeString + AppHelper.getPlaceMap().get(placeNum) + ", ";
                        }
                    }catch (NumberFormatException e){
                        typeString = typeString + type + ", ";
                    }
                }
            }
        }
        if (!typeString.isEmpty()){
            typeString = typeString.substring(0,typeString.length()-2);
        }
        return typeString;
    }

    /**
     * True only when both getters yield a value, so a NaN in either coordinate counts as missing.
     */
    public Boolean hasCoordinates() {
       return !(getLatitude() == null) && !(getLongitude() == null);
    }
}
