/*
 * Inflates one fixed layout for the host to show, reading nothing from the saved state.
 */
package com.dralavo.kumar.varun.songapp.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wave.music.player.pro.R;

/**
 * About screen with no state or listeners.
 */
public class AboutFragment extends Fragment {


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false for attachToRoot lets the fragment manager add the returned view to the
        // container itself, since attaching it here as well would fail.
        View view = inflater.inflate(R.layout.fragment_about,container,false);
        return view;
    }
}
