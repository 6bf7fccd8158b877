/*
 * Shows an artist's stored biography, looked up in ArtworkDatabase by the long "id" argument, with
 * bracketed formatting tags stripped out.
 */
package com.dralavo.kumar.varun.songapp.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dralavo.kumar.varun.songapp.database.ArtworkDatabase;
import com.wave.music.player.pro.R;

public class BioFragment extends Fragment {
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_bio, container, false);
        TextView bioText = (TextView) rootView.findViewById(R.id.info);
        long artistId = getArguments().getLong("id");
        // An id of 0 skips the lookup and leaves the text as inflated.
        if (artistId != 0) {
            ArtworkDatabase database = ArtworkDatabase.getInstance(getActivity());
            String[] result = database.findArtworkByArtist(artistId);
            if (result[1] != null) {
                // Strips [i], [u] and [b] and their closing forms, so "[b]Hi[/b]" becomes "Hi".
                String bio = result[1].replace("[i]", "").replace("[/i]", "").replace("[/u]", "").replace("[u]", "").replace("[b]", "").replace("[/b]", "");
                bioText.setText(bio);
            }
        }
        return rootView;
    }
}
