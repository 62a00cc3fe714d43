/* Stand-in for Google Play services (see ConnectionResult): the Places APIs. */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

public class Places {
    public static final Api GEO_DATA_API = new Api("Places.GEO_DATA_API");
    public static final Api PLACE_DETECTION_API = new Api("Places.PLACE_DETECTION_API");
    public static final PlaceDetectionApi PlaceDetectionApi = new PlaceDetectionApi();
}
