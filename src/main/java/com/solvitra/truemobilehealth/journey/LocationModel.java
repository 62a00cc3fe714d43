package com.solvitra.truemobilehealth.journey;

import android.database.Cursor;

/**
 * A location as stored on the device: the server's fields plus the local row id. The date is
 * "yyyy-MM-dd H:mm"; the types are the place names joined by ", ".
 */
public class LocationModel extends Locations {
    private int localId;

    public LocationModel(int localId, int id, int clientId, String name, Double latitude, Double longitude, String address, String date) {
        // Types start empty here; the cursor constructor and other callers set them afterwards.
        super(id, clientId, date, latitude, longitude, name, new String[0], address, null, null);
        this.localId = localId;
    }

    /**
     * Reads a row of the locations table, whose columns are localId, id, clientId, name,
     * latitude, longitude, address, date, time and types.
     */
    public LocationModel(Cursor cursor) {
        // The date and time columns are joined with a space back into one "yyyy-MM-dd H:mm" date.
        // A null latitude or longitude stays null rather than becoming 0.
        this(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getString(3),
                cursor.isNull(4) ? null : cursor.getDouble(4), cursor.isNull(5) ? null : cursor.getDouble(5),
                cursor.getString(6), cursor.getString(7) + " " + cursor.getString(8));
        String types = cursor.getString(9);
        // A null or empty types column gives no types rather than one empty name.
        setTypes(types == null || types.isEmpty() ? new String[0] : types.split(", "));
    }

    public int getLocalId() {
        return localId;
    }

    public void setLocalId(int localId) {
        this.localId = localId;
    }
}
