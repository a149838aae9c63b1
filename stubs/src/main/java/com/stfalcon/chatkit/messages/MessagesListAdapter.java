/*
 * Stand-in for Chatkit (not served): the chat's messages, newest first, with a header above each
 * day's messages. Messages whose sender is the given id are the user's own (outcoming).
 */
package com.stfalcon.chatkit.messages;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.utils.DateFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessagesListAdapter<MESSAGE extends IMessage> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface SelectionListener {
        void onSelectionChanged(int count);
    }

    public interface OnLoadMoreListener {
        void onLoadMore(int page, int totalItemsCount);
    }

    public interface Formatter<MESSAGE> {
        String format(MESSAGE message);
    }

    private final String senderId;
    private final MessageHolders holders;
    private final ImageLoader imageLoader;
    private final List<MESSAGE> messages = new ArrayList<>();
    /** Messages and day headers (Dates), as the list shows them from the bottom up. */
    private final List<Object> items = new ArrayList<>();
    private OnLoadMoreListener loadMoreListener;
    private DateFormatter.Formatter dateHeadersFormatter;
    private RecyclerView list;

    public MessagesListAdapter(String senderId, MessageHolders holders, ImageLoader imageLoader) {
        this.senderId = senderId;
        this.holders = holders;
        this.imageLoader = imageLoader;
    }

    /** Adds the newest message. */
    public void addToStart(MESSAGE message, boolean scroll) {
        messages.add(0, message);
        rebuild();
        if (scroll && list != null) list.scrollToPosition(0);
    }

    /** Adds older messages; reverse tells that they come oldest first. */
    public void addToEnd(List<MESSAGE> older, boolean reverse) {
        List<MESSAGE> copy = new ArrayList<>(older);
        if (reverse) java.util.Collections.reverse(copy);
        messages.addAll(copy);
        rebuild();
    }

    /** Nothing is ever selected here: messages have no selection mode. */
    public void unselectAllItems() {
    }

    public void setLoadMoreListener(OnLoadMoreListener listener) {
        this.loadMoreListener = listener;
    }

    public void setDateHeadersFormatter(DateFormatter.Formatter formatter) {
        this.dateHeadersFormatter = formatter;
    }

    void attach(RecyclerView list) {
        this.list = list;
    }

    void loadMore(int page) {
        if (loadMoreListener != null) loadMoreListener.onLoadMore(page, getItemCount());
    }

    private void rebuild() {
        items.clear();
        for (int i = 0; i < messages.size(); i++) {
            Date day = messages.get(i).getCreatedAt();
            items.add(messages.get(i));
            if (i + 1 == messages.size() || !DateFormatter.isSameDay(day, messages.get(i + 1).getCreatedAt())) items.add(day);
        }
        // Every add redraws the whole list through notifyDataSetChanged, where Chatkit notifies
        // only the inserted range, so insert animations and scroll anchoring differ from the
        // library.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    @SuppressWarnings("unchecked")
    public int getItemViewType(int position) {
        Object item = items.get(position);
        return item instanceof Date ? MessageHolders.HEADER : MessageHolders.viewType((MESSAGE) item, senderId);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return holders.create(parent, viewType, imageLoader);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object item = items.get(position);
        if (item instanceof Date) {
            Date day = (Date) item;
            ((TextView) holder.itemView).setText(dateHeadersFormatter != null ? dateHeadersFormatter.format(day)
                    : DateFormatter.format(day, DateFormatter.Template.STRING_DAY_MONTH_YEAR));
        } else {
            ((MessageHolders.BaseMessageViewHolder<MESSAGE>) holder).onBind((MESSAGE) item);
        }
    }
}
