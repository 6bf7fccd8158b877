/*
 * RecyclerView adapter that shows Song entries as artist rows, each with a song count and artwork,
 * and gives the fast scroller a section letter for each row. The constructor resolves a
 * placeholder from the icon colour preference and stores that colour as the previous colour.
 * bindSectionViewHolder looks up artwork in ArtworkDatabase, using the entry's id as the artist
 * key, and loads it with Picasso. Taps and long taps are forwarded with the row position to
 * listeners set through the setters, and removeSection edits the shared list and notifies the
 * view.
 */
package com.dralavo.kumar.varun.songapp.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.dralavo.kumar.varun.songapp.database.ArtworkDatabase;
import com.dralavo.kumar.varun.songapp.model.Song;
import com.dralavo.kumar.varun.songapp.media.ArtworkTransform;
import com.dralavo.kumar.varun.songapp.media.ImageRequestOptions;
import com.dralavo.kumar.varun.songapp.prefs.AppPrefs;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;
import com.wave.music.player.pro.R;

import java.util.List;

public class SongSectionAdapter extends RecyclerView.Adapter<SongSectionAdapter.SectionViewHolder>  implements FastScrollRecyclerView.SectionedAdapter{

    /**
     * Rounded copy of the placeholder bitmap with a 25 pixel corner radius, built in
     * loadPlaceholder.
     */
    private RoundedBitmapDrawable roundedIcon;
    private List<Song> songs;
    private final Context context;
    private int placeholderResId;
    private SectionClickListener clickListener;
    private SectionLongClickListener longClickListener;

    public SongSectionAdapter(Context context, List<Song> songs){
        this.context = context;
        this.songs = songs;

        ImageRequestOptions requestOptions = new ImageRequestOptions();
        placeholderResId = requestOptions.getPlaceholderResId(AppPrefs.getInstance().getIconColor());

        // Besides building the rounded icon, loadPlaceholder writes the current icon colour into
        // AppPrefs as the previous colour, so constructing this adapter changes that preference.
        loadPlaceholder();
    }

    private void loadPlaceholder() {
        // Load Placeholder icon
        String iconColor = AppPrefs.getInstance().getIconColor();
        AppPrefs.getInstance().setPreviousIconColor(iconColor);
        ImageRequestOptions requestOptions = new ImageRequestOptions();
        placeholderResId = requestOptions.getPlaceholderResId(iconColor);

        // The bitmap is decoded from the same placeholder resource chosen a line earlier, so the
        // rounded icon matches the current colour.
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), placeholderResId);
        roundedIcon = RoundedBitmapDrawableFactory.create(context.getResources(), icon);
        roundedIcon.setCornerRadius(25f);
    }

    @Override
    public void onBindViewHolder(SectionViewHolder holder, int position) {
        bindSectionViewHolder(holder, position);
    }

    @Override
    public SectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSectionViewHolder(parent, viewType);
    }

    @NonNull
    @Override
    public String getSectionName(int position) {

        // The fast scroller label is the first character of the artist name; for example, an
        // artist named "Abc" gives "A". An empty artist name makes charAt(0) throw.
        return "" + songs.get(position).getArtist().charAt(0);
    }

    public void setClickListener(SectionClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setLongClickListener(SectionLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    public class SectionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public ImageView image;
        public TextView albumName;
        public TextView artistName;

        public SectionViewHolder(View itemView) {
            super(itemView);
            // Despite the field names, bindSectionViewHolder puts the artist name in albumName and
            // the song count in artistName.
            image = (ImageView) itemView.findViewById(R.id.list_item_sticky_header_media_image);
            albumName = (TextView) itemView.findViewById(R.id.list_item_sticky_header_media_album_name);
            artistName = (TextView) itemView.findViewById(R.id.list_item_sticky_header_media_artist_name);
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
            // The listener's result is ignored and true is always returned, so the long press is
            // consumed.
            longClickListener.onItemLongClick(getPosition(), v);
            return true;
        }
    }

    public SectionViewHolder createSectionViewHolder(ViewGroup parent, int viewType) {

        // create a new view
        View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_sticky_header_media, parent, false);
        return new SectionViewHolder(item);
    }

    public void bindSectionViewHolder(SectionViewHolder viewHolder, int position) {
        viewHolder.albumName.setText(songs.get(position).getArtist());
        // Only counts above 1 use the plural, as in "3 Songs". A count of 1, 0 or less uses the
        // singular, so 0 shows "0 Song".
        if(songs.get(position).getSongCount()>1)
            viewHolder.artistName.setText(songs.get(position).getSongCount()+" Songs");
        else
            viewHolder.artistName.setText(songs.get(position).getSongCount()+" Song");
        // The Song's id serves as the artist key, and only the first element of the returned array
        // is loaded.
        String[] artworkUrl = ArtworkDatabase.getInstance(context).findArtworkByArtist(songs.get(position).getId());
        ImageRequestOptions requestOptions = new ImageRequestOptions();
        int icon = requestOptions.getArtistPlaceholderResId(AppPrefs.getInstance().getIconColor());
        // Picasso applies ArtworkTransform, resizes the image to 100x100 and shows the artist
        // placeholder for the current icon colour while the image loads.
        Picasso.with(context).load(artworkUrl[0]).transform(new ArtworkTransform()).resize(100,100).placeholder(icon).into(viewHolder.image);
    }


    @Override
    public int getItemCount() {
        return this.songs.size();
    }

    public void removeSection(int position) {
        // Removes the entry from the list passed to the constructor, then notifies the removal and
        // a change from that position onward so rows below rebind with their new positions.
        this.songs.remove(position);
        this.notifyItemRemoved(position);
        this.notifyItemRangeChanged(position, this.songs.size());
    }

    public interface SectionClickListener {
        public void onItemClick(int position, View v);
    }

    /**
     * The view holder ignores this return value and always consumes the long press.
     */
    public interface SectionLongClickListener {
        public boolean onItemLongClick(int position, View v);
    }
}
