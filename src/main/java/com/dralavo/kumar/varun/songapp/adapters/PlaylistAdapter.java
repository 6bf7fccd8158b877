/*
 * ArrayAdapter that lists playlist names as strings in playlist_item rows. getView reuses recycled
 * rows through a view holder stored in the row's tag and sets only the name text.
 */
package com.dralavo.kumar.varun.songapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.wave.music.player.pro.R;

import java.util.List;

public class PlaylistAdapter extends ArrayAdapter<String> {

    private final Context context;
    private LayoutInflater inflater;
    private List<String> items;

    public PlaylistAdapter(Context context, List<String> values) {
        super(context, 0, values);
        this.context = context;
        this.items = values;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id. Together with hasStableIds returning true, this treats an
        // item's identity as its index in the list.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    private static class PlaylistViewHolder {
        public ImageView image;
        public TextView name;
        public TextView artistName;
    }

    @Override
    public int getCount() {
        // Reads the size of the list passed to the constructor, which is the same list the
        // ArrayAdapter base holds.
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        PlaylistViewHolder viewHolder;

        // A row is inflated and its views cached only when there is no recycled view. Otherwise
        // the holder in the tag is reused, so every recycled row must have been built here for the
        // cast to hold.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.playlist_item, parent, false);
            // cache view fields into the holder
            viewHolder = new PlaylistViewHolder();
            viewHolder.image = (ImageView) convertView.findViewById(R.id.image);
            viewHolder.name = (TextView) convertView.findViewById(R.id.list_item_sticky_header_media_album_name);
            viewHolder.artistName = (TextView) convertView.findViewById(R.id.list_item_sticky_header_media_artist_name);
            // associate the holder with the view for later lookup
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (PlaylistViewHolder) convertView.getTag();
        }

        // Only the name is bound. The image and artist text keep whatever the layout or an earlier
        // binding left in them.
        viewHolder.name.setText(items.get(position));

        return convertView;
    }
}
