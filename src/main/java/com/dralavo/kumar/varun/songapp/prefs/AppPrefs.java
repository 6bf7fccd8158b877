/*
 * Process-wide singleton wrapping nine private SharedPreferences files, each holding one setting
 * and each opened once by init. Callers get the instance from getInstance and must call init with
 * a Context before any getter or setter, since the preference fields are null until then. Every
 * setter uses apply(), so the new value is visible in memory at once and written to disk in the
 * background. Getters return fixed defaults for keys never written, with null for the folder path.
 */
package com.dralavo.kumar.varun.songapp.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

public class AppPrefs {

    /**
     * Makes repeated init calls keep the files opened the first time; the fields init fills are
     * static, while this flag belongs to the single instance.
     */
    private boolean initialized = false;

    private static SharedPreferences queuePrefs;
    private static SharedPreferences lastPlayedPrefs;
    private static SharedPreferences sortPrefs;
    private static SharedPreferences colorPrefs;
    private static SharedPreferences statusBarColorPrefs;
    private static SharedPreferences iconColorPrefs;
    private static SharedPreferences previousIconColorPrefs;
    private static SharedPreferences folderPathPrefs;
    private static SharedPreferences albumSortPrefs;

    private AppPrefs() {}

    public void init(Context appContext) {
        if (!initialized) {
            // Mode 0 is Context.MODE_PRIVATE; each setting lives in its own named file.
            queuePrefs = appContext.getSharedPreferences("next", 0);
            sortPrefs = appContext.getSharedPreferences("last_sort", 0);
            colorPrefs = appContext.getSharedPreferences("color", 0);
            statusBarColorPrefs = appContext.getSharedPreferences("status_bar_color", 0);
            lastPlayedPrefs = appContext.getSharedPreferences("last_played", 0);
            iconColorPrefs = appContext.getSharedPreferences("def_icon_color", 0);
            previousIconColorPrefs = appContext.getSharedPreferences("previous_def_icon_color", 0);
            folderPathPrefs = appContext.getSharedPreferences("def_folder_path", 0);
            albumSortPrefs = appContext.getSharedPreferences("album_sort_order", 0);
            initialized = true;
        }
    }

    /**
     * The holder class is initialized on the first getInstance call, which creates the single
     * instance lazily without explicit locking.
     */
    private static class Holder {
        private static final AppPrefs INSTANCE = new AppPrefs();
    }

    public static AppPrefs getInstance() {
        return Holder.INSTANCE;
    }

    public void setLastSort(String last_sort) {
        // The sort mode goes into the file held by lastPlayedPrefs under the key LAST_SORT; the
        // default "none" matches neither value the settings screen writes.
        lastPlayedPrefs.edit().putString("LAST_SORT", last_sort).apply();
    }

    public String getLastSort() {
        return lastPlayedPrefs.getString("LAST_SORT", "none");
    }

    public void setIconColor(String color) {
        iconColorPrefs.edit().putString("DEF_ICON_COLOR", color).apply();
    }

    public String getIconColor() {
        return iconColorPrefs.getString("DEF_ICON_COLOR", "red");
    }

    public void setPreviousIconColor(String color) {
        // Uses the same key name as setIconColor but in a separate file, so the two values never
        // overwrite each other.
        previousIconColorPrefs.edit().putString("DEF_ICON_COLOR", color).apply();
    }

    public void setColor(int color) {
        colorPrefs.edit().putInt("COLOR", color).apply();
    }

    public int getColor() {
        return colorPrefs.getInt("COLOR", Color.parseColor("#E32526"));
    }

    public void setStatusBarColor(int statusBarColor) {
        statusBarColorPrefs.edit().putInt("STATUS_BAR_COLOR", statusBarColor).apply();
    }

    public int getStatusBarColor() {
        return statusBarColorPrefs.getInt("STATUS_BAR_COLOR", Color.parseColor("#E32526"));
    }

    public void setLastPlayed(String song_id) {
        // The last played song id goes into the file held by sortPrefs.
        sortPrefs.edit().putString("LAST_PLAYED", song_id).apply();
    }

    public String getQueue() {
        return queuePrefs.getString("QUEUE", "");
    }

    public String getId() {
        return queuePrefs.getString("ID", "");
    }

    public void setQueueAndId(final String queue, final String id) {
        // Both keys are written in one edit, so they are applied together and a reader never sees
        // a new queue paired with an old id.
        queuePrefs.edit().putString("QUEUE", queue).putString("ID", id).apply();
    }

    public String getFolderPath() {
        return folderPathPrefs.getString("DEF_FOLDER_PATH", null);
    }

    public void setFolderPath(String path) {
        folderPathPrefs.edit().putString("DEF_FOLDER_PATH", path).apply();
    }

    public String getAlbumSortOrder() {
        return albumSortPrefs.getString("ALBUM_SORT_ORDER", "album");
    }

    public void setAlbumSortOrder(String sortOrder) {
        albumSortPrefs.edit().putString("ALBUM_SORT_ORDER", sortOrder).apply();
    }
}
