/*
 * Supplies Google Maps with the body of the info window for markers tagged with a Pin.
 * getInfoWindow returns null, so the map keeps its default frame and asks getInfoContents for the
 * body. getInfoContents inflates pin_map_info_window and fills it with the pin's title, detail and
 * address, a long-press hint, and the creator's name looked up through PCREWApp. A marker whose
 * tag is not a Pin gets null, which leaves the map's default contents.
 */
package com.lanvivik.pcrew.PinMap;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.lanvivik.pcrew.Models.PCREWApp;
import com.lanvivik.pcrew.Models.Pin;
import com.lanvivik.pcrew.Models.User;
import com.lanvivik.pcrew.R;

public class CustomInfoWindow implements GoogleMap.InfoWindowAdapter {
    private Context context;

    public CustomInfoWindow(Context context) {
        this.context = context;
    }

    @Override
    public View getInfoWindow(Marker marker) {

        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        View view = null;

        if (marker.getTag() instanceof Pin) {
            LayoutInflater inflater = (LayoutInflater)context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // No parent is passed, so the map takes the view as returned.
            view = inflater.inflate(R.layout.pin_map_info_window, null, false);
            TextView title = view.findViewById(R.id.info_title);
            TextView details = view.findViewById(R.id.info_detail);
            TextView longPressInfo = view.findViewById(R.id.info_longPress);
            TextView address = view.findViewById(R.id.info_address);
            TextView addedBy = view.findViewById(R.id.info_addedBy);

            Pin pin = (Pin) marker.getTag();

            title.setText(pin.getTitle());
            details.setText(pin.getDetail());
            address.setText(pin.getAddress());
            longPressInfo.setText(context.getString(R.string.long_press_delete));
            // The field is cleared first so it stays empty when no crew member matches the pin's
            // creator uid.
            addedBy.setText("");

            User pinCreator = PCREWApp.getInstance().getUserWithUid(pin.getCreator());
            if (pinCreator!=null)
                addedBy.setText(String.format(context.getString(R.string.added_by_xxx),pinCreator.getName()));
        }
        return view;
    }
}
