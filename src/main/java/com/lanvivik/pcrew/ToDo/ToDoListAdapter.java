package com.lanvivik.pcrew.ToDo;

import android.content.Context;
import android.graphics.Paint;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanvivik.pcrew.Models.ToDo;
import com.lanvivik.pcrew.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * This class is the array adapter for the To Do list singleton data.
 * It contains methods to get an item, inflate the view and set the view values, with a little logic of colors.
 */

public class ToDoListAdapter extends ArrayAdapter<ToDo> {

    //context associated with this array adapter
    private Context context;
    //int reference to hold the layout id for the row item
    private int rowLayoutId;
    //Keep the data as well to obtain easy references
    private ArrayList<ToDo> toDoList;


    /**
     * Fired by a row's delete button with that row's item.
     */
    public interface OnItemCanceledListener {
        void onItemCanceled(ToDo toDo);
    }

    private OnItemCanceledListener mOnItemCanceledListener;

    public void setOnItemCanceledListener(OnItemCanceledListener onItemCanceledListener) {
        mOnItemCanceledListener = onItemCanceledListener;
    }

    /**
     * Fired by a tap on a row's background with that row's item.
     */
    public interface OnItemClickListener {
        void onItemClicked(ToDo toDo);
    }

    private OnItemClickListener mOnItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }


    //constructor, obtains an int reference to the layout id and sorts the list in place
    public ToDoListAdapter(Context c, int resource, ArrayList<ToDo> objects) {
        //use the superclass to initialize
        super(c, resource, objects);


        context = c;
        rowLayoutId = resource;
        toDoList = objects;

        Collections.sort(toDoList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        ViewHolder vh;

        // Only new rows are inflated; recycled rows reuse the views stored in their tag.
        if (convertView == null) {

            //Setting the inflater for the rows
            //inflate from the row layout
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            convertView = layoutInflater.inflate(rowLayoutId, parent, false);

            //populate the views from the layout
            vh = new ViewHolder();
            vh.background = convertView.findViewById(R.id.background);
            vh.title = convertView.findViewById(R.id.title);
            vh.deleteButton = convertView.findViewById(R.id.delete_button);

            //set the tag to get the reference to the class again
            convertView.setTag(vh);

        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        final ToDo item = toDoList.get(position);

        vh.title.setText(item.getTitle());

        // Both branches set style and color because a recycled row keeps whatever the previous
        // item left.
        if (item.getDone()) {
            vh.title.setPaintFlags(vh.title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            vh.title.setTextColor(ContextCompat.getColor(context, R.color.pcrewYellow));

        } else {
            // Clears the strike-through flag alone, so a row reused from a done item no longer
            // shows it and the text stays anti-aliased.
            vh.title.setPaintFlags(vh.title.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            vh.title.setTextColor(ContextCompat.getColor(context, R.color.white));
        }

        // Listeners are rebound on every call so a recycled row reports its current item, not the
        // one it first showed.
        vh.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemCanceledListener != null) {
                    mOnItemCanceledListener.onItemCanceled(item);
                }
            }
        });

        vh.background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClicked(item);
                }
            }
        });

        return convertView;
    }

    @Override
    public int getCount() {
        return toDoList.size();
    }

    @Override
    public ToDo getItem(int position) {
        return toDoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids change whenever the list is resorted.
        return position;
    }

    /**
     * The ViewHolder pattern for the row items
     */
    private static class ViewHolder {

        private ConstraintLayout background;
        private TextView title;
        private ImageButton deleteButton;
    }
}
