/*
 * RecyclerView adapter that shows a list of Song entries as album tiles, each with album name,
 * artist name and art. Rows are inflated from album_item and filled by bindAlbum, which picks the
 * art source for each entry. Picasso loads the media-store album-art URI when the entry has a real
 * album id, while entries with id -1 use a fixed icon or their own stored art path. Taps and long
 * taps on a row go, with the row position, to listeners installed through the two setters.
 * removeAlbum edits the shared list and notifies the view so that rows stay aligned with it.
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
import com.dralavo.kumar.varun.songapp.media.ImageRequestOptions;
import com.dralavo.kumar.varun.songapp.prefs.AppPrefs;
import com.wave.music.player.pro.R;

import java.util.ArrayList;

public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder> {

    // Width and height the album art is resized to
    private static final int ART_SIZE = 225;
    String label = null;
    ArrayList<Song> albums;
    Context context;
    private AlbumClickListener clickListener;
    private LayoutInflater inflater = null;
    /**
     * Placeholder drawable id chosen once, in the constructor, from the icon colour preference. A
     * later colour change does not reach an adapter that already exists.
     */
    private int placeholderResId;
    private AlbumLongClickListener longClickListener;

    public AlbumAdapter(Context context, ArrayList<Song> albums, String label){

        this.label = label;
        this.albums = albums;
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ImageRequestOptions requestOptions = new ImageRequestOptions();
        placeholderResId = requestOptions.getPlaceholderResId(AppPrefs.getInstance().getIconColor());
    }

    public void setClickListener(AlbumClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setLongClickListener(AlbumLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    @Override
    public AlbumAdapter.AlbumViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createAlbumViewHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(AlbumAdapter.AlbumViewHolder holder, int position) {
        bindAlbum(holder, position);
    }

    public AlbumViewHolder createAlbumViewHolder(ViewGroup viewGroup, int i) {
        // Inflating with a null parent drops the root layout params declared in album_item, so the
        // RecyclerView gives the row default layout params.
        View item = inflater.inflate(R.layout.album_item, null);
        return new AlbumViewHolder(item);
    }

    public void bindAlbum(AlbumAdapter.AlbumViewHolder holder, int position) {
        holder.albumName.setText(albums.get(position).getAlbum());
        holder.artistName.setText(albums.get(position).getArtist());

        // An id of -1 marks an entry without a media-store album id. Its art comes from a fixed
        // icon or from the entry's own art path, not from the album-art content URI. A recycled
        // row drops its pending load and takes the layout's scale type back.
        holder.albumArt.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if(albums.get(position).getId() == -1) {
            Picasso.with(context).cancelRequest(holder.albumArt);

            // A single-song entry without an album id shows the fo_black_64 drawable, centred
            // inside the view without cropping, which is why the scale type is reset above for
            // every other row.
            if(albums.get(position).getSongCount() == 1) {
                holder.albumArt.setImageResource(R.drawable.fo_black_64);
                holder.albumArt.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
                else{
                // Any other entry with id -1 has its getAlbumArt string parsed as a URI and set
                // directly on the view, without Picasso, so this image is neither resized nor
                // given a placeholder.
                holder.albumArt.setImageURI(Uri.parse(albums.get(position).getAlbumArt()));
            }
        }
        else{
            Uri artUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albums.get(position).getId());
        Picasso.with(context).load(artUri).resize(ART_SIZE, ART_SIZE).placeholder(placeholderResId).into(holder.albumArt);
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an entry's id changes when an earlier entry is removed.
        return position;
    }

    @Override
    public int getItemCount() {
        return this.albums.size();
    }

    /**
     * Removes the entry from the list passed to the constructor, which is the same list object the
     * caller holds. It then notifies the removal and a change from that position onward, so rows
     * below rebind with their new positions.
     */
    public void removeAlbum(int position) {
        this.albums.remove(position);
        this.notifyItemRemoved(position);
        this.notifyItemRangeChanged(position, this.albums.size());
    }

    public interface AlbumClickListener {
        public void onItemClick(int position, View v);
    }

    public interface AlbumLongClickListener {
        public boolean onItemLongClick(int position, View v);
    }

    /**
     * Looks up the three row views once and registers itself as the click and long-click handler
     * for the whole row.
     */
    public class AlbumViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        ImageView albumArt;
        TextView albumName;
        TextView artistName;

        public AlbumViewHolder(View itemView) {
            super(itemView);
            albumArt = (ImageView) itemView.findViewById(R.id.item_image);
            albumName = (TextView) itemView.findViewById(R.id.album_name);
            artistName = (TextView) itemView.findViewById(R.id.artist_name);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Passes the holder's current position to the listener from setClickListener, which
            // must be set before any row is tapped.
            clickListener.onItemClick(getPosition(), v);
        }

        @Override
        public boolean onLongClick(View v) {
            // The listener's result is ignored. The method always returns true, so the long press
            // is consumed and no click follows it.
            longClickListener.onItemLongClick(getPosition(), v);
            return true;
        }
    }


}
