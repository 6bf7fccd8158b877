/*
 * Builds an artist screen whose app bar takes half the screen height and whose tab bar holds three
 * fixed tabs, all songs, bio and albums, linked to a pager. On creation it hides the tab bar of
 * the MainFragment two levels up and stops that fragment's paging. The selected tab's label uses a
 * bold font and the others use a light one. Activity results are passed on to every child
 * fragment.
 */
package com.dralavo.kumar.varun.songapp.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dralavo.kumar.varun.songapp.adapters.TabAdapter;
import com.dralavo.kumar.varun.songapp.prefs.AppPrefs;
import com.dralavo.kumar.varun.songapp.viewPager.CustomViewPager;
import com.wave.music.player.pro.R;

import java.util.List;

/**
 * Artist detail fragment with song, bio and album tabs
 */
public class ArtistDetailListFragment extends Fragment {


    CustomViewPager viewPager;
    public TabLayout tabLayout;
    private CollapsingToolbarLayout collapsingToolbar;



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This fragment must sit two levels under a MainFragment. Another type there makes the
        // cast throw, and a missing level throws NullPointerException.
        MainFragment parent = (MainFragment) getParentFragment().getParentFragment();
        parent.tabLayout.setVisibility(View.GONE);
        parent.viewPager.setPagingEnabled(false);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle b) {

        View root = inflater.inflate(R.layout.artist_detail_list, viewGroup, false);

        String id, artistName;

        id = getArguments().getString("id");
        artistName = getArguments().getString("name");

        AppBarLayout appBarLayout = (AppBarLayout) root.findViewById(R.id.appbar);
        DisplayMetrics displayM = getActivity().getResources().getDisplayMetrics();
        // The integer division happens before the float conversion: a display 1920 px tall gives
        // 960, and one 1921 px tall also gives 960.
        float height = (displayM.heightPixels / 2);

        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        // Set before the view is attached, so the first layout already uses this height.
        params.height = (int) height;


        collapsingToolbar = (CollapsingToolbarLayout) root.findViewById(R.id.collapsing_toolbar);


        tabLayout = (TabLayout) root.findViewById(R.id.tabs);

        // The tabs are added by hand, so their labels are these fixed strings rather than titles
        // taken from a pager adapter.
        tabLayout.addTab(tabLayout.newTab().setText("ALL SONGS"));

        tabLayout.addTab(tabLayout.newTab().setText("BIO"));

        tabLayout.addTab(tabLayout.newTab().setText("ALBUMS"));

        tabLayout.setTabTextColors(Color.parseColor("#BDBDBD"), this.getActivity().getResources().getColor(R.color.appSecondaryGreenColor));

        tabLayout.setBackgroundColor(AppPrefs.getInstance().getColor());

        // The TabLayout's first child is taken as the strip with one view per tab; at this point
        // it holds the three tabs just added.
        final ViewGroup linearLayout = (ViewGroup) tabLayout.getChildAt(0);
        for (int r = 0; r < tabLayout.getTabCount(); r++) {
            ViewGroup tab = (ViewGroup) linearLayout.getChildAt(r);
            int childCount = tab.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = tab.getChildAt(i);
                // Tab 0 is selected on creation, so it starts bold and the others start light.
                if (child instanceof TextView && r == 0) {
                    ((TextView) child).setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Bold.ttf"), Typeface.NORMAL);
                } else if (child instanceof TextView) {
                    ((TextView) child).setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Light.ttf"), Typeface.NORMAL);
                }
            }
        }


        viewPager = (CustomViewPager) root.findViewById(R.id.pager);
        TabAdapter adapter = new TabAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);

        // Pager swipes update the selected tab, and the listener below handles the other direction
        // by moving the pager when a tab is tapped.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Moves the pager to the tapped tab, then draws that tab's label in the bold font.
                viewPager.setCurrentItem(tab.getPosition());
                int tabCount = tabLayout.getTabCount();
                for (int r = 0; r < tabCount; r++) {
                    if (r == tab.getPosition()) {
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
                for (int i = 0; i < tabCount; i++) {
                    if (i == tab.getPosition()) {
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


        return root;
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every child fragment receives each result, whatever its request code.
        List<Fragment> fragmentList = getChildFragmentManager().getFragments();
        for (Fragment fragment : fragmentList) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
