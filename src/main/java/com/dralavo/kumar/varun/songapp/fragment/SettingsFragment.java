/*
 * Builds the settings screen: it inflates a layout, wires a shuffle checkbox that writes the sort
 * mode, and opens two dialogs built in code, one for album sort order and one for color theme, all
 * reading and writing the AppPrefs singleton. The activity captured in onAttach serves as the
 * context for both dialogs and handles the back arrow, so these only work while the fragment is
 * attached. A theme choice stores a toolbar color, a status bar color and an icon color name, then
 * applyTheme hands the two colors to MusicLibrary and relaunches the host activity from its own
 * intent. A sort choice is only stored, and the user sees a toast rather than an immediate reload.
 */
package com.dralavo.kumar.varun.songapp.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dralavo.kumar.varun.songapp.prefs.AppPrefs;
import com.dralavo.kumar.varun.songapp.theme.MusicLibrary;
import com.wave.music.player.pro.R;

public class SettingsFragment extends Fragment {
    /**
     * Host activity, set in onAttach before onCreateView runs; it is the context for the dialog
     * views built in code and the target of back navigation and the theme restart.
     */
    protected FragmentActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        CheckBox shuffle_preference = (CheckBox) view.findViewById(R.id.shuffle_preference);

        TextView song_artist_show = (TextView) view.findViewById(R.id.title);

        // The title text comes from the layout and is upper-cased at runtime, so the layout string
        // can be written in any case.
        String show_song = song_artist_show.getText().toString();
        song_artist_show.setText(show_song.toUpperCase());

        LinearLayout themes = (LinearLayout) view.findViewById(R.id.themes);
        LinearLayout sort_albums = (LinearLayout) view.findViewById(R.id.sort_albums);
        LinearLayout virtualtoolbar = (LinearLayout) view.findViewById(R.id.virtual_toolbar);
        LinearLayout backArrow = (LinearLayout) view.findViewById(R.id.back_arrow);

        // The toolbar takes the stored theme color, so after applyTheme relaunches the activity
        // the new color shows here; with nothing stored it falls back to the AppPrefs default.
        virtualtoolbar.setBackgroundColor(AppPrefs.getInstance().getColor());

        // Only the exact value "shuffle" checks the box; the default "none" and the "title"
        // written on uncheck both leave it unchecked.
        if (AppPrefs.getInstance().getLastSort().equals("shuffle")) {
            shuffle_preference.setChecked(true);
        } else {
            shuffle_preference.setChecked(false);
        }

        shuffle_preference.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A CheckBox toggles before its click listener runs, so isChecked already gives
                // the new state: unchecked stores "title", checked stores "shuffle".
                if (!((CheckBox) v).isChecked()) {
                    AppPrefs.getInstance().setLastSort("title");
                } else {
                    AppPrefs.getInstance().setLastSort("shuffle");
                }
            }
        });

        themes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showThemeDialog();
            }
        });

        sort_albums.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSortDialog();
            }
        });

        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delegates to the activity's normal back handling instead of popping a fragment
                // itself.
                activity.onBackPressed();
            }
        });

        return view;
    }

    private void showSortDialog() {
        // Created before its content so the click listeners below can capture it as a final local
        // and dismiss it; the device default theme wrapper styles the dialog itself.
        final android.app.AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault)).create();

        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout linearLayout1 = new LinearLayout(activity);
        linearLayout1.setOrientation(LinearLayout.HORIZONTAL);

        final TextView album = new TextView(activity);
        album.setText("Sort by Albums");
        album.setTextColor(Color.WHITE);
        // Top padding of 50 on the first row versus 40 on the second, and bottom padding of 20
        // versus 40, leaves extra space at the dialog's top and bottom edges.
        album.setPadding(30, 50, 30, 20);
        linearLayout1.addView(album);

        linearLayout.addView(linearLayout1);

        LinearLayout linearLayout2 = new LinearLayout(activity);
        linearLayout2.setOrientation(LinearLayout.HORIZONTAL);

        final TextView artist = new TextView(activity);
        artist.setText("Sort by Artists");
        artist.setTextColor(Color.WHITE);
        artist.setPadding(30, 40, 30, 40);
        linearLayout2.addView(artist);

        linearLayout.addView(linearLayout2);

        album.setTextSize(15);
        artist.setTextSize(15);

        // These listeners sit on the text views, so only the text area of each row responds to a
        // tap.
        album.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only stores the order; nothing here reloads the album list, which is why the
                // toast with the restart string resource is shown before the dialog closes.
                AppPrefs.getInstance().setAlbumSortOrder("album");
                Toast.makeText(activity, activity.getResources().getString(R.string.restart), Toast.LENGTH_LONG).show();
                dialog.dismiss();
            }
        });

        artist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppPrefs.getInstance().setAlbumSortOrder("artist");
                Toast.makeText(activity, activity.getResources().getString(R.string.restart), Toast.LENGTH_LONG).show();
                dialog.dismiss();
            }
        });

        dialog.setCancelable(true);
        dialog.setTitle("Choose Sort Method");
        dialog.setView(linearLayout);
        dialog.show();
    }

    private void showThemeDialog() {
        final android.app.AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault)).create();

        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout linearLayout1 = new LinearLayout(activity);
        linearLayout1.setOrientation(LinearLayout.HORIZONTAL);

        final TextView red = new TextView(activity);
        red.setText("Default Red Theme");
        red.setTextColor(Color.WHITE);
        red.setPadding(30, 50, 30, 20);
        linearLayout1.addView(red);

        linearLayout.addView(linearLayout1);

        LinearLayout linearLayout2 = new LinearLayout(activity);
        linearLayout2.setOrientation(LinearLayout.HORIZONTAL);

        final TextView black = new TextView(activity);
        black.setText("Dark Night Theme");
        black.setTextColor(Color.WHITE);
        black.setPadding(30, 40, 30, 20);
        linearLayout2.addView(black);

        linearLayout.addView(linearLayout2);

        LinearLayout linearLayout3 = new LinearLayout(activity);
        linearLayout3.setOrientation(LinearLayout.HORIZONTAL);

        final TextView green = new TextView(activity);
        green.setText("Green Forest Theme");
        green.setTextColor(Color.WHITE);
        green.setPadding(30, 40, 30, 20);
        linearLayout3.addView(green);

        linearLayout.addView(linearLayout3);

        LinearLayout linearLayout4 = new LinearLayout(activity);
        linearLayout4.setOrientation(LinearLayout.HORIZONTAL);

        final TextView blue = new TextView(activity);
        blue.setText("Cool Blue Theme");
        blue.setTextColor(Color.WHITE);
        blue.setPadding(30, 40, 30, 40);
        linearLayout4.addView(blue);

        linearLayout.addView(linearLayout4);

        red.setTextSize(15);
        black.setTextSize(15);
        green.setTextSize(15);
        blue.setTextSize(15);

        // Unlike the sort dialog, these listeners sit on the row layouts; the text views have no
        // listener of their own, so a tap anywhere in the row reaches the row.
        linearLayout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each theme writes three values: the toolbar color, a separate status bar color
                // and the icon color name later returned by getIconColor.
                AppPrefs.getInstance().setColor(Color.parseColor("#E53930"));
                AppPrefs.getInstance().setStatusBarColor(Color.parseColor("#E32526"));
                AppPrefs.getInstance().setIconColor("red");
                // Dismissed before applyTheme finishes the activity; the colors are then read back
                // from AppPrefs, and because apply() has already updated the in-memory values they
                // match what was just set.
                dialog.dismiss();
                applyTheme(AppPrefs.getInstance().getColor(), AppPrefs.getInstance().getStatusBarColor());
            }
        });

        linearLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppPrefs.getInstance().setColor(Color.parseColor("#212121"));
                AppPrefs.getInstance().setStatusBarColor(Color.parseColor("#111111"));
                AppPrefs.getInstance().setIconColor("black");
                dialog.dismiss();
                applyTheme(AppPrefs.getInstance().getColor(), AppPrefs.getInstance().getStatusBarColor());
            }
        });

        linearLayout3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppPrefs.getInstance().setColor(Color.parseColor("#46C65B"));
                AppPrefs.getInstance().setStatusBarColor(Color.parseColor("#32b848"));
                AppPrefs.getInstance().setIconColor("green");
                dialog.dismiss();
                applyTheme(AppPrefs.getInstance().getColor(), AppPrefs.getInstance().getStatusBarColor());
            }
        });

        linearLayout4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppPrefs.getInstance().setColor(Color.parseColor("#43BCDD"));
                AppPrefs.getInstance().setStatusBarColor(Color.parseColor("#2da3c3"));
                AppPrefs.getInstance().setIconColor("blue");
                dialog.dismiss();
                applyTheme(AppPrefs.getInstance().getColor(), AppPrefs.getInstance().getStatusBarColor());
            }
        });

        dialog.setCancelable(true);
        dialog.setTitle("Choose Color");
        dialog.setView(linearLayout);
        dialog.show();
    }

    // Stores the chosen colors and restarts the activity without animation so they take effect.
    private void applyTheme(int index, int offset) {
        // Passes the toolbar color to setCurrentIndex and the status bar color to
        // setCurrentOffset, matching this method's index and offset parameters.
        MusicLibrary.getInstance(activity).setCurrentIndex(index);
        MusicLibrary.getInstance(activity).setCurrentOffset(offset);
        // Reuses the intent that launched the host activity, so the relaunch opens the same
        // activity with the same extras.
        Intent startActivity = activity.getIntent();
        // Suppresses the transition so the restart appears as an in-place recolor.
        startActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.finish();
        // Launched through the fragment after finish(), using the intent captured above.
        startActivity(startActivity);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be a FragmentActivity; any other host throws a
        // ClassCastException here.
        this.activity = (FragmentActivity) activity;
    }
}
