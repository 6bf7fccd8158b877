/*
 * Builds the main screen: six icon tabs, a ViewPager backed by MainPagerAdapter with one page per
 * tab, and a themed toolbar whose title follows the selected tab. Selecting a tab moves the pager,
 * swaps that tab's icon to its selected drawable and sets the matching title. Unselecting a tab
 * restores its normal drawable. Pager swipes update the tabs through
 * TabLayoutOnPageChangeListener. Activity results are forwarded to every child fragment.
 */
package com.dralavo.kumar.varun.songapp.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.dralavo.kumar.varun.songapp.adapters.MainPagerAdapter;
import com.dralavo.kumar.varun.songapp.theme.MusicLibrary;
import com.dralavo.kumar.varun.songapp.viewPager.CustomViewPager;
import com.wave.music.player.pro.R;

public class MainFragment extends Fragment {
    public TabLayout tabLayout;
    public CustomViewPager viewPager;
    public MainPagerAdapter pagerAdapter;
    private View rootView;
    public Toolbar toolbar;
    public TextView titleView;
    /**
     * Set in onAttach, which runs before onCreateView, so applyTheme can rely on it.
     */
    private FragmentActivity activity;

    /**
     * Indexed by tab position, in the same order as the icon arrays and tabViews.
     */
    private int[] tabTitles = new int[]{R.string.title_songs, R.string.title_playlist,
            R.string.title_artists, R.string.title_albums, R.string.title_genres, R.string.title_folders};

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_main, container, false);

        // The first tab starts with its selected ("w") drawable, while the other five start with
        // their normal drawables.
        View customNav1 = inflater.inflate(R.layout.custom_icon, null);
        View img1 = customNav1.findViewById(R.id.icon);
        img1.setBackgroundResource(R.drawable.songsw);

        View customNav2 = inflater.inflate(R.layout.custom_icon, null);
        View img2 = customNav2.findViewById(R.id.icon);
        img2.setBackgroundResource(R.drawable.playlist1);

        View customNav3 = inflater.inflate(R.layout.custom_icon, null);
        View img3 = customNav3.findViewById(R.id.icon);
        img3.setBackgroundResource(R.drawable.artists1);

        View customNav4 = inflater.inflate(R.layout.custom_icon, null);
        View img4 = customNav4.findViewById(R.id.icon);
        img4.setBackgroundResource(R.drawable.albums1);

        View customNav5 = inflater.inflate(R.layout.custom_icon, null);
        View img5 = customNav5.findViewById(R.id.icon);
        img5.setBackgroundResource(R.drawable.genres1);

        View customNav6 = inflater.inflate(R.layout.custom_icon, null);
        View img6 = customNav6.findViewById(R.id.icon);
        img6.setBackgroundResource(R.drawable.folders1);

        // Kept so the listener can reach a tab's custom view by position.
        final View[] tabViews = new View[]{customNav1, customNav2, customNav3, customNav4,
                customNav5, customNav6};

        //Initializing the tablayout
        tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setCustomView(customNav1));
        tabLayout.addTab(tabLayout.newTab().setCustomView(customNav2));
        tabLayout.addTab(tabLayout.newTab().setCustomView(customNav3));
        tabLayout.addTab(tabLayout.newTab().setCustomView(customNav4));
        tabLayout.addTab(tabLayout.newTab().setCustomView(customNav5));
        tabLayout.addTab(tabLayout.newTab().setCustomView(customNav6));
        tabLayout.setTabTextColors(Color.parseColor("#BDBDBD"), getActivity().getResources().getColor(R.color.appSecondaryGreenColor));

        //Creating a pager adapter
        //Adding adapter to pager
        viewPager = (CustomViewPager) rootView.findViewById(R.id.pager);
        // The page count equals the tab count, six.
        pagerAdapter = new MainPagerAdapter(getChildFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // A limit of six keeps every page alive while swiping.
        viewPager.setOffscreenPageLimit(tabLayout.getTabCount());
        viewPager.setPageTransformer(false, new FadePageTransformer());

        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        // Must come after the toolbar lookup, because applyTheme colors it.
        applyTheme();

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        AppCompatActivity mActivity = (AppCompatActivity) getActivity();
        if (mActivity != null) {
            // Non-null here because setSupportActionBar was just called.
            ActionBar ab = mActivity.getSupportActionBar();
            ab.setDisplayShowTitleEnabled(false);
            ab.setDisplayHomeAsUpEnabled(false);
            ab.setDisplayShowHomeEnabled(false);
        }

        titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        titleView.setTextSize(18);
        titleView.setTextColor(Color.parseColor("#ffffff"));
        titleView.setGravity(Gravity.START);
        // The app name shows until a tab is selected, which replaces it with that tab's title.
        titleView.setText(R.string.wave_music);

        Typeface myTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/proximanova-bold.ttf");
        titleView.setTypeface(myTypeface, Typeface.BOLD);

        // The first child of TabLayout is the strip holding one view per tab, indexed by position.
        final ViewGroup tabContainer = (ViewGroup) tabLayout.getChildAt(0);

        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            ViewGroup vgTab = (ViewGroup) tabContainer.getChildAt(i);
            int tabChildCount = vgTab.getChildCount();
            for (int j = 0; j < tabChildCount; j++) {
                View tabViewChild = vgTab.getChildAt(j);
                // Only TextView children are restyled: bold for the first tab and light for the
                // rest.
                if (tabViewChild instanceof TextView && i == 0) {
                    ((TextView) tabViewChild).setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Bold.ttf"), Typeface.NORMAL);
                } else if(tabViewChild instanceof TextView){
                    ((TextView) tabViewChild).setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Light.ttf"), Typeface.NORMAL);
                }
            }
        }

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());

                // Only the entry whose index equals the tab position is touched. For example, for
                // j=2 this sets artistsw and title_artists.
                for (int j = 0; j < tabLayout.getTabCount(); j++) {
                    if (j == tab.getPosition()) {
                        View customNav = tabViews[j];
                        View img = customNav.findViewById(R.id.icon);
                        img.setBackgroundResource(getSelectedIcon(j));
                        tab.setCustomView(customNav);
                        titleView.setText(tabTitles[j]);

                        ViewGroup vgTab = (ViewGroup) tabContainer.getChildAt(j);
                        int tabChildCount = vgTab.getChildCount();
                        for (int i = 0; i < tabChildCount; i++) {
                            View tabViewChild = vgTab.getChildAt(i);
                            if (tabViewChild instanceof TextView) {
                                ((TextView) tabViewChild).setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Bold.ttf"), Typeface.NORMAL);
                            }

                        }
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                for (int j = 0; j < tabLayout.getTabCount(); j++) {
                    if (j == tab.getPosition()) {
                        View customNav = tabViews[j];
                        View img = customNav.findViewById(R.id.icon);
                        // The title is left as is; the next selected tab overwrites it.
                        img.setBackgroundResource(getNormalIcon(j));
                        tab.setCustomView(customNav);

                        ViewGroup vgTab = (ViewGroup) tabContainer.getChildAt(j);
                        int tabChildCount = vgTab.getChildCount();
                        for (int i = 0; i < tabChildCount; i++) {
                            View tabViewChild = vgTab.getChildAt(i);
                            if (tabViewChild instanceof TextView) {
                                ((TextView) tabViewChild).setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Light.ttf"), Typeface.NORMAL);
                            }

                        }
                    }
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        return rootView;
    }

    private void applyTheme() {
        // The theme's index and offset values are used directly as the toolbar and status bar
        // colors.
        toolbar.setBackgroundColor(MusicLibrary.getInstance(activity).getCurrentIndex());
        // setStatusBarColor is only available from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = activity.getWindow();
            // let the window draw the system bar backgrounds
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(MusicLibrary.getInstance(activity).getCurrentOffset());
        }

    }

    /**
     * val must be 0 to 5, otherwise array indexing throws.
     */
    private int getNormalIcon(int val) {
        int[] arr = new int[]{R.drawable.songs1, R.drawable.playlist1,
                R.drawable.artists1, R.drawable.albums1, R.drawable.genres1, R.drawable.folders1};

        return arr[val];
    }

    private int getSelectedIcon(int val) {
        int[] arr = new int[]{R.drawable.songsw, R.drawable.playlistw,
                R.drawable.artistsw, R.drawable.albumsw, R.drawable.genresw, R.drawable.foldersw};

        return arr[val];
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the same request and result to each child fragment so the pager pages can react.
        for (Fragment fragment : getChildFragmentManager().getFragments())
            fragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Assumes the host is a FragmentActivity; any other host throws a ClassCastException.
        this.activity = (FragmentActivity) activity;

    }

    public class FadePageTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View page, float position) {

            // Alpha is ||position| - 1|: 0 gives 1, ±0.5 gives 0.5, and ±1 gives 0. Beyond ±1 it
            // rises again, so 2 gives 1.
            page.setAlpha(Math.abs(Math.abs(position) - 1.0f));
        }
    }

}
