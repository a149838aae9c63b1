/*
 * Fills a grid of photos from a caller-owned list and shows an overlay on each photo that is also
 * in a separate caller-owned selected list. Each cell shows a local bitmap when one is present;
 * otherwise it loads the thumbnail path, or the full path when there is no thumbnail, from
 * Firebase storage through Glide. Taps and long presses pass the position to an optional
 * ClickListener, whose boolean return sets the overlay. The adapter never edits the selected list,
 * so a later redraw shows whatever that list contains.
 */
package com.lanvivik.pcrew;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.lanvivik.pcrew.Models.Firebase;

import java.util.ArrayList;

public class ImageAdapter extends ArrayAdapter<PCREWPhoto> {
    private Context context;
    /**
     * The same list handed to the superclass; getCount and getItem read it directly, so changes to
     * it show after the next redraw.
     */
    private ArrayList<PCREWPhoto> pics;
    /**
     * Membership is tested with contains, so it depends on PCREWPhoto's equals.
     */
    private ArrayList<PCREWPhoto> selected;
    private int rowLayoutId;
    private ClickListener clickListener;

    /**
     * Stored as the row's tag so a recycled row skips the findViewById lookups.
     */
    class ViewHolder{
        ImageView imageView;
        RelativeLayout selecetionLayer;
        RelativeLayout touchableLayer;
    }

    public ImageAdapter(Context context, int rowLayoutId, ArrayList<PCREWPhoto> objects, ArrayList<PCREWPhoto> selected) {
        super(context, rowLayoutId, objects);
        this.context = context;
        this.rowLayoutId = rowLayoutId;
        this.pics = objects;
        this.selected = selected;
    }

    @Override
    public int getCount() {
        return this.pics.size();
    }

    @Override
    public PCREWPhoto getItem(int position) {
        return this.pics.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = null;
        final ViewHolder viewHolder;
        if (convertView == null){
            rowView = LayoutInflater.from(getContext()).inflate(this.rowLayoutId, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.imageView = rowView.findViewById(R.id.image_view_grid);
            viewHolder.selecetionLayer = rowView.findViewById(R.id.selection);
            viewHolder.touchableLayer = rowView.findViewById(R.id.touchable);
            rowView.setTag(viewHolder);
        } else {
            rowView = convertView;
            viewHolder = (ViewHolder) rowView.getTag();
        }
        // The rest of the method runs on every bind, because a recycled row still carries the
        // previous photo's image, overlay and listeners.
        PCREWPhoto pic = pics.get(position);
        // Cancels any pending load on a recycled cell, so an image requested for an earlier photo
        // cannot land late on this one.
        Glide.clear(viewHolder.imageView);
        // A bitmap already in memory wins over any remote path.
        if (pic.getBitmap() != null){
            viewHolder.imageView.setImageBitmap(pic.getBitmap());
        }
        else {
            // download from firebase
            String url = "";
            // An empty thumbnail falls back to the full path. For example, thumb "" and url
            // "a/b.jpg" loads "a/b.jpg".
            if (pic.getThumb() != null && !pic.getThumb().isEmpty()) {
                url = pic.getThumb();
            } else if (pic.getUrl() != null && !pic.getUrl().isEmpty()){
                url = pic.getUrl();
            }
            if (url != null && !url.isEmpty()) {

                // The path is resolved as a child of Firebase.storage, and the load is tied to the
                // application context rather than the view's.
                Glide.with(context.getApplicationContext()).using(new FirebaseImageLoader()).load(Firebase.storage.child(url)).into(viewHolder.imageView);
            }
            else {
                // With no bitmap and no path, the cell is painted black, shows no image, no
                // selection and takes no touch, and the method returns.
                viewHolder.imageView.setBackgroundColor(new Color().rgb(0,0,0));
                viewHolder.imageView.setImageDrawable(null);
                viewHolder.selecetionLayer.setVisibility(View.INVISIBLE);
                viewHolder.touchableLayer.setOnClickListener(null);
                viewHolder.touchableLayer.setOnLongClickListener(null);
                return rowView;
            }
        }

        // Reset on each bind so a recycled row doesn't keep another photo's selection.
        viewHolder.selecetionLayer.setVisibility(!selected.contains(pic) ? View.INVISIBLE : View.VISIBLE);
        // Listeners are replaced on each bind, so a recycled row reports its current position.
        viewHolder.touchableLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null){
                    boolean result = clickListener.onImageClick(position);
                    // The listener's return value alone decides the overlay: true shows it and
                    // false hides it.
                    viewHolder.selecetionLayer.setVisibility(!result ? View.INVISIBLE : View.VISIBLE);
                }
            }
        });

        viewHolder.touchableLayer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (clickListener != null){
                    boolean result = clickListener.onImageLongClick(position);
                    viewHolder.selecetionLayer.setVisibility(!result ? View.INVISIBLE : View.VISIBLE);
                }
                // The long press is consumed, so no tap follows it.
                return true;
            }
        });

        return rowView;

    }

    /**
     * Passing null makes taps and long presses do nothing, while any overlay already shown stays
     * as it is.
     */
    public void setOnClickListener(@Nullable ClickListener listener) {
        this.clickListener = listener;
    }

    public interface ClickListener {
        boolean onImageClick(int position);
        boolean onImageLongClick(int position);
    }
}
