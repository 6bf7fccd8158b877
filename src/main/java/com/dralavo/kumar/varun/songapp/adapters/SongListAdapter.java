/*
 * ArrayAdapter of Song entries in which each row shows the entry's genre and a song count. getView
 * inflates a fresh genre_list_item row on every call and fills it from the list given to the
 * constructor. removeSong edits that same list and then refreshes the whole view.
 */
package com.dralavo.kumar.varun.songapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralavo.kumar.varun.songapp.model.Song;
import com.wave.music.player.pro.R;

import java.util.List;

public class SongListAdapter extends ArrayAdapter<Song> {

    private final Context context;
    private LayoutInflater inflater;
    private List<Song> songs;
    public SongListAdapter(Context context, List<Song> values) {
        super(context, 0, values);
        this.context = context;
        this.songs = values;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public long getItemId(int position) {
        // The id is the Song's hashCode, so two entries with equal hash codes share an id. An id
        // stays stable only while that hash does not change.
        return getItem(position).hashCode();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    private class SongViewHolder {
        public ImageView image;
        public TextView albumName;
        public TextView artistName;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        // convertView is never reused: a new row is inflated on every call, so the holder stored
        // as the tag is never read back.
        convertView = inflater.inflate(R.layout.genre_list_item, parent, false);
        // cache view fields into the holder
        SongViewHolder viewHolder = new SongViewHolder();
        viewHolder.image = (ImageView) convertView.findViewById(R.id.list_item_sticky_header_media_image);
        viewHolder.albumName = (TextView) convertView.findViewById(R.id.list_item_sticky_header_media_album_name);
        viewHolder.artistName = (TextView) convertView.findViewById(R.id.list_item_sticky_header_media_artist_name);

        // associate the holder with the view for later lookup
        convertView.setTag(viewHolder);
        final Song item = songs.get(position);
        viewHolder.albumName.setText(item.getGenre());
        int songcount = item.getSongCount();
        // A count of 3 shows "3 Songs" and a count of 1 shows "1 Song". For zero or negative
        // counts the fresh row keeps the text defined in the layout.
        if(songcount > 1)
            viewHolder.artistName.setText(songcount +" Songs");
        else if(songcount ==1)
            viewHolder.artistName.setText(songcount +" Song");
        return convertView;
    }

    public void removeSong(int position) {
        // Removes the entry from the list given to the constructor, which the ArrayAdapter base
        // also holds, then redraws the whole list.
        this.songs.remove(position);
        this.notifyDataSetChanged();
    }

}
