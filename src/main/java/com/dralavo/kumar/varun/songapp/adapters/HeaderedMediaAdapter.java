/*
 * Shows a list of Song entries that mixes heading rows with media rows in a RecyclerView. The sign
 * of each entry's id drives both steps: getItemViewType turns it into view type 0 or 1,
 * inflateHolder picks a layout from that type, and bindHolder checks the id again to decide which
 * views to fill. Songs with a positive id and a title get album art through Picasso. replaceItems
 * swaps the whole list, and taps go with the row position to the click listener.
 */
package com.dralavo.kumar.varun.songapp.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.dralavo.kumar.varun.songapp.model.Song;
import com.dralavo.kumar.varun.songapp.media.ArtworkTransform;
import com.wave.music.player.pro.R;

import java.util.List;

public class HeaderedMediaAdapter extends RecyclerView.Adapter <HeaderedMediaAdapter.MediaHolder>{
    private List<Song>items;
    private OnItemClickListener clickListener;
    /**
     * Used only to give Picasso a context for loading artwork.
     */
    private final Context context;

    @Override
    public void onBindViewHolder(MediaHolder holder, int position) {
        bindHolder(holder,position);
    }

    @Override
    public MediaHolder onCreateViewHolder(ViewGroup parent, int viewType) {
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

    public void setOnItemClickListener(OnItemClickListener listener) {
        clickListener = listener;
    }

    public HeaderedMediaAdapter(Context con,
            List<Song> items) {
        this.items = items;
        this.context = con;
        this.items = items;
    }

    @Override
    public int getItemViewType(int position) {
        // An id of 12 or 0 gives type 0, and an id of -3 gives type 1.
        return items.get(position).getId() >= 0  ? 0 : 1 ;
    }

    public MediaHolder inflateHolder(ViewGroup parent, int viewType){
        MediaHolder viewHolder;

        if (viewType == 0){
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_sticky_header_media, parent, false);
            viewHolder = new MediaHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listentryheading, parent, false);
            viewHolder = new MediaHolder(v);
        }

        return viewHolder;
    }

    public void bindHolder(MediaHolder holder, int position){
        Song item = items.get(position);

        String songWord;

        // The count is joined with this word, e.g. a count of 1 gives "1 Song" and a count of 3
        // gives "3 Songs".
        if (item.getCount() == 1){
            songWord = " Song";
        } else {
            songWord = " Songs";
        }

        // Rows with a positive id and a title are songs: title, artist, and album art found by
        // appending the album id to the MediaStore album-art content URI.
        if (item.getId() > 0 && item.getTitle() != null){

            holder.albumName.setText(item.getTitle());

            holder.artistName.setText(item.getArtist());

            Uri imgUri = ContentUris.withAppendedId(
                    Uri.parse("content://media/external/audio/albumart"), items.get(position).getAlbumId()
            );

            // ArtworkTransform runs on the loaded image, which is resized to 100 by 100; def_icon
            // shows until the load completes.
            Picasso.with(context).load(imgUri).transform(new ArtworkTransform())
                    .resize(100, 100).placeholder(R.drawable.def_icon).into(holder.image);

        } else if (item.getId() < 0){
            // Negative ids were inflated with the heading layout, so only titleText is filled.
            holder.titleText.setText(item.getTitle());
        } else {
            // Id 0, or a positive id without a title, is a summary row. It shows the artist, or
            // the album when the artist is null, over the count text, e.g. "3 Songs", with the
            // fixed icon.
            if (item.getArtist() != null){
                holder.albumName.setText(item.getArtist());
                holder.artistName.setText(item.getCount()+songWord);
                holder.image.setImageResource(R.drawable.def_icon);
            } else {
                holder.albumName.setText(item.getAlbum());
                holder.artistName.setText(item.getCount()+songWord);
                holder.image.setImageResource(R.drawable.def_icon);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Swaps in the new list by reference and redraws every row, with no per-item animation.
     */
    public void replaceItems(List <Song> items){
        this.items = items;
        notifyDataSetChanged();
    }

    public class MediaHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public ImageView image;
        public TextView artistName;
        public TextView albumName;
        public TextView titleText;
        public MediaHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.list_item_sticky_header_media_image);
            albumName = (TextView) itemView.findViewById(R.id.list_item_sticky_header_media_album_name);
            artistName = (TextView) itemView.findViewById(R.id.list_item_sticky_header_media_artist_name);
            // findViewById returns null for views absent from the inflated layout, so heading and
            // media holders each have some null fields; bindHolder touches only the fields its id
            // branch needs.
            titleText = (TextView) itemView.findViewById(R.id.title_text);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            clickListener.onItemClick(getPosition(), v);
        }
    }
}
