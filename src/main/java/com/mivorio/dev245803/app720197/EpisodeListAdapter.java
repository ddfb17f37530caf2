/*
 * Binds each row from its AudioItem, the playlist's current index and playback state, and the
 * optional CacheStore. Setting a new playlist or store redraws every row. Clicks and context menus
 * are passed on with the row's adapter position at the moment of the event.
 */
package com.mivorio.dev245803.app720197;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The rows of a section's episode list: title, description, date and a status that shows the
 * playback state of the current row, or the cache state of the others, with the saved position.
 */
public class EpisodeListAdapter extends RecyclerView.Adapter<EpisodeListAdapter.RowHolder> {
    public interface TrackSelectListener {
        void onItemClick(int position);
    }

    public interface ContextMenuBuilder {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    public static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView date;
        final TextView status;

        RowHolder(final View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title_text);
            description = itemView.findViewById(R.id.description_text);
            date = itemView.findViewById(R.id.date_text);
            status = itemView.findViewById(R.id.status_text);
        }
    }

    private final Context context;
    private final TrackSelectListener clickListener;
    private final ContextMenuBuilder menuCreator;
    /**
     * Layout inflated for every row; any of the four text views may be missing from it, which
     * setText tolerates.
     */
    private final int rowLayoutId;
    private Playlist playlist;
    private CacheStore cacheStore;

    public EpisodeListAdapter(final Context context, final TrackSelectListener clickListener,
            final ContextMenuBuilder menuCreator, final Playlist playlist, final CacheStore cacheStore,
            final int rowLayoutId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.cacheStore = cacheStore;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** Null: rows stop showing cache state. */
    public void setCacheStore(final CacheStore cacheStore) {
        this.cacheStore = cacheStore;
        notifyDataSetChanged();
    }

    public AudioItem getItem(final int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
        // The position is read when the click happens, not when the holder is made, so it stays
        // right after rows move; it can be RecyclerView.NO_POSITION if the row has just been
        // removed.
        holder.itemView.setOnClickListener(v -> clickListener.onItemClick(holder.getAdapterPosition()));
        holder.itemView.setOnCreateContextMenuListener(
                (menu, v, menuInfo) -> menuCreator.onCreateItemContextMenu(menu, holder.getAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, final int position) {
        final AudioItem item = getItem(position);
        // Null only when there is no playlist or the position is out of range; the row then keeps
        // whatever it showed before.
        if (item == null) {
            return;
        }
        // The current row is marked activated and shows a playback status instead of a cache
        // status.
        final boolean current = playlist.getCurrentIndex() == position;
        holder.itemView.setActivated(current);
        // A row without a title shows its URI instead.
        setText(holder.title, TextUtils.isEmpty(item.title) ? item.uri : item.title, false);
        setText(holder.description, item.description, true);
        String date = item.pubDate;
        final Date parsed = DateParser.parse(date);
        if (parsed != null) {
            // A parsed date becomes relative text to the minute in abbreviated form; an unparsable
            // date is shown as written, and an empty one hides the view.
            date = DateUtils.getRelativeTimeSpanString(parsed.getTime(), System.currentTimeMillis(),
                    DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
        }
        setText(holder.date, date, true);
        String status = "";
        if (current) {
            // Preparing shows the buffering text; Playing and Paused use their cache-state labels;
            // any other state maps to STOPPED, whose label is empty.
            status = playlist.playbackState == AudioService.PlaybackState.Preparing ? context.getString(R.string.buffering)
                    : (playlist.playbackState == AudioService.PlaybackState.Playing ? CacheItem.CacheState.PLAYING
                    : playlist.playbackState == AudioService.PlaybackState.Paused ? CacheItem.CacheState.PAUSED
                    : CacheItem.CacheState.STOPPED).getLabel(context);
        } else if (cacheStore != null) {
            status = cacheStore.getType(item.uri).getLabel(context);
        }
        final int savedPosition = cacheStore == null ? -1 : cacheStore.getInt(item.uri);
        // Only positive saved positions are appended: a status of Paused with 83000 ms gives
        // "Paused 1:23", and an empty status trims to "1:23".
        if (savedPosition > 0) {
            status = (status + " " + FormatUtils.formatMillis(savedPosition)).trim();
        }
        setText(holder.status, status, false);
    }

    private static void setText(final TextView view, final CharSequence text, final boolean goneWhenEmpty) {
        // Title and status stay visible even when empty; description and date are hidden then.
        if (view != null) {
            view.setText(text);
            view.setVisibility(goneWhenEmpty && TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }
}
