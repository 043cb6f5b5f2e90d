/*
 * Static geographic helpers: a square bounding box of a given side in meters around a point, using
 * a flat degree-to-meter factor, and conversions between latitude/longitude and Web Mercator map
 * tile indices at a zoom level.
 */
package com.pelrorix.geo;

import android.location.Location;

public class Geo {
    /**
     * 111319.49 equals EARTH_CIRCUMFERENCE / 360, the meters per degree at the equator;
     * METERS_TO_DEGREES is its reciprocal.
     */
    public static final float DEGREES_TO_METERS = 111319.49f;
    public static final float METERS_TO_DEGREES = 8.983153e-06f;
    public static final float DEGREES_TO_RADIANS = (float) (Math.PI / 180);
    public static final float INVALID_COORDINATE = 1000.0f;

    private static final float EARTH_RADIUS = 6378137.0f;
    private static final float EARTH_CIRCUMFERENCE = (float) (2 * Math.PI * EARTH_RADIUS);

    public static void calculateBoundingBox(Location location, float side, float[] bbox) {
        calculateBoundingBox((float) location.getLatitude(), (float) location.getLongitude(), side, bbox);
    }

    /**
     * Fills bbox as {minLat, minLon, maxLat, maxLon}. Example: a side of 1000 m gives a latitude
     * delta of 8.983153e-6 × 500 ≈ 0.00449°, and at latitude 60° the longitude delta doubles to ≈
     * 0.00898°.
     */
    public static void calculateBoundingBox(float latitude, float longitude, float side, float[] bbox) {
        // Calculate latitudes
        float delta = METERS_TO_DEGREES * side / 2.0f;

        bbox[0] = latitude - delta;
        bbox[2] = latitude + delta;

        // Calculate longitudes, widened by the latitude
        delta /= Math.cos(DEGREES_TO_RADIANS * latitude);
        // The longitude half-width grows as 1/cos(latitude), without bound toward ±90°.
        bbox[1] = longitude - delta;
        bbox[3] = longitude + delta;
    }

    public static int getXTileNumber(float longitude, int zoom) {
        // Example: longitude 0 at zoom 1 gives floor(0.5 × 2) = 1, the eastern of the two columns.
        return (int) Math.floor((longitude + 180) / 360 * (1 << zoom));
    }

    public static int getYTileNumber(float latitude, int zoom) {
        // Example: latitude 0 at zoom 1 gives log(0 + 1) = 0, so floor(0.5 × 2) = 1.
        return (int) Math.floor((1 - Math.log(Math.tan(Math.toRadians(latitude)) + 1 / Math.cos(Math.toRadians(latitude)))/ Math.PI) / 2 * (1 << zoom));
    }

    public static float getLongitudeForTile(int x, int zoom) {
        // Returns the west edge of tile column x; x = 1 at zoom 1 gives 0°.
        return (float) (x / Math.pow(2.0, zoom) * 360.0 - 180);
    }
    
    public static float getLatitudeForTile(int y, int zoom) {
        // Returns the north edge of tile row y; y = 0 gives atan(sinh π) ≈ 85.05°, the Web
        // Mercator limit.
        double n = Math.PI - (2.0 * Math.PI * y) / Math.pow(2.0, zoom);
        return (float) Math.toDegrees(Math.atan(Math.sinh(n)));
    }
}
