/*
 * Shows a list of Song items as rows of title and artist in a RecyclerView, and passes taps and
 * long presses on a row to listeners the owner sets. The RecyclerView calls onCreateViewHolder and
 * onBindViewHolder, which hand off to inflateHolder and bindHolder. bindHolder reads the same
 * items list that getItemCount and removeItem use. Each GenreHolder reports its own position to
 * the matching listener.
 */
package com.dralavo.kumar.varun.songapp.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dralavo.kumar.varun.songapp.model.Song;
import com.wave.music.player.pro.R;

import java.util.ArrayList;

public class GenreAdapter extends RecyclerView.Adapter<GenreAdapter.GenreHolder>{
    /**
     * Held by reference from the constructor, so removeItem changes the caller's list too.
     */
    private ArrayList<Song> items;
    /**
     * GenreHolder calls this on every tap, so it needs to be set before rows can be tapped; the
     * long-click listener below has the same rule for long presses.
     */
    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;

    @Override
    public void onBindViewHolder(GenreHolder holder, int position) {
        bindHolder(holder,position);
    }

    @Override
    public GenreHolder onCreateViewHolder(ViewGroup parent, int viewType) {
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


    public GenreAdapter(ArrayList<Song> items) {
        this.items = items;
    }

    /**
     * viewType is ignored: every row uses genre_list_item, inflated with attachToRoot false
     * because the RecyclerView attaches the view itself.
     */
    public GenreHolder inflateHolder(ViewGroup parent, int viewType){
        GenreHolder viewHolder;

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.genre_list_item, parent, false);
        viewHolder = new GenreHolder(v);

        return viewHolder;
    }

    public void bindHolder(GenreHolder holder, int position){
        Song item = items.get(position);

        // The albumName view shows the song title here.
        holder.albumName.setText(item.getTitle());

        holder.artistName.setText(item.getArtist());

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void removeItem(int position) {
        items.remove(position);
        // Rebinds rows from the removed index onward so each one reports its new position;
        // removing index 1 from five items leaves four, and that size is passed as the count.
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, items.size());
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        clickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        longClickListener = listener;
    }

    public class GenreHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public TextView artistName;
        public TextView albumName;
        public GenreHolder(View itemView) {
            super(itemView);
            artistName = (TextView) itemView.findViewById(R.id.list_item_sticky_header_media_artist_name);
            albumName = (TextView) itemView.findViewById(R.id.list_item_sticky_header_media_album_name);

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
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }
}
