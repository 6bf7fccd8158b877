/*
 * Lists the storage folders that hold songs as a browsable tree, and plays a tapped song along
 * with the other songs in the same folder. Each level is its own instance. With no arguments it
 * shows the storage roots that contain songs. With a "path" argument it shows that folder's
 * song-holding subfolders first, then the songs directly inside it. Tapping a folder adds a new
 * instance on top through a back-stack transaction, so Back returns to the level below. Every
 * count and listing comes from a static copy of the library sorted by path, which each instance
 * refreshes in onCreateView before loading its entries.
 */
package com.dralavo.kumar.varun.songapp.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dralavo.kumar.varun.songapp.MyApplication;
import com.dralavo.kumar.varun.songapp.activity.ServiceProvider;
import com.dralavo.kumar.varun.songapp.adapters.SortableSongAdapter;
import com.dralavo.kumar.varun.songapp.model.Song;
import com.dralavo.kumar.varun.songapp.prefs.AppPrefs;
import com.dralavo.kumar.varun.songapp.theme.MusicLibrary;
import com.dralavo.kumar.varun.songapp.views.DividerDecoration;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;
import com.wave.music.player.pro.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FolderFragment extends SongMenuFragment {
    /**
     * Shared by all instances and handed to the song menu on a long press.
     */
    static Fragment parentFragment = null;
    /**
     * Library songs sorted case-insensitively by path, with null paths last; songsInFolder and
     * countSongsIn rely on this order to stop scanning early.
     */
    private static List<Song> allSongs;
    View layout;
    /**
     * Stays null until the saved default folder has been opened, then becomes an empty string so
     * that later instances stop descending; shared by all instances.
     */
    public static String restoredPath;
    int selectedIndex = 0;
    /**
     * Entries shown by the adapter: folder entries first (id and duration field both hold the
     * negated song count), then songs; the click handlers index into this list directly.
     */
    ArrayList<Song> folderSongs;
    private View rootView;
    private FastScrollRecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * Replaced by the "path" argument on nested levels; the root level never reads it.
     */
    private File currentDir = new File("/storage/");
    private SortableSongAdapter adapter;
    public SongListFragment.OnSongsChangedListener listener;
    private FragmentActivity activity;
    private ServiceProvider mainActivity;
    /**
     * Deepest folder shared by every storage root, shown as the header of the root level; only
     * loadRootFolders sets it.
     */
    private String rootPath;
    public FolderFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_folder1,
                container, false);
        layout = rootView
                .findViewById(R.id.fragment_layout);


        // allSongs and parentFragment are static: the pager's own FolderFragment (no arguments)
        // takes its parent; every FolderFragment, nested ones too, takes and sorts the library's
        // current songs, so a folder opened again lists what the library holds now.
        if (parentFragment == null || getArguments() == null) {
            parentFragment = getParentFragment();
        }
        if (MusicLibrary.getInstance(getActivity()).songs != null) {
            allSongs = new ArrayList<>(MusicLibrary.getInstance(getActivity()).songs);
        } else {
            allSongs = new ArrayList<>(MusicLibrary.getInstance(getActivity()).loadSongs());
        }
        // Compares paths case-insensitively, so "/Music/b.mp3" sorts before "/music/C.mp3", and
        // null paths sort after all others.
        Collections.sort(allSongs, new Comparator<Song>() {
            @Override
            public int compare(Song s1, Song s2) {
                if (s2.getPath() == null) {
                    return s1.getPath() == null ? 0 : -1;
                }
                if (s1.getPath() == null) {
                    return 1;
                } else {
                    return s1.getPath().toLowerCase().compareTo(s2.getPath().toLowerCase());
                }
            }

        });
        recyclerView = (FastScrollRecyclerView) rootView.findViewById(R.id.activity_stickylistheaders_listview);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        if (getArguments() != null) {
            if (getArguments().containsKey("path")) {
                currentDir = new File(getArguments().getString("path"));
                loadSubfolders();
            }
        } else {
            loadRootFolders();
        }

        // Consumes every touch on this view, because nested levels are added over the existing
        // view rather than replacing it; without this, taps would reach the list underneath.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        recyclerView.setBackgroundColor(getResources().getColor(R.color.appColor));
        recyclerView.addItemDecoration(new DividerDecoration(getActivity(), R.drawable.divider));

        // The load above must run first, because the adapter is built on the folderSongs list it
        // fills.
        adapter = new SortableSongAdapter(activity, folderSongs, -1);

        String savedPath = AppPrefs.getInstance().getFolderPath();
        final TextView textView = (TextView) rootView
                .findViewById(R.id.folder_text);
        textView.setBackgroundColor(AppPrefs.getInstance().getColor());
        if (getArguments() != null && getArguments().containsKey("path")) {
            textView.setText(getArguments().getString("path"));
        } else {
            textView.setText(rootPath);
        }
        final ImageView setDefault = (ImageView) rootView.findViewById(R.id.set_def);
        setDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(activity, setDefault);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.menu_def_folder, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // A nested level saves its own folder. The root level saves an empty path,
                        // which matches no entry in the restore loop, so nothing is reopened.
                        if (getArguments() != null && getArguments().containsKey("path")) {
                            AppPrefs.getInstance().setFolderPath(getArguments().getString("path"));
                        } else {
                            AppPrefs.getInstance().setFolderPath("");
                        }
                        Toast.makeText(activity, "Set as default folder", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                });
                popup.show();
            }
        });

        recyclerView.setAdapter(adapter);
        // Opens the saved default folder, one level at a time, until it is reached
        if (savedPath != null && restoredPath == null) {
            // restoredPath is static, and null means the saved folder has not been reached yet.
            // Each level adds the child folder that the saved path lies in, and that child
            // repeats this in its own onCreateView.
            Iterator<Song> it = folderSongs.iterator();

            while (it.hasNext()) {
                Song s = it.next();
                // For a saved path of "/storage/emulated/0/Music/Rock", the root entry
                // "/storage/emulated/0" matches here and is opened; that level then matches
                // "Music", and "Music" finds "Rock" through the equals branch. If the saved folder
                // holds no songs, no entry is listed for it and the descent stops one level short.
                if (savedPath.startsWith(s.getPath() + "/")) {
                    Bundle args = new Bundle();
                    args.putString("path", s.getPath());
                    FragmentTransaction tran = getActivity().getSupportFragmentManager().beginTransaction();
                    Fragment fragment = new FolderFragment();
                    fragment.setArguments(args);
                    tran.add(R.id.fragment_layout, fragment);
                    tran.addToBackStack(FolderFragment.class.getClass().getName());
                    // Commits even if the activity's state is already saved; such a transaction
                    // can be lost on restore instead of throwing.
                    tran.commitAllowingStateLoss();
                    break;

                } else if (savedPath.equals(s.getPath())) {
                    // The target is marked as reached before it is pushed, so its own onCreateView
                    // does not scan again.
                    restoredPath = "";
                    Bundle args = new Bundle();
                    args.putString("path", s.getPath());
                    FragmentTransaction tran = getActivity().getSupportFragmentManager().beginTransaction();
                    Fragment fragment = new FolderFragment();
                    fragment.setArguments(args);
                    tran.add(R.id.fragment_layout, fragment);
                    tran.addToBackStack(FolderFragment.class.getClass().getName());
                    tran.commitAllowingStateLoss();
                    break;
                }
            }
        }
        adapter.setOnItemClickListener(new SortableSongAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                // Folder entries carry a negative id
                if (folderSongs.get(position).getId() < 0) {
                    Bundle args = new Bundle();
                    args.putString("path", folderSongs.get(position).getPath());
                    FragmentTransaction tran = getActivity().getSupportFragmentManager().beginTransaction();
                    Fragment fragment = new FolderFragment();
                    fragment.setArguments(args);
                    tran.add(R.id.fragment_layout, fragment);
                    tran.addToBackStack(FolderFragment.class.getClass().getName());
                    tran.commitAllowingStateLoss();
                } else {
                    // Builds the playlist from songs only. Folder entries are sorted ahead of
                    // songs, so subtracting their count maps the tapped position into the
                    // playlist: with 3 folders, position 5 becomes index 2.
                    List<Song> list = new ArrayList<>(folderSongs);
                    int count = 0;
                    for (Song s : folderSongs) {
                        if (s.getId() < 0) {
                            list.remove(s);
                            ++count;
                        }
                    }
                    mainActivity.getMusicService().setPlaylist(list);
                    mainActivity.getMusicService().setIndex(position - count);
                    Intent startIntent = new Intent("show_panel");
                    // The index is sent as a String extra, so receivers must read it with
                    // getStringExtra.
                    startIntent.putExtra("pos", "" + (position - count));
                    getActivity().sendBroadcast(startIntent);
                }
            }
        });

        adapter.setOnItemLongClickListener(new SortableSongAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final int position, View v) {
                // The menu receives the full list, folder entries included, and the tapped
                // position without adjustment.
                showSongMenu(getActivity(), layout, folderSongs, position, mainActivity, adapter, null, parentFragment);
                return true;
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The application may return no tracker, in which case no screen view is sent.
        Tracker tracker = ((MyApplication) getActivity().getApplication()).getTracker();
        if (tracker != null) {
            // Screen name/title
            tracker.setScreenName(this.getClass().getSimpleName());

            // Send a screen view.
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    private void loadRootFolders() {
        String[] file_sdcard_list = getStorageDirs();
        folderSongs = new ArrayList<>();
        int count = 0;
        for (String s : file_sdcard_list) {
            // Roots with no songs below them are left out. Each entry is named by its last
            // segment, so "/storage/emulated/0" shows as "0".
            if ((count = countSongsIn(s)) > 0) {
                // A folder entry holds the negated song count as its id
                folderSongs.add(new Song(count * -1, 0, s.substring(s.lastIndexOf("/") + 1), null, null, null, null, s, count * -1, null));
            }
        }
        Collections.sort(folderSongs, new Comparator<Song>() {
            @Override
            public int compare(Song s1, Song s2) {
                if (s2.getName() == null) {
                    return s1.getName() == null ? 0 : -1;
                }
                if (s1.getName() == null) {
                    return 1;
                } else {
                    return s1.getName().toLowerCase().compareTo(s2.getName().toLowerCase());
                }
            }

        });
        // The root path is the common directory prefix of all storage roots
        if (file_sdcard_list.length != 1) {
            // Arrays.asList is backed by the array, so this sort also reorders file_sdcard_list;
            // folderSongs is already built, so its order is unaffected.
            List<String> split = Arrays.asList(file_sdcard_list);
            Collections.sort(split);
            int ind = 0;
            // Walks the lexicographically first and last roots and remembers the last shared
            // slash. For "/storage/emulated/0" and "/storage/sdcard1", the slash at index 8 is
            // recorded, 'e' differs from 's' at index 9, and rootPath becomes "/storage".
            for (int i = 0; i < split.get(0).length(); ++i) {
                if (split.get(0).charAt(i) != split.get(split.size() - 1).charAt(i)) {
                    rootPath = split.get(0).substring(0, ind);
                    break;
                } else if (split.get(0).charAt(i) == '/') {
                    ind = i;
                }
            }
        } else {
            // With one root, the header shows its parent: "/storage/emulated/0" gives
            // "/storage/emulated".
            rootPath = file_sdcard_list[0].substring(0, file_sdcard_list[0].lastIndexOf('/'));
        }
    }

    private void loadSubfolders() {
        folderSongs = new ArrayList<>();
        /**
         * To make sure the sdcard directory is created
         **/
        try {
            // Creates the folder if it is missing. A SecurityException is only logged, and the
            // exists check below then decides whether anything is listed.
            currentDir.mkdirs();
        } catch (SecurityException e) {
            Log.e("F_PATH", "unable to write on the sd card ");
        }

        // To make sure that the path we are trying actually exists

        if (currentDir.exists()) {

            /**
             * To make a FileFilter that filters out the directories(folders)
             */
            FileFilter directoryFilter = new FileFilter() {
                public boolean accept(File file) {
                    return file.isDirectory();
                }
            };

            /**
             * To load in the array all the fileFolders from the specified Current
             * Directory
             */
            File[] files = currentDir.listFiles(directoryFilter);
            // A folder that cannot be read lists no subfolders.
            if (files == null) files = new File[0];
            int count = 0;
            /**
             * To loop all the files and add it to arrays item list
             */
            for (File file : files) {
                // Subfolders without any song anywhere below them are not shown.
                if ((count = countSongsIn(file.getPath())) > 0) {
                    folderSongs.add(new Song(count * -1, 0, file.getName(), null, null, null, null, file.toString(), count * -1, null));
                }
            }
            String myPath = currentDir.getPath();
            List<Song> sublist = new ArrayList<>(songsInFolder(myPath));
            // Marks where folder entries end. Both sorts below work on subList views, which
            // reorder folderSongs in place, so each part is sorted by name and folders stay ahead
            // of songs.
            int startIndex = folderSongs.size();
            folderSongs.addAll(sublist);
            Collections.sort(folderSongs.subList(startIndex, folderSongs.size()), new Comparator<Song>() {
                @Override
                public int compare(Song s1, Song s2) {
                    if (s2.getName() == null) {
                        return s1.getName() == null ? 0 : -1;
                    }
                    if (s1.getName() == null) {
                        return 1;
                    } else {
                        return s1.getName().toLowerCase().compareTo(s2.getName().toLowerCase());
                    }
                }

            });
            Collections.sort(folderSongs.subList(0, startIndex), new Comparator<Song>() {
                @Override
                public int compare(Song s1, Song s2) {
                    if (s2.getName() == null) {
                        return s1.getName() == null ? 0 : -1;
                    }
                    if (s1.getName() == null) {
                        return 1;
                    } else {
                        return s1.getName().toLowerCase().compareTo(s2.getName().toLowerCase());
                    }
                }

            });
        } else {
            Log.e("F_PATH", "path does not exist");
        }
    }

    // Songs directly inside the folder; relies on allSongs being sorted by path, which keeps the
    // folder's songs and its subfolders' songs together
    private List<Song> songsInFolder(String path) {

        List<Song> subList = new ArrayList<>();
        for (Song s : allSongs) {
            // For path "/a", "/a/x.mp3" is kept, "/a/b/y.mp3" is skipped because the rest of its
            // path still contains a slash, and the first later song outside "/a/" ends the scan
            // once something has been found.
            if (s.getPath().startsWith(path + "/")
                    && !s.getPath().substring(path.length() + 1).contains("/")) {
                subList.add(s);
            } else if (subList.size() > 0 && !s.getPath().startsWith(path + "/")) {
                break;
            }
        }
        return subList;
    }

    // Songs anywhere below the folder; relies on allSongs being sorted by path
    private int countSongsIn(String path) {
        int undeterCount = 0;
        for (Song s : allSongs) {
            // The trailing slash keeps sibling folders apart: for "/a", both "/a/x.mp3" and
            // "/a/b/y.mp3" count, but "/ab/z.mp3" does not.
            if (s.getPath().startsWith(path + "/")) {
                ++undeterCount;
            } else if (undeterCount > 0) {
                break;
            }
        }
        return undeterCount;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (FragmentActivity) activity;
        // The host activity must implement both OnSongsChangedListener and ServiceProvider, or
        // these casts throw ClassCastException.
        listener = (SongListFragment.OnSongsChangedListener) activity;
        mainActivity = (ServiceProvider) this.activity;
    }

    // Collects the storage directories, adding the roots of songs found outside them.

    public String[] getStorageDirs() {
        final Set<String> availableDirectoryPaths = new HashSet<String>();

        // Add secondary storage directory, if set
        final String rawExternalStorage = System.getenv("SECONDARY_STORAGE");

        if (rawExternalStorage != null) {
            availableDirectoryPaths.add(rawExternalStorage);
        }

        // The HashSet drops this path if the environment variable already named it.
        availableDirectoryPaths
                .add(Environment.getExternalStorageDirectory().getAbsolutePath());

        return resolveStorageRoots(availableDirectoryPaths);
    }

    private String[] resolveStorageRoots(final Set<String> availableDirectoryPaths) {
        List<Song> listSongs = MusicLibrary.getInstance(activity).songs;
        // If the library has no songs in memory, it is loaded here so that song roots can still be
        // found.
        List<Song> seedSongs = listSongs;
        if (null == seedSongs || seedSongs.size() == 0) {
            seedSongs = MusicLibrary.getInstance(activity).loadSongs();
        }
        String[] file_sdcard_list = availableDirectoryPaths.toArray(new String[]{});
        for (Song song : seedSongs) {
            boolean found = false;

            for (String dir : file_sdcard_list) {
                // The slash keeps "/storage/emulated/0" from matching songs under
                // "/storage/emulated/01".
                if (song.getPath().startsWith(dir + "/")) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                // A song outside every known directory adds the part of its path before the third
                // slash: "/storage/ABCD-1234/Music/a.mp3" adds "/storage/ABCD-1234".
                availableDirectoryPaths.add(song.getPath().substring(0, indexOfNth(song.getPath(), "/", 2)));
                // The array is rebuilt after each addition, so later songs under the new root are
                // found and do not add it again.
                file_sdcard_list = availableDirectoryPaths.toArray(new String[]{});
            }
        }
        return file_sdcard_list;
    }

    /**
     * Despite the parameter name, returns the index of occurrence number fromIndex + 1, counting
     * from the start. For "/storage/X/a.mp3" with 2, the first slash is at 0, the loop moves to 8
     * and then to 10, and 10 is returned. Returns -1 when there are fewer occurrences.
     */
    public static int indexOfNth(final String str, final String search, final int fromIndex) {
        int index = str.indexOf(search, 0);
        int fromInd = 1;
        while (fromInd++ <= fromIndex && index != -1) {
            index = str.indexOf(search, index + 1);
        }
        return index;
    }
}
