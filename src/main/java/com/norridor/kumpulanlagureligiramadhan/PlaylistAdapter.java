/*
 * Binds each track of the current playlist to a row inflated from the given layout, filling its
 * title, description and a cache state label read from the shared AudioCacheService cache, and
 * marking the playlist's current index as activated. While the list is attached to a window, a
 * local broadcast receiver for the cache's status change and deleted actions stays registered and
 * rebinds every row on each broadcast. The window listener and the adapter's attach and detach
 * hooks register and unregister that receiver between them. A tap or long press on a row passes
 * the adapter position to the two listeners. The long press menu also gets download items chosen
 * by the track's cache state.
 */
package com.norridor.kumpulanlagureligiramadhan;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a screen's list, each with its title, description and cache
 * state, the current one marked; the rows follow the cache's broadcasts while the list shows.
 * A tap and a long press go to the screen; the long press menu also gets the cache entries that
 * fit the track.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Receives the holder's adapter position, which RecyclerView reports as NO_POSITION (-1) while
     * a row is being removed.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /** The cache file that every screen selects in AudioCacheService. */
    static final String CACHE_FILE = "audio_cache.dat";

    private final Activity activity;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;
    /**
     * Rebinds every row rather than one, because the receiver reads nothing from the broadcast to
     * tell which track changed.
     */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyDataSetChanged();
        }
    };
    /**
     * Ties the receiver to the list's window, so no broadcasts are received while the list is off
     * screen and none are missed once it returns.
     */
    private final View.OnAttachStateChangeListener windowListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
            registerCacheReceiver();
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(cacheReceiver);
        }
    };

    /**
     * The playlist may be null, which shows an empty list; either listener may be null, and the
     * matching gesture is then only partly or not at all passed on.
     */
    public PlaylistAdapter(Activity activity, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.activity = activity;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Replaces the playlist and rebinds all rows, since positions and the current index may have
     * changed.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Returns null when no playlist is set; otherwise returns whatever the playlist returns for
     * the position.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // The listener only fires on later changes, so a list that is already in a window gets the
        // receiver right away below.
        recyclerView.addOnAttachStateChangeListener(windowListener);
        if (ViewCompat.isAttachedToWindow(recyclerView)) {
            registerCacheReceiver();
        }
    }

    private void registerCacheReceiver() {
        IntentFilter filter = new IntentFilter("com.norridor.kumpulanlagureligiramadhan.AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction("com.norridor.kumpulanlagureligiramadhan.AudioCache.broadcast.DELETED");
        // Every category of an intent must be in the filter, so this lets broadcasts that carry
        // the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(cacheReceiver, filter);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Stops listening as soon as the adapter leaves the list, even if the list itself stays in
        // its window.
        recyclerView.removeOnAttachStateChangeListener(windowListener);
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(cacheReceiver);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    /**
     * Looks the track up by its uri in the cache file that every screen uses; gives
     * CacheItem.empty() when the cache is not loaded or the item is null.
     */
    static CacheItem getCacheItem(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        return cache != null && item != null ? cache.getItem(item.uri) : CacheItem.empty();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(activity).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // The state's ordinal indexes R.array.cache_states, so that array must list one label per
        // CacheState in the enum's order; ordinal 2, for instance, shows the third string.
        holder.cacheState.setText(activity.getResources().getStringArray(R.array.cache_states)[getCacheItem(item).state.ordinal()]);
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    /**
     * Expects the row layout to hold TextViews with the platform ids text1, text2 and summary.
     */
    final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView cacheState;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(android.R.id.text1);
            description = (TextView) row.findViewById(android.R.id.text2);
            cacheState = (TextView) row.findViewById(android.R.id.summary);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        /** Groups and item ids follow the screens' onContextItemSelected: the id is the position. */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The screen's listener adds its items first, so the download items come after them in
            // the menu.
            int position = getAdapterPosition();
            if (menuListener != null) {
                menuListener.onCreateContextMenu(menu, position);
            }
            AudioItem item = getItem(position);
            // Only downloadable tracks get download items: a complete download can be deleted, a
            // queued or running one cancelled, and any other state offers download and play or
            // download alone.
            if (item != null && item.isDownloadable()) {
                CacheItem cached = getCacheItem(item);
                if (cached.complete) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                } else if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }
}
