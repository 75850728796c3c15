/*
 * Binds each track of the current playlist to a row of the given layout, then hands row taps and
 * long presses back to the screen that owns it. Each bind reads the track's record from the shared
 * cache map afresh. That record, along with the playlist's current index and player state, gives
 * the row's status line. setPlaylist swaps the list and redraws every row. On a long press the
 * screen's listener fills the menu first, and the adapter then appends the download entries for
 * that row.
 */
package net.mivorio.dev260045.app472728;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

/**
 * Shows a playlist's tracks, one row each, with the current track, its playback state and the
 * track's download state. A tap goes to the ItemClickListener; a long press builds the row's
 * context menu through the ContextMenuListener, and then adds the download entries that fit the
 * track's cache state (groups 11 to 19, which every screen handles in onContextItemSelected).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /** The shared cache file that every screen selects in AudioCacheService. */
    private static final String CACHE_FILE = "audio_cache.dat";

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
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
        notifyDataSetChanged();
    }

    /**
     * Returns null while no playlist is set, so callers must check before casting.
     */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // Zero rows while the playlist is null, so onBindViewHolder is never asked for a position
        // without a playlist behind it.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // A missing or empty title falls back to the track's uri.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        holder.description.setText(item.description);
        String status = "";
        // Only the playlist's current row shows the player state; other rows start with an empty
        // status.
        if (playlist.isCurrentIndex(position)) {
            status = playlist.playerState.name();
        }
        CacheItem cached = cacheItem(item);
        if (cached.state != null && cached.state != CacheItem.CacheState.NONE) {
            // Example: the current row while paused, with a download at 40 percent, reads "Paused
            // · downloading 40%". A progress of 0 leaves the percent off.
            status += (status.length() > 0 ? " · " : "") + cached.state.name().toLowerCase(Locale.ROOT)
                      + (cached.state == CacheItem.CacheState.DOWNLOADING && cached.progress > 0 ? " " + cached.progress + "%" : "");
        }
        holder.status.setText(status);
        // An empty status is GONE, not just blank, so rows with no state collapse that line.
        holder.status.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
    }

    private static CacheItem cacheItem(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        // A track without a uri, or a cache map that is not loaded, gets an empty record rather
        // than null.
        return cache != null && item.uri != null ? cache.getItem(item.uri) : CacheItem.empty();
    }

    /** The download entries: the item id is the row, as for the screen's own entries. */
    private void addCacheEntries(ContextMenu menu, int position) {
        AudioItem item = playlist.getItem(position);
        if (item == null || !item.isDownloadable()) {
            return;
        }
        CacheItem cached = cacheItem(item);
        // A null state is mapped to NONE because a switch on a null enum throws
        // NullPointerException.
        CacheItem.CacheState state = cached.state != null ? cached.state : CacheItem.CacheState.NONE;
        switch (state) {
        case QUEUED:
        case DOWNLOADING:
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            // A queued or running download offers only cancel, so no play, reset or delete entries
            // are added.
            return;
        case PLAYING:
        case STREAMING:
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            break;
        case PAUSED:
            menu.add(15, position, 0, R.string.audio_context_menu_play);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            break;
        default:
            break;
        }
        if (cached.downloaded) {
            // The plain play entry (group 14) is skipped when the switch above already added
            // playback entries. Example: PAUSED and downloaded gives play (15), stop (17), reset
            // (18) and delete (19).
            if (state != CacheItem.CacheState.PLAYING && state != CacheItem.CacheState.STREAMING
                && state != CacheItem.CacheState.PAUSED) {
                menu.add(14, position, 0, R.string.audio_context_menu_play);
            }
            menu.add(18, position, 0, R.string.audio_context_menu_reset);
            menu.add(19, position, 0, R.string.audio_context_menu_delete);
        } else {
            menu.add(11, position, 0, R.string.audio_context_menu_download_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            status = (TextView) row.findViewById(R.id.row_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // getAdapterPosition gives NO_POSITION while the row is being removed or a data change
            // awaits layout, so the tap is dropped.
            if (position != RecyclerView.NO_POSITION) {
                clickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                menuListener.onCreateItemContextMenu(menu, position);
                // The screen's entries come first, so the download entries always follow them in
                // the menu.
                addCacheEntries(menu, position);
            }
        }
    }
}
