/*
 * Stand-in for Chatkit (not served): the list of messages, newest at the bottom. Scrolled to its
 * end (the oldest message) it asks the adapter's load-more listener for older ones, once for each
 * length the list reaches.
 */
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class MessagesList extends RecyclerView {
    private MessagesListAdapter<?> adapter;
    private int page;
    private int countAtLastLoad = -1;

    public MessagesList(Context context, AttributeSet attrs) {
        super(context, attrs);
        final LinearLayoutManager layout = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, true);
        setLayoutManager(layout);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                int count = layout.getItemCount();
                if (dy != 0 && adapter != null && count != countAtLastLoad && layout.findLastVisibleItemPosition() >= count - 1) {
                    countAtLastLoad = count;
                    adapter.loadMore(++page);
                }
            }
        });
    }

    public <MESSAGE extends com.stfalcon.chatkit.commons.models.IMessage> void setAdapter(MessagesListAdapter<MESSAGE> adapter) {
        this.adapter = adapter;
        adapter.attach(this);
        super.setAdapter(adapter);
    }
}
