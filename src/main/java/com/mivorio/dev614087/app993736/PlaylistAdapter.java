/*
 * Shows one row per track of the current playlist, inflated from the layout resource the screen
 * passes in, and writes each track's title into the row's row_title view. Each row holder is its
 * own click and context-menu listener and reports its adapter position to the screen's two
 * listeners. A null playlist shows no rows.
 */
package com.mivorio.dev614087.app993736;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks, one row each, in the row layout that the screen gives. A click and
 * the row's context menu go to the screen with the row position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * Replaced by setPlaylist, which does not notify the RecyclerView, so new rows show only after
     * the caller notifies it.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row to itself.
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // An out-of-range row gets a null title instead of failing.
        holder.title.setText(item == null ? null : item.title);
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;

        RowHolder(View row) {
            super(row);
            // The row layout must hold a TextView with id row_title, or binding a row throws
            // NullPointerException.
            title = (TextView) row.findViewById(R.id.row_title);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // A row being removed or not yet laid out reports NO_POSITION; its click is dropped
            // rather than passed on as -1. The listener is called without a null check, so it must
            // be given.
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                // Called without a null check, so a screen whose rows offer a context menu must
                // pass this listener.
                contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
