/* Stand-in for the Google Maps SDK (a renderer, not rebuilt). */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
