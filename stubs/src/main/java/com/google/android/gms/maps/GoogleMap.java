/*
 * Stand-in for the Google Maps SDK (a renderer, not rebuilt): the map's markers, camera, info
 * window and listeners, drawn by SupportMapFragment's view.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowLongClickListener {
        void onInfoWindowLongClick(Marker marker);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private InfoWindowAdapter adapter;
    private OnInfoWindowLongClickListener infoWindowLongClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private FrameLayout view;
    private Marker infoShown;

    GoogleMap() {
    }

    void attach(FrameLayout view) {
        this.view = view;
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // This always passes the camera's target, whereas Google Maps passes the point
                // that was pressed.
                if (mapLongClickListener != null) mapLongClickListener.onMapLongClick(camera.target);
                return true;
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                infoShown = null;
                render();
            }
        });
        render();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        render();
        return marker;
    }

    /** Called by Marker when it moves or goes. */
    public void markerChanged(Marker marker) {
        if (marker.isRemoved()) {
            markers.remove(marker);
            if (infoShown == marker) infoShown = null;
        }
        render();
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        this.adapter = adapter;
    }

    public void setOnInfoWindowLongClickListener(OnInfoWindowLongClickListener listener) {
        this.infoWindowLongClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        this.mapLongClickListener = listener;
    }

    /** The camera moves at once: there is no animation to draw. */
    public void animateCamera(CameraUpdate update) {
        camera = update.position;
        render();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    private void render() {
        if (view == null) return;
        view.removeAllViews();
        // Both axes scale linearly in degrees, unlike the Mercator projection of Google Maps,
        // which stretches latitude away from the equator; at zoom 2 a degree is 256 * 4 / 360,
        // about 2.84 pixels.
        double pixelsPerDegree = 256 * Math.pow(2, camera.zoom) / 360;
        for (final Marker marker : markers) {
            ImageView icon = new ImageView(view.getContext());
            if (marker.getIcon() != null && marker.getIcon().bitmap != null) {
                icon.setImageBitmap(marker.getIcon().bitmap);
            } else {
                float hue = marker.getIcon() == null ? 0 : marker.getIcon().hue;
                ShapeDrawable dot = new ShapeDrawable(new OvalShape());
                dot.getPaint().setColor(Color.HSVToColor(new float[]{hue, 1, 1}));
                dot.setIntrinsicWidth(40);
                dot.setIntrinsicHeight(40);
                icon.setImageDrawable(dot);
            }
            icon.setContentDescription(marker.getTitle());
            icon.setTranslationX((float) ((marker.getPosition().longitude - camera.target.longitude) * pixelsPerDegree) + view.getWidth() / 2f);
            icon.setTranslationY((float) ((camera.target.latitude - marker.getPosition().latitude) * pixelsPerDegree) + view.getHeight() / 2f);
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This only opens the info window; by default Google Maps also moves the
                    // camera to centre the marker.
                    infoShown = marker;
                    render();
                }
            });
            view.addView(icon, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        }
        if (infoShown != null) view.addView(infoWindow(infoShown));
    }

    private View infoWindow(final Marker marker) {
        View window = adapter == null ? null : adapter.getInfoWindow(marker);
        // The content view is shown bare, whereas Google Maps places what getInfoContents returns
        // inside its default window frame.
        if (window == null && adapter != null) window = adapter.getInfoContents(marker);
        if (window == null) {
            TextView title = new TextView(view.getContext());
            title.setText(marker.getTitle());
            title.setBackgroundColor(Color.WHITE);
            title.setTextColor(Color.BLACK);
            window = title;
        }
        window.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (infoWindowLongClickListener != null) infoWindowLongClickListener.onInfoWindowLongClick(marker);
                return true;
            }
        });
        return window;
    }
}
