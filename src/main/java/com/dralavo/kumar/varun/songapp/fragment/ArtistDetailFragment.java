/*
 * Shows one artist with a collapsing header image, a toolbar titled with the artist's name, and
 * songs, profile and albums tabs. It reads the name and id from its arguments, gets the header
 * image location from ArtworkDatabase, loads it with Picasso, and tints the collapsed toolbar with
 * a muted color that Palette picks from that image. When it sits two levels under a top-level
 * MainFragment and was not opened with a "search" argument, it hides that host's tabs and toolbar
 * and stops its paging. Activity results are passed on to the tab fragments.
 */
package com.dralavo.kumar.varun.songapp.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralavo.kumar.varun.songapp.activity.MainActivity;
import com.dralavo.kumar.varun.songapp.adapters.TabAdapter;
import com.dralavo.kumar.varun.songapp.database.ArtworkDatabase;
import com.dralavo.kumar.varun.songapp.prefs.AppPrefs;
import com.dralavo.kumar.varun.songapp.media.ImageRequestOptions;
import com.dralavo.kumar.varun.songapp.viewPager.CustomViewPager;
import com.squareup.picasso.Picasso;
import com.wave.music.player.pro.R;

/**
 * Artist detail fragment with a collapsing header and song, bio and album tabs
 */
public class ArtistDetailFragment extends Fragment {


    CustomViewPager viewPager;
    TabLayout tabLayout;
    View rootView;
    public CollapsingToolbarLayout collapsingToolbar;
    private MainFragment host;
    /**
     * Set in onAttach, which runs before onCreate, so onCreate and onCreateView can use it.
     */
    private FragmentActivity activity;
    private ImageView headerImage;
    /**
     * Stays 0 when the arguments carry no "id", and the artwork lookup then searches for artist_id
     * "0".
     */
    long artistId = 0;
    private String artistName;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set. Any "search" key skips the host changes, and in every case the
        // activity must be a MainActivity, whose isMainScreen flag is cleared at the end of this
        // method.
        if(!getArguments().containsKey("search")) {
            // The grandparent is taken as the MainFragment host only when it has no parent of its
            // own; the cast throws if it is another type.
            if (getParentFragment().getParentFragment().getParentFragment() == null) {
                host = (MainFragment) getParentFragment().getParentFragment();
                host.tabLayout.setVisibility(View.GONE);
                host.viewPager.setPagingEnabled(false);
                host.toolbar.setVisibility(View.GONE);
            }
        }
        ((MainActivity) activity).isMainScreen = false;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle b) {

        super.onCreateView(inflater, viewGroup, b);

        rootView = inflater.inflate(R.layout.fragment_artist_detail, viewGroup, false);

        headerImage = (ImageView) rootView.findViewById(R.id.header);

        artistName = getArguments().getString("name");

        if(getArguments().getString("id") != null) {
            // A non-numeric "id" makes parseLong throw NumberFormatException.
            artistId = Long.parseLong(getArguments().getString("id"));
        }

        // artwork[0] is null when no row exists for this artist.
        String[] artwork = ArtworkDatabase.getInstance(activity).findArtworkByArtist(artistId);

        ImageRequestOptions requestOptions = new ImageRequestOptions();

        Picasso.with(activity).load(artwork[0]).placeholder(requestOptions.getPlaceholderResId(AppPrefs.getInstance().getIconColor())).into(headerImage);

        // setupTabs runs before setupToolbar, and setupToolbar reads whatever drawable the Picasso
        // call above has left in the header.
        setupTabs();
        setupToolbar();


        return rootView;
    }

    private void setupToolbar(){

        collapsingToolbar = (CollapsingToolbarLayout) rootView.findViewById(R.id.collapse_toolbar);
        collapsingToolbar.setTitleEnabled(false);
        AppCompatActivity act = (AppCompatActivity) getActivity();
        Toolbar a_toolbar = (Toolbar) rootView.findViewById(R.id.anim_toolbar);
        // Makes this layout's toolbar the activity's action bar, so the title and up arrow set
        // below apply to it.
        act.setSupportActionBar(a_toolbar);
        if (act.getSupportActionBar() != null){
            act.getSupportActionBar().setTitle(artistName);
            act.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Palette needs a bitmap, so the header's current drawable must be a BitmapDrawable or
        // this cast throws. generate works in the background and calls onGenerated later.
        Palette.from(((BitmapDrawable) headerImage.getDrawable()).getBitmap()).generate(new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(Palette palette) {
                int defaultColor = AppPrefs.getInstance().getStatusBarColor();
                // Falls back to the status bar color from AppPrefs when the image has no muted
                // swatch.
                int color = palette.getMutedColor(defaultColor);

                collapsingToolbar.setContentScrimColor(color);
            }
        });
    }

    private void setupTabs(){

        viewPager = (CustomViewPager) rootView.findViewById(R.id.viewpager);
        // The pager gets its adapter first because setupWithViewPager builds the tabs from the
        // adapter's page titles.
        setupViewPager(viewPager);

        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Unselected tabs get grey text and the selected tab gets the secondary green.
        tabLayout.setTabTextColors(Color.parseColor("#BDBDBD"), this.getActivity().getResources().getColor(R.color.appSecondaryGreenColor));

        tabLayout.setBackgroundColor(AppPrefs.getInstance().getColor());


        // The TabLayout's first child is taken as the strip that holds one view per tab, in tab
        // order. Each tab view's TextView children receive the font.
        final ViewGroup linearLayout = (ViewGroup) tabLayout.getChildAt(0);
        for (int r = 0; r < tabLayout.getTabCount(); r++) {
            ViewGroup tab = (ViewGroup) linearLayout.getChildAt(r);
            int childCount = tab.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = tab.getChildAt(i);
                // Tab 0 starts selected, so it gets the bold font and the others get the light
                // one.
                if (child instanceof TextView && r == 0) {
                    ((TextView) child).setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Bold.ttf"), Typeface.NORMAL);
                } else if (child instanceof TextView) {
                    ((TextView) child).setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Light.ttf"), Typeface.NORMAL);
                }
            }
        }

        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // A limit equal to the tab count keeps every page in memory, so switching tabs does not
        // recreate them.
        viewPager.setOffscreenPageLimit(tabLayout.getTabCount());

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Moves the pager to the tapped tab, then gives that tab's text the bold font.
                viewPager.setCurrentItem(tab.getPosition());
                int tabCount = tabLayout.getTabCount();
                for ( int r = 0; r < tabCount; r++) {
                    if (r == tab.getPosition()){
                        ViewGroup tabView = ((ViewGroup) linearLayout.getChildAt(r));
                        int childCount = tabView.getChildCount();
                        for (int i = 0; i < childCount; i++) {
                            View child = tabView.getChildAt(i);
                            if (child instanceof TextView) {
                                ((TextView) child).setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Bold.ttf"), Typeface.NORMAL);
                            }
                        }
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Puts the light font back on the tab being left.
                int tabCount = tabLayout.getTabCount();
                for ( int i = 0; i < tabCount; i++) {
                    if (i == tab.getPosition()){
                        ViewGroup tabView = ((ViewGroup) linearLayout.getChildAt(i));
                        int childCount = tabView.getChildCount();
                        for (int r = 0; r < childCount; r++) {
                            View child = tabView.getChildAt(r);
                            if (child instanceof TextView) {
                                ((TextView) child).setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Light.ttf"), Typeface.NORMAL);
                            }
                        }
                    }

                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    private void setupViewPager(ViewPager viewPager) {

        // All three fragments share this one Bundle, so each later put shows in all of them. Each
        // ends up with source "artist_tab", the artist name and the id.
        Bundle bundle = new Bundle();
        bundle.putString("source", "artist_tab");

        SongListFragment one = new SongListFragment();
        bundle.putString("artist", artistName);
        one.setArguments(bundle);

        BioFragment bio = new BioFragment();
        bundle.putLong("id", artistId);
        bio.setArguments(bundle);

        AlbumListFragment two = new AlbumListFragment();
        bundle.putString("artist", artistName);
        two.setArguments(bundle);

        TabAdapter adapter = new TabAdapter(getChildFragmentManager());

        // Page order is songs, profile, albums, with titles taken from string resources.
        adapter.addFragment(one, activity.getString(R.string.title_songs));
        adapter.addFragment(bio, activity.getString(R.string.title_profile));
        adapter.addFragment(two, activity.getString(R.string.title_albums));
        viewPager.setAdapter(adapter);
    }

    /**
     * Hands an activity result, such as the image chosen in the Songs tab's tag editor, on to
     * the tabs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every child fragment receives each result, whatever its request code.
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        // Cast to FragmentActivity, so a host activity of another type throws here.
        activity = (FragmentActivity)a;
    }
}
