/*
 * CursorAdapter that shows each cursor row as a listentry view with a title line and an optional
 * subtitle line. newView inflates the row and bindView fills it from the cursor's current row.
 */
package com.dralavo.kumar.varun.songapp.adapters;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wave.music.player.pro.R;

public class CursorListAdapter extends CursorAdapter {

    private LayoutInflater inflater;

    public int titleIndex = 0;
    public int subtitleIndex = 0;
    public int extraIndex = 0;
    /**Constructor that always enables auto-requery.
     */
    public CursorListAdapter(Context mContext, Cursor c) {
        super(mContext, c);
        this.mContext = mContext;
        inflater = LayoutInflater.from(mContext);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Passing the parent with attachToRoot false keeps the layout params from listentry
        // without adding the view; the list attaches the view itself.
        return inflater.inflate(R.layout.listentry, parent, false);
    }

    @Override
    public void bindView(View view, Context mContext, Cursor cursor) {

        final long audioId;
        // The _ID column is looked up by name, and getColumnIndexOrThrow throws if the cursor's
        // projection does not include it.
        audioId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
        // The text columns are read by index, so the projection must put the title at index 1 and
        // the subtitle at index 2.
        String name = cursor.getString(1);
        String name1 = cursor.getString(2);
        TextView line1 = ((TextView) view.findViewById(R.id.title_text));
        line1.setText(name);

        TextView line2 = ((TextView) view.findViewById(R.id.sub_text));
        // The layout may omit sub_text. In that case only the title line is filled.
        if (line2 != null) {
            line2.setText(name1);
        }
    }


}
