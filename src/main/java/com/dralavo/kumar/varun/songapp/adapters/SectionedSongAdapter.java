/*
 * Shows a list of songs with album art in a RecyclerView that has a fast-scroll bar and one
 * highlighted row. getSectionName gives the bar the first character of each title. getItemViewType
 * picks a layout by the sign of the id, and bindHolder fills title, artist and art.
 * selectedPosition is shared state: setSelectedPosition updates it and rebinds the old and new
 * rows, and bindHolder marks only the row at that index as selected. Taps go to the click listener
 * with the row position.
 */
package com.dralavo.kumar.varun.songapp.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.dralavo.kumar.varun.songapp.model.Song;
import com.dralavo.kumar.varun.songapp.media.ArtworkTransform;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;
import com.wave.music.player.pro.R;

import java.util.List;

public class SectionedSongAdapter extends RecyclerView.Adapter <SectionedSongAdapter.ItemViewHolder> implements
        FastScrollRecyclerView.SectionedAdapter{
    /**
     * Index of the highlighted row; set by the constructor and by setSelectedPosition, and read on
     * every bind.
     */
    private int selectedPosition;
    public List<Song> items;
    private final Context context;
    private OnItemClickListener itemClickListener;


    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        bindHolder(holder,position);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent,viewType);
    }


    @NonNull
    @Override
    public String getSectionName(int position) {
        // The section label is the first character of the title, e.g. "Yesterday" gives "Y". Every
        // title needs at least one character here.
        return ""+ items.get(position).getTitle().charAt(0);
    }

    /**
     * Only the old and the new row are rebound, in their own views, so a row being dragged stays
     * in the drag.
     */
    public void setSelectedPosition(long position) {
        // The payload goes through the default payload overload, which calls onBindViewHolder, so
        // the full bindHolder runs for both rows, artwork request included. A long such as 3 is
        // cast to the int 3.
        notifyItemChanged(selectedPosition, "selection");
        selectedPosition = (int) position;
        notifyItemChanged(selectedPosition, "selection");
    }


    public interface OnItemClickListener {
        /**
         * Callback invoked when an item in the RecyclerView adapter is clicked.
         *
         * @param position the position of the item being clicked.
         */
        void onItemClick(int position, View v);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public SectionedSongAdapter(Context con,
                           List<Song> items, int selectedPosition) {
        this.items = items;
        this.context = con;
        this.selectedPosition = selectedPosition;
    }

    @Override
    public int getItemViewType(int position) {
        // Non-negative ids use queue_item_layout (type 0), and negative ids use square_item (type
        // 1).
        return items.get(position).getId() >= 0  ? 0 : 1 ;
    }

    public ItemViewHolder inflateHolder(ViewGroup parent, int viewType){
        ItemViewHolder viewHolder;

        if (viewType == 0){
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.queue_item_layout, parent, false);
            viewHolder = new ItemViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.square_item, parent, false);
            viewHolder = new ItemViewHolder(v);
        }
        return viewHolder;
    }

    public void bindHolder(ItemViewHolder holder, int position){
        Song item = items.get(position);

        holder.albumName.setText(item.getTitle());

        holder.artistName.setText(item.getArtist());


        // The album id is appended to the MediaStore album-art URI; Picasso resizes the result to
        // 100 by 100 and shows def_icon until it loads.
        Uri imgUri = ContentUris.withAppendedId(
                Uri.parse("content://media/external/audio/albumart"), items.get(position).getAlbumId()
        );

        Picasso.with(context).load(imgUri).transform(new ArtworkTransform())
                .resize(100, 100).placeholder(R.drawable.def_icon).into(holder.image);

        // Set on every bind so recycled views lose a stale selection. Only the row at position
        // selectedPosition is selected.
        holder.itemView.setSelected(position == selectedPosition);

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
        // selectedPosition is left as is, so after removing a row above the highlight, the
        // highlight falls on the row that moved into that index.
        notifyItemRangeChanged(position, items.size());
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public ImageView image;
        public TextView artistName;
        public TextView albumName;
        public ItemViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.list_item_sticky_header_media_image);
            albumName = (TextView) itemView.findViewById(R.id.list_item_sticky_header_media_album_name);
            artistName = (TextView) itemView.findViewById(R.id.list_item_sticky_header_media_artist_name);


            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getPosition gives the holder's current index, and that index is what the listener
            // receives.
            itemClickListener.onItemClick(getPosition(), v);
        }
    }
}
