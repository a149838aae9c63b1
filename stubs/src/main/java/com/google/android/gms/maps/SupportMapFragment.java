/*
 * Stand-in for the Google Maps SDK (a renderer, not rebuilt): the fragment that shows a map. Its
 * view holds no map tiles: it draws each marker as a child view at its place around the camera's
 * target. A tap on a marker shows its info window, a long press on that window reaches the
 * OnInfoWindowLongClickListener, and a long press on the map reaches the OnMapLongClickListener
 * at the camera's target.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setContentDescription("map");
        map.attach(view);
        return view;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
