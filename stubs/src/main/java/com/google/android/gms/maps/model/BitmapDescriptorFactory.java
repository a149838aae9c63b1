/* Stand-in for the Google Maps SDK (a renderer, not rebuilt). */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    public static final float HUE_VIOLET = 270f;

    private BitmapDescriptorFactory() {
    }

    /** The default pin in the given colour hue. */
    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(null, hue);
    }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(bitmap, 0);
    }
}
