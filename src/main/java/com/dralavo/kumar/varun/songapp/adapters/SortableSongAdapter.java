/*
 * Shows songs in a RecyclerView that the user can sort, shuffle and edit, with special rows marked
 * by id. Positive ids are songs, id 0 a shuffle-all row, id -100001 a save-smart-playlist row, and
 * other negative ids are entries with a track count. getItemViewType maps ids to view types for
 * inflateHolder, and bindHolder branches on the id again. The sort methods reorder items in place
 * after the leading rows and store the chosen sort: through AppPrefs when playlistId is negative,
 * else per playlist. The row popup menu calls a sort, then redraws.
 */
package com.dralavo.kumar.varun.songapp.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.dralavo.kumar.varun.songapp.model.Song;
import com.dralavo.kumar.varun.songapp.prefs.AppPrefs;
import com.dralavo.kumar.varun.songapp.media.ImageRequestOptions;
import com.dralavo.kumar.varun.songapp.media.ArtworkTransform;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;
import com.wave.music.player.pro.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

public class SortableSongAdapter extends RecyclerView.Adapter<SortableSongAdapter.SortableMediaHolder>
implements FastScrollRecyclerView.SectionedAdapter{
    /**
     * Reordered in place by the sort and shuffle methods and changed by removeItem and
     * replaceItem, so any caller holding the same list sees those changes.
     */
    public List<Song>items;
    private final Context context;
    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;
    private int selectedPosition;
    /**
     * -1 means no playlist. A negative value saves sorts as the global last sort, while zero or
     * more saves them per playlist. Only a positive value shows the reorder handle.
     */
    private long playlistId = -1;


    @Override
    public void onBindViewHolder(SortableMediaHolder holder, int position) {
        bindHolder(holder,position);
    }

    @Override
    public SortableMediaHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent,viewType);
    }



    public interface OnItemClickListener {
        /**
         * Callback invoked when an item in the RecyclerView adapter is clicked.
         *
         * @param position the position of the item being clicked.
         */
        void onItemClick(int position, View v);
    }

    public interface OnItemLongClickListener {
        /**
         * Callback invoked when an item in the RecyclerView adapter is long clicked.
         *
         * @param position the position of the item being clicked.
         */
        boolean onItemLongClick(int position, View v);
    }

    public SortableSongAdapter(Context con,
                                List<Song> items, int selectedPosition) {
        this.items = items;
        this.context = con;
    }

    @Override
    public int getItemViewType(int position) {
        // Trace: id 42 gives -1, id 0 gives 0, id -100001 gives -100001, and id -7 gives 1. Song
        // rows get a negative view type.
        return items.get(position).getId() > 0  ? -1 : items.get(position).getId() == 0 ? 0 : items.get(position).getId() == -100001 ? -100001 : 1 ;
    }

    @NonNull
    @Override
    public String getSectionName(int position) {
        return ""+ items.get(position).getTitle().charAt(0);
    }

    public void setSelectedPosition(long position) {
        // The long is cast to int before every row is redrawn.
        selectedPosition = (int) position;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        clickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        longClickListener = listener;
    }

    public SortableMediaHolder inflateHolder(ViewGroup parent, int viewType){
        SortableMediaHolder viewHolder;

        // Type -1 falls in this range, while -100001 lies outside it and reaches its own branch
        // below.
        if (viewType < 0 && viewType > -100000){
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_sticky_header_media, parent, false);
            viewHolder = new SortableMediaHolder(v);
        } else if (viewType == 0){
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.shuffle_item_layout, parent, false);
            viewHolder = new SortableMediaHolder(v);
        } else if (viewType == -100001){
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.save_smart_playlist_layout, parent, false);
            viewHolder = new SortableMediaHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.square_item, parent, false);
            viewHolder = new SortableMediaHolder(v);
        }

        return viewHolder;
    }

    public void bindHolder(final SortableMediaHolder holder, final int position){
        Song item = items.get(position);

        if (item.getId() > 0){
            holder.albumName.setText(item.getTitle());
            holder.artistName.setText(item.getArtist());
            // The handle is only made visible here; otherwise it keeps the visibility its layout
            // gives it.
            if (playlistId > 0){
                holder.reorderHandle.setVisibility(View.VISIBLE);
            }


            Uri imgUri = ContentUris.withAppendedId(
                    Uri.parse("content://media/external/audio/albumart"), items.get(position).getAlbumId()
            );

            // The placeholder drawable is chosen from the icon color stored in AppPrefs.
            ImageRequestOptions options = new ImageRequestOptions();
            int colorId = options.getPlaceholderResId(AppPrefs.getInstance().getIconColor());

            Picasso.with(context).load(imgUri).transform(new ArtworkTransform())
                    .resize(100, 100).placeholder(colorId).into(holder.image);

        } else if (item.getId() == 0){
            // The shuffle row shows a fixed icon and text from string resources.
            holder.image.setImageResource(R.drawable.shuffle_mode_arrows);
            holder.albumName.setText(context.getString(R.string.shuffle_play));
            holder.artistName.setText(context.getString(R.string.all_tracks));
        } else if (item.getId() == -100001){
            // the save-playlist row binds no item data
        } else {
            // The count is negated for display, so a count of -12 shows 12 followed by the tracks
            // string.
            holder.artistName.setText((item.getCount()*-1) + context.getString(R.string.tracks));
            holder.albumName.setText(item.getTitle());
            holder.image.setImageResource(R.drawable.ss);

        }

        // Only layouts with an expanded_menu view get the sort menu. The listener is set again on
        // each bind, replacing the one from the row's earlier use.
        if (holder.expandedMenu != null){
            holder.expandedMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    PopupMenu popup = new PopupMenu(context, holder.expandedMenu);
                    //Inflating the Popup using xml file
                    popup.getMenuInflater().inflate(R.menu.menu_song, popup.getMenu());


                    //registering popup with OnMenuItemClickListener
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {

                            // Menu titles are matched as literal strings. A title not listed
                            // changes nothing but still triggers the redraw below.
                            if (item.getTitle().equals("Sort A-Z")) {
                                sortByTitle();
                            } else if (item.getTitle().equals("Sort Z-A")) {
                                sortByTitleReverse();
                            } else if (item.getTitle().equals("Sort Artist A-Z")) {
                                sortByArtist();
                            } else if (item.getTitle().equals("Sort Artist Z-A")) {
                                sortByArtistReverse();
                            } else if (item.getTitle().equals("Sort Album A-Z")) {
                                sortByAlbum();
                            } else if (item.getTitle().equals("Sort Album Z-A")) {
                                sortByAlbumReverse();
                            } else if (item.getTitle().equals("Sort Duration")) {
                                sortByDuration();
                            } else if (item.getTitle().equals("Sort Date Added")) {
                                sortByDateAdded();
                            }

                            // The sorts move items without per-item notifications, so the whole
                            // list is redrawn.
                            notifyDataSetChanged();

                            return true;

                        }
                    });

                    popup.show();
                }
            });
        }
    }

    /**
     * Decides where later sorts are saved and whether song rows show the reorder handle. It does
     * not redraw, so rows already bound keep their handle state until they are bound again.
     */
    public void setPlaylistId(long playlistId){
        this.playlistId = playlistId;
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    public void removeItem(int position) {
        // A null list, or a position at or past the end, is ignored instead of removed.
        if (items != null && items.size() > position){
            items.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, items.size());
        }
    }

    public void replaceItem(int position, Song song){
        if (items != null && items.size() > position){
            // Removing and then adding at the same index keeps the size, so only that row needs
            // rebinding.
            items.remove(position);
            items.add(position, song);

            notifyItemChanged(position);
        }
    }

    public class SortableMediaHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{
        public ImageView image;
        public ImageView expandedMenu;
        public TextView artistName;
        public TextView albumName;
        public ImageView reorderHandle;
        public SortableMediaHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.list_item_sticky_header_media_image);
            albumName = (TextView) itemView.findViewById(R.id.list_item_sticky_header_media_album_name);
            artistName = (TextView) itemView.findViewById(R.id.list_item_sticky_header_media_artist_name);
            // These two lookups return null in layouts without the views. bindHolder checks
            // expandedMenu for null, and it uses reorderHandle only on song rows when playlistId
            // is positive.
            reorderHandle = (ImageView) itemView.findViewById(R.id.reorder);
            expandedMenu = (ImageView) itemView.findViewById(R.id.expanded_menu);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            clickListener.onItemClick(getPosition(), v);
        }

        @Override
        public boolean onLongClick(View v) {
            longClickListener.onItemLongClick(getPosition(), v);
            // Returning true consumes the long press, so no click follows.
            return true;
        }
    }


    public void sortByTitle(){
        // Row 0 always stays in place, and row 1 also stays when it has id 0 and there are more
        // than two items. For [x, shuffle, a, b], only a and b are sorted. On an empty list,
        // subList(1, 0) throws.
        int start = 1;
        if (items.size() > 2 && items.get(1).getId() == 0){
            start = 2;
        }

        // Titles compare case-insensitively with nulls last, e.g. "beta", null, "Alpha" become
        // "Alpha", "beta", null.
        Collections.sort(items.subList(start,items.size()), new Comparator<Song>() {
            @Override
            public int compare(Song lhs, Song rhs) {
                if (rhs.getTitle() == null) {
                    return lhs.getTitle() == null ? 0 : -1;
                } else {
                return lhs.getTitle() == null ? 1 : lhs.getTitle().toLowerCase().compareTo(rhs.getTitle().toLowerCase());
                }
            }
        });

        // Saved as the global last sort when no playlist is set, otherwise under this playlist's
        // own key.
        if (playlistId < 0){
            AppPrefs.getInstance().setLastSort("title");
        } else {
            savePlaylistSort(playlistId, "title");
        }
    }

    public void sortByTitleReverse(){
        int start = 1;
        if (items.size() > 2 && items.get(1).getId() == 0){
            start = 2;
        }

        Collections.sort(items.subList(start,items.size()), new Comparator<Song>() {
            @Override
            public int compare(Song lhs, Song rhs) {
                if (rhs.getTitle() == null) {
                    return lhs.getTitle() == null ? 0 : -1;
                } else {
                    return lhs.getTitle() == null ? 1 : lhs.getTitle().toLowerCase().compareTo(rhs.getTitle().toLowerCase());
                }
            }
        });

        // Reversing the ascending result puts nulls first, e.g. null, "beta", "Alpha", and flips
        // the order of equal titles.
        Collections.reverse(items.subList(start, items.size()));

        if (playlistId < 0){
            AppPrefs.getInstance().setLastSort("reverse_title");
        } else {
            savePlaylistSort(playlistId, "reverse_title");
        }
    }

    public void sortByAlbum(){
        int start = 1;
        if (items.size() > 2 && items.get(1).getId() == 0){
            start = 2;
        }
        // Albums use the same case-insensitive, nulls-last rule as titles.
        Collections.sort(items.subList(start,items.size()), new Comparator<Song>() {
            @Override
            public int compare(Song lhs, Song rhs) {
                if (rhs.getAlbum() == null) {
                    return lhs.getAlbum() == null ? 0 : -1;
                } else {
                    return lhs.getAlbum() == null ? 1 : lhs.getAlbum().toLowerCase().compareTo(rhs.getAlbum().toLowerCase());
                }
            }
        });

        if (playlistId < 0){
            AppPrefs.getInstance().setLastSort("album");
        } else {
            savePlaylistSort(playlistId, "album");
        }
    }

    public void sortByAlbumReverse(){
        int start = 1;
        if (items.size() > 2 && items.get(1).getId() == 0){
            start = 2;
        }
        Collections.sort(items.subList(start,items.size()), new Comparator<Song>() {
            @Override
            public int compare(Song lhs, Song rhs) {
                if (rhs.getAlbum() == null) {
                    return lhs.getAlbum() == null ? 0 : -1;
                } else {
                    return lhs.getAlbum() == null ? 1 : lhs.getAlbum().toLowerCase().compareTo(rhs.getAlbum().toLowerCase());
                }
            }
        });

        // Reversed after the ascending sort, so null albums come first.
        Collections.reverse(items.subList(start,items.size()));

        if (playlistId < 0){
            AppPrefs.getInstance().setLastSort("album_rev");
        } else {
            savePlaylistSort(playlistId, "album_rev");
        }
    }

    public void sortByArtistReverse(){
        int start = 1;
        if (items.size() > 2 && items.get(1).getId() == 0){
            start = 2;
        }

        Collections.sort(items.subList(start,items.size()), new Comparator<Song>() {
            @Override
            public int compare(Song lhs, Song rhs) {
                if (rhs.getArtist() == null) {
                    return lhs.getArtist() == null ? 0 : -1;
                } else {
                    return lhs.getArtist() == null ? 1 : lhs.getArtist().toLowerCase().compareTo(rhs.getArtist().toLowerCase());
                }
            }
        });

        // The ascending artist sort is reversed here, so null artists lead the sorted range.
        Collections.reverse(items.subList(start, items.size()));

        if (playlistId < 0){
            AppPrefs.getInstance().setLastSort("artist_rev");
        } else {
            savePlaylistSort(playlistId, "artist_rev");
        }
    }

    public void sortByArtist(){
        int start = 1;
        if (items.size() > 2 && items.get(1).getId() == 0){
            start = 2;
        }

        // Ascending artist order with nulls last, using the same leading-row rule as the other
        // sorts.
        Collections.sort(items.subList(start,items.size()), new Comparator<Song>() {
            @Override
            public int compare(Song lhs, Song rhs) {
                if (rhs.getArtist() == null) {
                    return lhs.getArtist() == null ? 0 : -1;
                } else {
                    return lhs.getArtist() == null ? 1 : lhs.getArtist().toLowerCase().compareTo(rhs.getArtist().toLowerCase());
                }
            }
        });

        if (playlistId < 0){
            AppPrefs.getInstance().setLastSort("artist");
        } else {
            savePlaylistSort(playlistId, "artist");
        }
    }

    public void sortByDuration(){
        int start = 1;
        if (items.size() > 2 && items.get(1).getId() == 0){
            start = 2;
        }
        Collections.sort(items.subList(start,items.size()), new Comparator<Song>() {
            @Override
            public int compare(Song lhs, Song rhs) {
                // Durations must parse as int strings; a non-numeric or null value makes
                // Integer.parseInt throw out of Collections.sort.
                int lhsDuration = Integer.parseInt(lhs.getDuration());
                int rhsDuration = Integer.parseInt(rhs.getDuration());
                // Ascending order, so "180000" sorts before "240000".
                return lhsDuration > rhsDuration ? 1 : lhsDuration < rhsDuration ? -1 : 0;
            }
        });

        if (playlistId < 0){
            AppPrefs.getInstance().setLastSort("duration");
        } else {
            savePlaylistSort(playlistId, "duration");
        }
    }

    public void sortByDateAdded(){
        int start = 1;
        if (items.size() > 2 && items.get(1).getId() == 0){
            start = 2;
        }
        Collections.sort(items.subList(start,items.size()), new Comparator<Song>() {
            @Override
            public int compare(Song lhs, Song rhs) {
                if (rhs.getDateAdded() == null) {
                    return lhs.getDateAdded() == null ? 0 : -1;
                } else {
                    // Dates compare as text, character by character, so "900" sorts after "1500"
                    // even though it is the smaller number.
                    return lhs.getDateAdded() == null ? 1 : lhs.getDateAdded().toLowerCase().compareTo(rhs.getDateAdded().toLowerCase());
                }
            }
        });


        if (playlistId < 0){
            AppPrefs.getInstance().setLastSort("date_added");
        } else {
            savePlaylistSort(playlistId, "date_added");
        }
    }

    /**
     * Shuffles only the rows after the leading ones, seeded from the clock. Unlike the sorts, it
     * neither saves a sort nor notifies the RecyclerView, so the caller must redraw.
     */
    public void shuffle(){
        int start = 1;
        if (items.size() > 2 && items.get(1).getId() == 0){
            start = 2;
        }
        long seed = System.nanoTime();
        Collections.shuffle(items.subList(start,items.size()), new Random(seed));
    }


    private void savePlaylistSort(long id, String newSort){
        SharedPreferences prefs = context.getSharedPreferences("SORT_PREF", Context.MODE_PRIVATE);
        // The key is the playlist id followed by "_sort", e.g. "15_sort" for id 15, in the private
        // SORT_PREF file; apply writes in the background.
        prefs.edit().putString(id + "_sort", newSort).apply();
    }

}
