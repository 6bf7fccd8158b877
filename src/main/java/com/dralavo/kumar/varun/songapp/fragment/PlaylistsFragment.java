/*
 * Shows the playlist tab: five built-in rows followed by the device's MediaStore playlists, and
 * opens a PlaylistFragment in a child container for the row that is tapped. onCreate fills both
 * playlistNames and the id-to-name map playlistIds from a MediaStore query. The two must stay in
 * step, because the click, rename and delete paths find a playlist's id by looking its displayed
 * name up in that map. The first row opens a dialog whose year, genre, album, artist and tag
 * choices become the child's arguments. Long-pressing a device playlist offers rename or delete;
 * both write to MediaStore and then patch the in-memory list, the map and the adapter.
 */
package com.dralavo.kumar.varun.songapp.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dralavo.kumar.varun.songapp.MyApplication;
import com.dralavo.kumar.varun.songapp.adapters.PlaylistAdapter;
import com.dralavo.kumar.varun.songapp.model.Song;
import com.dralavo.kumar.varun.songapp.media.MediaHelper;
import com.dralavo.kumar.varun.songapp.theme.MusicLibrary;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.wave.music.player.pro.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlaylistsFragment extends Fragment {
    /**
     * Row labels shown by the adapter. Indexes 0 to 4 are the built-in entries and every later
     * index is a MediaStore playlist name, so an index here equals the tapped list position.
     */
    public ArrayList<String> playlistNames;
    public PlaylistAdapter adapter;
    /**
     * Maps a MediaStore playlist _ID to its name, filled in onCreate and updated by rename and
     * delete. Names are looked up by value, so two playlists with the same name both resolve to
     * whichever comes first in the map's iteration order.
     */
    public Map<Long,String> playlistIds=new HashMap<>();
    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreate, so onCreate can already
     * read strings through it.
     */
    private FragmentActivity activity;
    /**
     * Start-year and end-year inputs of the smart-playlist dialog; each build of the dialog
     * replaces them, and the OK handler reads them.
     */
    private EditText sYear;
    private EditText eYear;
    /**
     * Current artist, album and genre choices of the smart-playlist dialog, written by the spinner
     * listeners. They hold the "any" label when that row is chosen and start out null.
     */
    String artist;
    String album;
    String genre;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built-in entries come first, the device's playlists are appended after them
        String[] fillerArray = {activity.getString(R.string.smart_playlist), activity.getString(R.string.recently_added),
                activity.getString(R.string.recently_played), activity.getString(R.string.most_played), activity.getString(R.string.favorites)};
        playlistNames= new ArrayList<>(Arrays.asList(fillerArray));
        getChildFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                // The first push reports before any child is active, while the list is still null.
                if (getChildFragmentManager().getFragments() == null) return;
                // The child at index 0 is cast to PlaylistFragment. A null entry there turns
                // paging back on for the parent's ViewPager, and the parent must be a MainFragment
                // for that cast to succeed.
                PlaylistFragment playlistFragment=(PlaylistFragment)getChildFragmentManager().getFragments().get(0);
                if (playlistFragment == null) {
                    ((MainFragment)getParentFragment()).viewPager.setPagingEnabled(true);
                }
            }
        });
        // Queries every column of the external playlists table. Each row appends its NAME after
        // the built-ins and records its _ID against that name in playlistIds.
        Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        Cursor cursor = getActivity().getContentResolver().query(uri, new String[] { "*" }, null, null,
                null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String playlistName=cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME));
                playlistNames.add(playlistName);
                playlistIds.put(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID)),playlistName);
            } while (cursor.moveToNext());
        }
        // The cursor is closed whether or not it had rows; a null cursor leaves only the five
        // built-in rows.
        if (cursor != null) cursor.close();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_playlists_tab, container, false);
        ListView listView=(ListView)view.findViewById(R.id.activity_stickylistheaders_listview);
        listView.setFitsSystemWindows(true);
        listView.setBackgroundColor(getResources().getColor(R.color.appColor));
        // The adapter is given the same playlistNames list, so later set and remove calls on that
        // list show up after notifyDataSetChanged.
        adapter=new PlaylistAdapter(getActivity(), playlistNames);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Position 0 opens the smart-playlist dialog, and positions 1 to 4 each pass their
                // own single key to the child fragment.
                if(position==0) {
                    showSmartPlaylistDialog();
                }else if(position==1) {
                    Bundle bundle = new Bundle();
                    bundle.putString("recent", "recent");
                    showPlaylistFragment(bundle);
                }else if (position==2) {
                    Bundle bundle = new Bundle();
                    bundle.putString("recently_played", "recently_played ");
                    showPlaylistFragment(bundle);
                }else if(position==3){
                    Bundle bundle = new Bundle();
                    bundle.putString("most_played", "most_played");
                    showPlaylistFragment(bundle);
                }else if(position==4){
                    Bundle bundle = new Bundle();
                    bundle.putString("favorites", "favorites");
                    showPlaylistFragment(bundle);
                }else {
                    Bundle bundle = new Bundle();
                    // Device playlists pass their MediaStore id as text. For example, a playlist
                    // with _ID 42 is sent as "42", and a name missing from playlistIds is sent as
                    // "0".
                    bundle.putString("id", "" + getPlaylistId(playlistNames.get(position)));
                    showPlaylistFragment(bundle);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the device's own playlists can be renamed or deleted
                if(position>4){
                    showPlaylistOptions(position);
                    return true;
                }else return false;
            }
        });
        return  view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports a screen view named after this class, but only when the application supplies a
        // tracker.
        Tracker mTracker=((MyApplication)getActivity().getApplication()).getTracker();
        if(mTracker!=null){
            mTracker.setScreenName(this.getClass().getSimpleName());
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity=(FragmentActivity)activity;
    }

    /**
     * Replaces whatever is shown in R.id.playlist_layout with a new PlaylistFragment carrying the
     * given arguments. The transaction goes on the child back stack, so Back returns to the list
     * and triggers the listener registered in onCreate.
     */
    private void showPlaylistFragment(Bundle arg){
        FragmentTransaction transaction=getChildFragmentManager().beginTransaction();
        PlaylistFragment playlistFragment=new PlaylistFragment();
        playlistFragment.setArguments(arg);
        transaction.replace(R.id.playlist_layout, playlistFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Builds the smart-playlist form in code: a year range, genre, album and artist spinners each
     * headed by "any", and a free-text tag. The choices are passed to showPlaylistFragment only if
     * both years parse and lie within range.
     */
    private void showSmartPlaylistDialog(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault));
        final ScrollView scrollView=new ScrollView(getActivity());
        LinearLayout layout=new LinearLayout(activity);
        scrollView.addView(layout);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView textView=new TextView(activity);
        textView.setText(R.string.year);
        textView.setTextColor(Color.WHITE);
        textView.setPadding(60, 40, 30, 20);
        layout.addView(textView);

        // Shared by the year row, the three spinners and the tag field; the margins are in pixels.
        TableLayout.LayoutParams params = new TableLayout.LayoutParams();
        params.setMargins(60, 0, 60, 10);
        LinearLayout linearlayout=new LinearLayout(activity);
        sYear=new EditText(activity);
        sYear.setText("1900");
        sYear.setTextColor(Color.WHITE);
        sYear.getBackground().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                GridLayout.LayoutParams.WRAP_CONTENT,
                GridLayout.LayoutParams.WRAP_CONTENT);
        params1.setMargins(80, 0, 0, 0);
        eYear=new EditText(activity);
        eYear.setText("2016");
        eYear.setTextColor(Color.WHITE);
        eYear.setLayoutParams(params1);
        linearlayout.setOrientation(LinearLayout.HORIZONTAL);
        linearlayout.addView(sYear);
        linearlayout.addView(eYear);
        linearlayout.setLayoutParams(params);
        layout.addView(linearlayout);

        TextView textView1=new TextView(activity);
        textView1.setText(R.string.genre);
        textView1.setTextColor(Color.WHITE);
        textView1.setPadding(60, 20, 30, 20);
        layout.addView(textView1);
        // Genre names come from each Song in the library's genres list. Inserting "any" at index 0
        // makes it the choice shown first.
        List<Song> genrelist = new ArrayList<>(MusicLibrary.getInstance(activity).genres);
        List<String> genreNames=new ArrayList<>();
        for(Song song:genrelist)
            genreNames.add(song.getGenre());
        final List<String> list =new ArrayList<>(genreNames);
        list.add(0, activity.getString(R.string.any));
        Spinner spinner=new Spinner(activity);
        ArrayAdapter arrayAdapter=new ArrayAdapter(activity,android.R.layout.simple_spinner_dropdown_item,list);
        spinner.setAdapter(arrayAdapter);
        spinner.setLayoutParams(params);
        layout.addView(spinner);

        TextView textView2=new TextView(activity);
        textView2.setText(R.string.album);
        textView2.setTextColor(Color.WHITE);
        textView2.setPadding(60, 20, 30,0);
        layout.addView(textView2);
        // Album names are taken from each Song returned by groupByAlbum().
        List<Song> alblist = new ArrayList<>(MusicLibrary.getInstance(activity).groupByAlbum());
        List<String> albNames=new ArrayList<>();
        for(Song song:alblist)
            albNames.add(song.getAlbum());
        final List<String> list1 =new ArrayList<>(albNames);
        list1.add(0, activity.getString(R.string.any));
        Spinner spinner1=new Spinner(activity);
        ArrayAdapter arrayAdapter1=new ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item,list1);
        spinner1.setAdapter(arrayAdapter1);
        spinner1.setLayoutParams(params);
        layout.addView(spinner1);

        TextView textView3=new TextView(activity);
        textView3.setText(R.string.artist);
        textView3.setTextColor(Color.WHITE);
        textView3.setPadding(60, 20, 30, 20);
        layout.addView(textView3);
        // Artist names are taken from each Song in the library's artists list.
        List<Song> artlist = new ArrayList<>(MusicLibrary.getInstance(activity).artists);
        List<String> artNames=new ArrayList<>();
        for(Song song:artlist)
            artNames.add(song.getArtist());
        final List<String> list2 =new ArrayList<>(artNames);
        list2.add(0, activity.getString(R.string.any));
        Spinner spinner2=new Spinner(activity);
        ArrayAdapter arrayAdapter2=new ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item,list2);
        spinner2.setAdapter(arrayAdapter2);
        spinner2.setLayoutParams(params);
        layout.addView(spinner2);

        TextView textView4=new TextView(activity);
        textView4.setText(R.string.tags);
        textView4.setTextColor(Color.WHITE);
        textView4.setPadding(60, 20, 30, 0);
        layout.addView(textView4);
        final EditText editText=new EditText(activity);
        editText.setText("");
        editText.setHint(R.string.enter_tag);
        editText.setHintTextColor(getResources().getColor(R.color.subTextColor));
        editText.setTextColor(Color.WHITE);
        editText.setLayoutParams(params);

        spinner.getBackground().setColorFilter(getResources().getColor(R.color.appSecondaryGreenColor), PorterDuff.Mode.SRC_ATOP);
        spinner1.getBackground().setColorFilter(getResources().getColor(R.color.appSecondaryGreenColor), PorterDuff.Mode.SRC_ATOP);
        spinner2.getBackground().setColorFilter(getResources().getColor(R.color.appSecondaryGreenColor), PorterDuff.Mode.SRC_ATOP);

        layout.addView(editText);
        alertDialog.setTitle(R.string.enter_pref);
        alertDialog.setView(scrollView);
        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // The bundle is filled before validation but is only used when both years pass the
                // checks below.
                Bundle bundle = new Bundle();
                bundle.putString("smart", "smart");
                bundle.putString("artist", artist);
                bundle.putString("tag", "" + editText.getText());
                bundle.putString("album", album);
                bundle.putString("genre", genre);
                bundle.putString("yearStart", sYear.getText().toString());
                bundle.putString("yearEnd", eYear.getText().toString());
                // Both years must parse as integers between 1900 and 2016 inclusive. For example,
                // "1899" or an empty field shows the invalid-year toast and closes the dialog
                // without opening a playlist. The catch handles text that fails to parse.
                try {
                    int sY=Integer.parseInt(sYear.getText().toString());
                    int eY=Integer.parseInt(eYear.getText().toString());
                    if(sY>2016 || eY>2016 || sY<1900 || eY<1900) {
                        Toast.makeText(activity, R.string.invalid_year, Toast.LENGTH_SHORT).show(); return;
                    }
                }catch (Exception e){Toast.makeText(activity, R.string.invalid_year, Toast.LENGTH_SHORT).show(); return;}
                showPlaylistFragment(bundle);
            }
        });
        alertDialog.show();
        // The spinner listeners copy the selected label into genre, album and artist, which the OK
        // handler reads when it is pressed.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                genre=adapterView.getItemAtPosition(i).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                album=adapterView.getItemAtPosition(i).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                artist=adapterView.getItemAtPosition(i).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Scans playlistIds for the first entry whose value equals the name and returns its _ID. A
     * name with no match returns 0.
     */
    public long getPlaylistId(String playlistName){
        for(Map.Entry<Long,String> e: playlistIds.entrySet()){
            if(e.getValue().equals(playlistName))
                return e.getKey();
        }
        return 0;
    }

    private void showPlaylistOptions(final int index){
        // The built dialog is kept as a final local so that the two option listeners can dismiss
        // it after acting.
        final android.app.AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault)).create();
        ScrollView scrollView=new ScrollView(getActivity());
        LinearLayout linearLayout=new LinearLayout(getActivity());
        scrollView.addView(linearLayout);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        TextView textView=new TextView(getActivity());
        textView.setText(R.string.rename);
        textView.setTextColor(Color.WHITE);
        textView.setPadding(60, 60, 60, 30);
        linearLayout.addView(textView);
        TextView delete=new TextView(getActivity());
        delete.setText(R.string.delete_playlist);
        delete.setTextColor(Color.WHITE);
        delete.setPadding(60, 30, 60, 80);
        linearLayout.addView(delete);
        alertDialog.setCancelable(true);
        alertDialog.setTitle(playlistNames.get(index));
        alertDialog.setView(scrollView);
        // Tapping "rename" opens a second dialog for the new name, while tapping "delete" removes
        // the playlist at once with no confirmation step.
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                renamePlaylist(index);
                alertDialog.dismiss();
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deletePlaylist(index);
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    private void renamePlaylist(final int index){
        final ContentValues values = new ContentValues(1);
        final ContentResolver resolver = getActivity().getContentResolver();
        // The id and old name are captured when the dialog opens, so the rename applies to the row
        // that was long-pressed even if the user takes time to type.
        final String id = getPlaylistId(playlistNames.get(index)) + "";
        final String oldPlaylistName=playlistNames.get(index);
        AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
                android.R.style.Theme_DeviceDefault));
        final EditText editText = new EditText(getActivity());
        editText.setTextColor(Color.WHITE);
        MediaHelper.setCursorColor(editText,Color.WHITE);
        dialog.setMessage(R.string.enter_new_name);
        dialog.setTitle(R.string.enter_new_name);
        dialog.setView(editText);
        dialog.setPositiveButton(R.string.rename, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                String mTitle = editText.getText().toString();
                values.put(MediaStore.Audio.Playlists.NAME, mTitle);
                // Writes only the NAME column of the row whose _id matches. An empty entry is
                // stored as an empty name, because nothing checks the text.
                resolver.update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values,
                        "_id=" + id, null);
                Toast.makeText(getActivity().getApplicationContext(), R.string.playlist_msg, Toast.LENGTH_SHORT).show();
                // The shown label, the adapter and the id map are all updated to the new title, so
                // later lookups by name still find this playlist's id.
                playlistNames.set(index,mTitle);
                adapter.notifyDataSetChanged();
                updatePlaylistName(oldPlaylistName,mTitle);
            }
        });
        dialog.show();
    }

    /**
     * Without this update, getPlaylistId would return 0 for the new name, and a later rename or
     * delete of this row would target id 0.
     */
    private void updatePlaylistName(String oldPlaylistName, String newPlaylistName){
        // Renames the first entry holding the old name, the one getPlaylistId gave the rename.
        for(Map.Entry<Long,String> e: playlistIds.entrySet()){
            if(e.getValue().equals(oldPlaylistName)) {
                e.setValue(newPlaylistName);
                break;
            }
        }
    }

    private void deletePlaylist(int index) {
        // The id must be looked up before the name is removed from playlistNames, because the
        // lookup goes through the name at this index.
        String playlistId = getPlaylistId(playlistNames.get(index)) + "";
        ContentResolver resolver = getActivity().getContentResolver();
        String whereclause = MediaStore.Audio.Playlists._ID + "=?";
        String[] whereargs = new String[] {playlistId};
        // The id is bound as a selection argument to _ID=?, so exactly the MediaStore row with
        // that _ID is deleted.
        resolver.delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, whereclause, whereargs);
        Toast.makeText(getActivity().getApplicationContext(), R.string.playlist_del_msg, Toast.LENGTH_SHORT).show();
        // Removing the index shifts every later row down by one, matching the list view after the
        // refresh. The map is keyed by Long, so the id text is parsed back before removal.
        playlistNames.remove(index);
        playlistIds.remove(Long.parseLong(playlistId));
        adapter.notifyDataSetChanged();
    }
}
