/*
 * Shows the JPEG and PNG images under 300 KB in one directory, plus any folders that hold such
 * images, as a three-column grid. onCreateView reads an optional "path" argument and calls
 * loadFiles. loadFiles fills mediaItems, which backs the adapter, and then the click handlers are
 * wired up. Clicking a folder pushes a new instance of this fragment for that folder onto the back
 * stack. Clicking an image requests a pop for each back stack entry, returns the image path with
 * result code 1 and finishes the activity. hasImages recurses, so a folder is listed when an image
 * lies anywhere beneath it.
 */
package com.dralavo.kumar.varun.songapp.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dralavo.kumar.varun.songapp.adapters.AlbumAdapter;
import com.dralavo.kumar.varun.songapp.model.Song;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;
import com.wave.music.player.pro.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ImageChooserFragment extends Fragment {

    private View rootView;
    private FastScrollRecyclerView gridView;
    /**
     * Starts at the root of external storage and is replaced in onCreateView when a "path"
     * argument is present.
     */
    private File directory = new File("" + Environment.getExternalStorageDirectory());
    String[] fileNames;
    /**
     * The limit is in kilobytes and is compared with a strict less-than, so a 307200-byte file
     * (exactly 300.0 KB) is left out.
     */
    private final double maxSizeKb = 300;
    private List<FileItem> fileItems;
    /**
     * Adapter positions index this list directly, so click handlers read the clicked item from it.
     */
    private ArrayList<Song> mediaItems;
    private AlbumAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.image_chooser, container, false);

        // Get arguments from bundle
        if (getArguments() != null && getArguments().containsKey("path"))
            directory = new File(getArguments().getString("path"));

        // Must run before the adapter is built, because the adapter is given mediaItems.
        loadFiles();
        gridView = (FastScrollRecyclerView) rootView.findViewById(R.id.gridView1);
        gridView.setFitsSystemWindows(true);
        gridView.setBackgroundColor(getResources().getColor(R.color.appColor));
        GridLayoutManager mGridLayoutManager = new GridLayoutManager(getActivity(), 3);

        gridView.setLayoutManager(mGridLayoutManager);
        // Sort the file list
        Collections.sort(fileItems, new Comparator<FileItem>() {
            @Override
            public int compare(FileItem t, FileItem t1) {
                return t.name.compareToIgnoreCase(t1.name);
            }
        });

        adapter = new AlbumAdapter(getActivity(),mediaItems, null);
        gridView.setAdapter(adapter);
        adapter.setClickListener(new AlbumAdapter.AlbumClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                // Type 1 is the value loadFiles gives to directories; files get 0.
                if (mediaItems.get(position).getType() == 1) {
                    // If it's a directory, load contents of it
                    String tag = ImageChooserFragment.class.getClass().getName();
                    Bundle bundle = new Bundle();
                    bundle.putString("path", mediaItems.get(position).getPath());

                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    ImageChooserFragment fragment = new ImageChooserFragment();
                    fragment.setArguments(bundle);
                    // Adding the transaction to the back stack lets Back return to the parent
                    // folder's grid.
                    transaction.replace(R.id.grid_layout, fragment);
                    transaction.addToBackStack(tag);
                    transaction.commit();
                } else {
                    Intent in = new Intent();
                    in.putExtra("path", mediaItems.get(position).getPath());

                    FragmentManager fm = getActivity().getSupportFragmentManager();

                    // One pop is requested per entry, so all folder navigation is unwound before
                    // the activity finishes.
                    for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
                        fm.popBackStack();
                    }
                    // The caller receives result code 1 and reads the chosen image from the "path"
                    // extra.
                    getActivity().setResult(1, in);

                    getActivity().finish();
                }
            }
        });

        adapter.setLongClickListener(new AlbumAdapter.AlbumLongClickListener() {
            @Override
            public boolean onItemLongClick(int position, View v) {
                // Returning true consumes the long press without doing anything.
                return true;
            }
        });

        return rootView;
    }

    private void loadFiles() {
        fileItems = new ArrayList<>();
        mediaItems  = new ArrayList<>();

        // When the directory is missing, both lists stay empty, so the grid shows nothing.
        if (directory.exists()) {
            // Images under the size limit, and folders that contain such images
            FilenameFilter filter = new FilenameFilter() {

                @Override
                public boolean accept(File dir, String filename) {
                    File sel = new File(dir, filename);
                    // Hidden files are never shown
                    boolean showReadableFile = !sel.isHidden();
                    // Extensions are matched as case-sensitive suffixes, so "photo.JPG" is
                    // rejected while any name ending in "jpg" passes.
                    boolean isFileOk = sel.isFile() && (filename.endsWith("jpg") || filename.endsWith("png") || filename.endsWith("jpeg")) && ((sel.length() / 1024.) < maxSizeKb);
                    // Because && binds tighter than ||, this reads as isFileOk || (isDirectory &&
                    // hasImages).
                    if (isFileOk || (sel.isDirectory()) && (hasImages(sel))) {
                        // Hidden entries are rejected even when they match.
                        return showReadableFile;
                    }

                    return false;
                }
            };

            // File.list returns null on an I/O error or when the path is not a directory, which
            // the next check guards against.
            fileNames = directory.list(filter);
            if (fileNames != null) {
                Arrays.sort(fileNames, String.CASE_INSENSITIVE_ORDER);
                // i and j advance together and are always equal.
                for (int i = 0, j = 0; i < fileNames.length; i++, j++) {
                    boolean isDirectory = false;

                    // Files are images (type 0); folders get type 1 and are opened on click.
                    if (new File(directory, fileNames[i]).isFile()) {
                        isDirectory = false;
                    } else {
                        isDirectory = true;
                    }

                    fileItems.add(new FileItem(fileNames[i], isDirectory ? 1 : 0));
                        // Files get a null third argument, while folders get their name in that
                        // slot; every path is built by joining with "/".
                        if(new File(directory, fileNames[j]).isFile()) {
                            mediaItems.add(new Song(-1, -1, null, null, fileNames[j], null, null, directory + "/" + fileNames[j], isDirectory ? 1 : 0,null));
                        }else
                            mediaItems.add(new Song(-1, -1, fileNames[i], null, fileNames[j], null, null, directory + "/" + fileNames[j], isDirectory ? 1 : 0,null));
                }
            }
        } else {
            Log.e("F_PATH", "path does not exist");
        }
    }

    /**
     * Walks the whole subtree without stopping at the first match and, unlike the filter, does not
     * skip hidden entries. For example, a folder that holds only a subfolder containing one 100 KB
     * png returns true.
     */
    private boolean hasImages(File directory) {
        boolean imagesExist = false;
        String[] files = directory.list();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File sel = new File(directory, files[i]);
                if (sel.isFile() && (sel.getName().endsWith("jpg") || sel.getName().endsWith("png") || sel.getName().endsWith("jpeg")) && ((sel.length() / 1024.) < maxSizeKb)) {
                    imagesExist = true;
                } else if (sel.isDirectory() && hasImages(sel)) {
                    imagesExist = true;
                }
            }
        }
        return imagesExist;
    }

    /**
     * Pairs a name with 1 for a folder or 0 for a file; toString yields the name.
     */
    public class FileItem {

        public String name;
        public int isFolder;

        public FileItem(String n, Integer f) {
            name = n;
            isFolder = f;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
