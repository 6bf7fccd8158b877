/*
 * Shows a static what's-new layout whose toolbar takes the stored theme color from AppPrefs and
 * whose back arrow returns through the host activity captured in onAttach.
 */
package com.dralavo.kumar.varun.songapp.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dralavo.kumar.varun.songapp.prefs.AppPrefs;
import com.wave.music.player.pro.R;

public class WhatsNewFragment extends Fragment {
    private FragmentActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_whats_new, container, false);
        LinearLayout backArrow = (LinearLayout) view.findViewById(R.id.back_arrow);
        LinearLayout virtualToolbar = (LinearLayout) view.findViewById(R.id.virtual_toolbar);
        // The color is read when the view is inflated, so a theme change only appears once the
        // view is recreated.
        virtualToolbar.setBackgroundColor(AppPrefs.getInstance().getColor());
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for the back-arrow listener; the cast throws a ClassCastException for a host that
        // is not a FragmentActivity.
        this.activity = (FragmentActivity) activity;
    }
}
