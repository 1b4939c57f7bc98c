/*
 * Binds a Playlist to a RecyclerView. Row count, text and the current-track mark are read from the
 * playlist at each bind, and nothing is cached per row. Each row's holder passes taps and
 * context-menu requests to the screen's listeners with the row's position at that moment. A null
 * playlist shows as an empty list.
 */
package com.evsania.kayaahmet.sarkilar;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist, one row a track with its title and description, the current track marked. A
 * tap and a long press go to the screen's listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * Not final because setPlaylist swaps it; null means no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A new playlist can change every position and the current mark, so all rows are rebound,
        // not a range.
        notifyDataSetChanged();
    }

    /** The track at a position, or null. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent is passed only so
        // the row layout's layout params apply.
        return new TrackViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        // Only the row whose position equals the playlist's current index is marked; with no
        // current track the index is -1 and no row is.
        boolean current = playlist != null && playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        // A color of 0 is fully transparent, so a recycled row that was current loses its
        // highlight when bound again.
        holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.row_current) : 0);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // The position is read at tap time, so it reflects moves since binding; during a
                // pending update it can be RecyclerView.NO_POSITION (-1), which the listener
                // receives unchanged.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuListener != null) {
                // The screen fills the menu for this position; with no listener this row adds
                // nothing to it.
                menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
