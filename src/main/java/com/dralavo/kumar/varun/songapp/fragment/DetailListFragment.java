/*
 * Shows a collapsing-header screen listing the songs of one album or one artist, chosen by the
 * string keys in the fragment arguments. onAttach stores the host activity, and onCreate then uses
 * it to hide the tabs and toolbar of the enclosing MainFragment (and, when nested, of an
 * ArtistDetailFragment) and to turn off their paging. onCreateView queries MediaStore on the
 * calling thread to fill the shared songs list, sorts it by track number and hands it to a
 * GenreAdapter. It also starts AlbumArtTask, which loads the cover off the main thread and then
 * derives the header background, the toolbar scrim colour and the status bar colour from a blurred
 * copy. onResume wires taps to the music service playlist and long presses to the inherited song
 * menu.
 */
package com.dralavo.kumar.varun.songapp.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.LinearLayoutManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralavo.kumar.varun.songapp.activity.MainActivity;
import com.dralavo.kumar.varun.songapp.activity.ServiceProvider;
import com.dralavo.kumar.varun.songapp.adapters.GenreAdapter;
import com.dralavo.kumar.varun.songapp.model.Song;
import com.dralavo.kumar.varun.songapp.prefs.AppPrefs;
import com.dralavo.kumar.varun.songapp.media.ImageRequestOptions;
import com.dralavo.kumar.varun.songapp.media.MediaHelper;
import com.dralavo.kumar.varun.songapp.views.DividerDecoration;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;
import com.wave.music.player.pro.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Inherits showSongMenu from SongMenuFragment, which the long-press handler calls with this
 * fragment's list, adapter and pager fragment.
 */
public class DetailListFragment extends SongMenuFragment {

    /**
     * Anchor view passed to showSongMenu on long press; assigned in onCreateView.
     */
    View detailList;
    private View rootView;
    private ServiceProvider playbackActivity;
    private FragmentActivity hostActivity;
    /**
     * Filled only by appending in loadAlbumSongs or loadArtistSongs, never cleared here; the same
     * list is given to the adapter and set as the music service playlist.
     */
    private ArrayList<Song> songs = new ArrayList<Song>();
    private GenreAdapter adapter;
    /**
     * Written by AlbumArtTask.applyArt on the main thread once the cover has loaded.
     */
    private Bitmap blurredBitmap;
    /**
     * The MainFragment whose toolbar and paging are switched off in onCreate; stays null when the
     * arguments contain "search", and is passed as is to showSongMenu.
     */
    private MainFragment pagerFragment;
    private CollapsingToolbarLayout collapsingToolbar;

    public DetailListFragment() {

    }

    /**
     * Depends on onAttach having already set hostActivity, and casts it to MainActivity, so the
     * host must be that class.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((MainActivity) hostActivity).useCustomStatusBar = true;

        // Arguments are required here; getArguments() is dereferenced without a null check.
        if (!getArguments().containsKey("search")) {
            // If the grandparent fragment has no parent, the grandparent is the MainFragment
            // itself; otherwise it is an ArtistDetailFragment whose own grandparent is the
            // MainFragment.
            if (getParentFragment().getParentFragment().getParentFragment() == null) {
                pagerFragment = (MainFragment) getParentFragment().getParentFragment();
                (pagerFragment).tabLayout.setVisibility(View.GONE);
                pagerFragment.viewPager.setPagingEnabled(false);
                pagerFragment.toolbar.setVisibility(View.GONE);
            } else {
                // Nested under an artist screen, both pagers are locked and both the artist tabs
                // and the main toolbar are hidden.
                ArtistDetailFragment artistDetailFragment = (ArtistDetailFragment) getParentFragment().getParentFragment();
                artistDetailFragment.tabLayout.setVisibility(View.GONE);
                pagerFragment = (MainFragment) artistDetailFragment.getParentFragment().getParentFragment();
                pagerFragment.toolbar.setVisibility(View.GONE);
                pagerFragment.viewPager.setPagingEnabled(false);
                artistDetailFragment.viewPager.setPagingEnabled(false);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_detail_list, container, false);

        detailList = rootView.findViewById(R.id.detail_list);
        AppBarLayout appBarLayout = (AppBarLayout) rootView.findViewById(R.id.appbar);
        // Uses the full display height in pixels, not the container height.
        DisplayMetrics displayMetrics = hostActivity.getResources().getDisplayMetrics();
        int height = displayMetrics.heightPixels;

        // Integer division happens before the float conversion, so a 1921 px screen gives an app
        // bar of 960 px.
        float height_small = height / 2;


        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams)
                appBarLayout.getLayoutParams();
        lp.height = (int) (height_small);

        ImageView albumArt = (ImageView) rootView.findViewById(R.id.round_img);
        LinearLayout topView = (LinearLayout) rootView.findViewById(R.id.top_view);
        TextView heading = (TextView) rootView.findViewById(R.id.title);
        TextView subtitle = (TextView) rootView.findViewById(R.id.sub_title);
        String contentName = "";
        String contentId = "";
        // Album path: the album id string must parse as an int or parseInt throws; the art task
        // starts before the songs are loaded because it only needs the id.
        if (getArguments().getString("album") != null) {
            contentName = getArguments().getString("album");
            contentId = getArguments().getString("albumId");

            int albumID = Integer.parseInt(contentId);
            AlbumArtTask albumArtTask = new AlbumArtTask(albumArt, topView);
            albumArtTask.execute(albumID);
            loadAlbumSongs(contentName);

        } else if (getArguments().getString("artist") != null) {
            contentName = getArguments().getString("artist");
            contentId = getArguments().getString("artistId");

            // AlbumArtTask puts an album id into the album-art URI, so the artist shows the art of
            // its first song's album.
            loadArtistSongs(contentName);
            AlbumArtTask albumArtTask = new AlbumArtTask(albumArt, topView);
            albumArtTask.execute((int) songs.get(0).getAlbumId());

        }
        collapsingToolbar = (CollapsingToolbarLayout) rootView.findViewById(R.id.collapsing_toolbar);


        // Branches on the id keys rather than the name keys used above, so the header text depends
        // on albumId or artistId being present.
        if (getArguments().getString("albumId") != null) {
            heading.setText(contentName);
            // Looks the artist up by album name; the subtitle stays unset when the lookup returns
            // null.
            String artistOfAlbum = MediaHelper.getArtistForAlbum(contentName, hostActivity);
            if (artistOfAlbum != null) {
                // Produces, for example, "by    QUEEN": the word "by", four spaces, then the
                // artist upper-cased.
                subtitle.setText("by" + "    " + artistOfAlbum.toUpperCase());
            }
            collapsingToolbar.setTitle(contentName);
        } else if (getArguments().getString("artistId") != null) {
            heading.setText(contentName);
            collapsingToolbar.setTitle(contentName);
        } else {
            collapsingToolbar.setTitle(contentId);
        }
        FastScrollRecyclerView songsList = (FastScrollRecyclerView) rootView.findViewById(R.id.scrollableview);
        songsList.setHasFixedSize(true);
        songsList.setBackgroundColor(hostActivity.getResources().getColor(R.color.appColor));
        songsList.setLayoutManager(new LinearLayoutManager(hostActivity));
        songsList.addItemDecoration(new DividerDecoration(hostActivity, R.drawable.divider, 40));
        // Ascending track order; Collections.sort is stable, so songs that all have track 0
        // (missing TRACK values) keep the title order from the query.
        Collections.sort(songs, new Comparator<Song>() {
            @Override
            public int compare(Song p1, Song p2) {
                return p1.getTrackNumber() - p2.getTrackNumber();
            }
        });
        // The adapter receives the same list object, so later changes to songs are visible to it.
        adapter = new GenreAdapter(songs);
        songsList.setAdapter(adapter);
        return rootView;

    }

    /**
     * Listeners are set on every resume, replacing the previous ones, because the adapter was
     * created in onCreateView.
     */
    @Override
    public void onResume() {
        super.onResume();
        adapter.setOnItemClickListener(new GenreAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View v) {

                // Hands the whole sorted list to the service, then broadcasts "show_panel" with
                // the tapped position as a string extra, e.g. "3" for the fourth row.
                playbackActivity = (ServiceProvider) hostActivity;
                if (playbackActivity != null) {
                    playbackActivity.getMusicService().setPlaylist(songs);
                    Intent i = new Intent("show_panel");
                    i.putExtra("pos", "" + position);
                    hostActivity.sendBroadcast(i);
                }
            }
        });
        adapter.setOnItemLongClickListener(new GenreAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(int position, View v) {
                // Returning true consumes the long press so no click follows it.
                showSongMenu(hostActivity, detailList, songs, position, playbackActivity, null, adapter, pagerFragment);
                return true;
            }
        });
    }

    /**
     * The host must be both a FragmentActivity and a ServiceProvider, or these casts throw
     * ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        hostActivity = (FragmentActivity) activity;
        playbackActivity = (ServiceProvider) hostActivity;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * The settings item is consumed here without any action; other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Matches rows by album title rather than album id, ordered by title, and appends one Song per
     * row to songs; the cursor is closed whether or not it had rows.
     */
    public void loadAlbumSongs(String album) {

        String[] projection = {
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.AudioColumns._ID,
                MediaStore.Audio.AudioColumns.ALBUM_ID,
                MediaStore.Audio.AudioColumns.TITLE,
                MediaStore.Audio.AudioColumns.ARTIST,
                MediaStore.Audio.AudioColumns.DURATION,
                MediaStore.Audio.AudioColumns.TRACK
        };

        String selection = MediaStore.Audio.AudioColumns.ALBUM + "=?";
        String[] selectionArgs = {album};

        ContentResolver resolver = hostActivity.getContentResolver();
        Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, MediaStore.Audio.AudioColumns.TITLE);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));
                String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST));
                String duration = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION));
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA));
                String track = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TRACK));
                // A null or empty TRACK gives 0; "7" gives 7, and a non-numeric value makes
                // parseInt throw.
                int trackNumber = 0;
                if (track != null && !track.isEmpty()) {
                    trackNumber = Integer.parseInt(track);
                }
                // Ids are read as strings and parsed to long, so a non-numeric value would throw
                // here.
                long id = Long.parseLong(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID)));
                long albumId = Long.parseLong(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID)));
                // Artist comes from the row while the album name comes from the argument.
                Song song = new Song(id, albumId, title, artist, album, null, duration, path, trackNumber, null);
                songs.add(song);
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
    }

    /**
     * Same flow as loadAlbumSongs but selects on ARTIST; the artist name on each Song is the
     * argument, and the album comes from each row.
     */
    public void loadArtistSongs(String argArtist) {

        String[] projection = new String[]{
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.AudioColumns.DATA,
                MediaStore.Audio.AudioColumns._ID,
                MediaStore.Audio.AudioColumns.ALBUM_ID,
                MediaStore.Audio.AudioColumns.TITLE,
                MediaStore.Audio.AudioColumns.DISPLAY_NAME,
                MediaStore.Audio.AudioColumns.DURATION,
                MediaStore.Audio.AudioColumns.TRACK
        };

        String selection = MediaStore.Audio.AudioColumns.ARTIST + "=?";
        String[] selectionArgs = {argArtist};

        ContentResolver resolver = hostActivity.getContentResolver();
        Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, MediaStore.Audio.AudioColumns.TITLE);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                String tempTitle = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));
                String tempDuration = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION));
                String tempPath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA));
                String tempAlbum = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM));
                String tempTrack = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TRACK));

                long id = Long.parseLong(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID)));
                long albumId = Long.parseLong(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID)));

                int trackNumber = 0;
                if (tempTrack != null && !tempTrack.isEmpty()) {
                    trackNumber = Integer.parseInt(tempTrack);
                }
                Song songData = new Song(id, albumId, tempTitle, argArtist, tempAlbum, null, tempDuration, tempPath, trackNumber, null);
                songs.add(songData);

            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
    }

    /**
     * Inner class, so it reads and writes the fragment's hostActivity, blurredBitmap and
     * collapsingToolbar. The image view is held weakly so a pending task does not keep it alive;
     * the header layout is held strongly.
     */
    class AlbumArtTask extends AsyncTask<Integer, Void, Bitmap> {
        private final WeakReference<ImageView> artView;
        private LinearLayout toolbarLayout;
        /**
         * Set on the background thread when the placeholder is used, and read and reset later in
         * the layout listener on the main thread.
         */
        private boolean usingDefaultArt = false;

        public AlbumArtTask(ImageView artView, LinearLayout topView) {
            this.artView = new WeakReference<ImageView>(artView);
            this.toolbarLayout = topView;
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {
            return fetchAlbumArt(params);
        }

        protected Bitmap fetchAlbumArt(Integer... AlbumIDs) {
            Bitmap bitmap = null;
            Uri sArtworkUri = Uri
                    .parse("content://media/external/audio/albumart");

            Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, AlbumIDs[0]);
            try {
                bitmap = MediaStore.Images.Media.getBitmap(
                        hostActivity.getContentResolver(), albumArtUri);
            } catch (Exception e) {
                e.printStackTrace();
                // No album art available: fall back to the default artwork for the current icon colour
                bitmap = BitmapFactory.decodeResource(getResources(),
                        new ImageRequestOptions().getPlaceholderResId(AppPrefs.getInstance().getIconColor()));
                usingDefaultArt = true;
            }
            return bitmap;

        }


        @Override
        protected void onPostExecute(Bitmap bitmap) {
            applyArt(bitmap);
        }

        /**
         * Runs on the main thread from onPostExecute; does nothing if the bitmap is null or the
         * image view has been collected.
         */
        protected void applyArt(final Bitmap bitmap) {
            if (bitmap != null) {
                final ImageView imageView = artView.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                    // Keeps the blurred copy in the fragment field; overlay, palette and status
                    // bar colour all derive from it.
                    blurredBitmap = MediaHelper.blurBitmap(bitmap, 0.2f, 20);
                    // Mutable ARGB copy of the blurred image that the canvas below draws into and
                    // that becomes the header background.
                    final Bitmap overLay = Bitmap.createBitmap(blurredBitmap.getWidth(), blurredBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    final Canvas canvas = new Canvas(overLay);
                    canvas.drawBitmap(blurredBitmap, 0, 0, null);
                    final Paint color = new Paint();
                    // Alpha 127 out of 255 is roughly half opacity for the layer drawn over the
                    // overlay.
                    color.setAlpha(127);
                    // Waits for layout so the header's measured width and height are known; the
                    // listener removes itself first so it runs only once.
                    toolbarLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    toolbarLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                    int width = toolbarLayout.getMeasuredWidth();
                                    int height = toolbarLayout.getMeasuredHeight();
                                    // Draws a header-sized RGB_565 bitmap over the overlay through
                                    // the half-alpha paint before the overlay is wrapped as a
                                    // drawable.
                                    Bitmap col = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                                    canvas.drawBitmap(col, 0, 0, color);
                                    BitmapDrawable background = new BitmapDrawable(hostActivity.getResources(), overLay);
                                    // Placeholder art gets a flat appColor background instead of
                                    // its blurred image, and the flag is cleared for the next use.
                                    if (usingDefaultArt) {
                                        toolbarLayout.setBackgroundColor(hostActivity.getResources().getColor(R.color.appColor));
                                        usingDefaultArt = false;
                                    } else {
                                        toolbarLayout.setBackground(background);
                                    }


                                }
                            });

                    // Computes the palette off the main thread; the scrim uses the muted swatch,
                    // falling back to colorPrimary when none is found.
                    Palette.generateAsync(blurredBitmap,
                            new Palette.PaletteAsyncListener() {
                                @Override
                                public void onGenerated(Palette palette) {
                                    collapsingToolbar.setContentScrimColor(palette
                                            .getMutedColor(hostActivity.getResources().getColor(R.color.colorPrimary)));
                                }
                            }
                    );
                    // The Handler is bound to the main thread because applyArt runs there; after
                    // 10 ms the status bar takes the overlay's average colour.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // setStatusBarColor exists only from API 21, so older devices keep
                            // their status bar unchanged.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                int color = MediaHelper.averageColor(overLay);
                                Window window = hostActivity.getWindow();
                                // Drawing system bar backgrounds must be on and translucent status
                                // off for setStatusBarColor to take effect.
                                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                                window.setStatusBarColor(color);
                                ((MainActivity) hostActivity).statusBarColor = color;
                            }
                        }
                    }, 10);


                }
            }
        }
    }

}
