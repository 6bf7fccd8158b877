package com.dralavo.kumar.varun.songapp.media;

import com.wave.music.player.pro.R;

/**
 * The placeholder art for the icon colour preference ("red", "black", "green" or "blue"; any
 * other value takes red).
 */
public class ImageRequestOptions {

    /** The album placeholder. */
    public int getPlaceholderResId(String color) {
        switch (String.valueOf(color)) {
            case "black":
                return R.drawable.album_black;
            case "green":
                return R.drawable.album_green;
            case "blue":
                return R.drawable.album_blue;
            default:
                return R.drawable.album_red;
        }
    }

    public int getArtistPlaceholderResId(String color) {
        switch (String.valueOf(color)) {
            case "black":
                return R.drawable.artist_black;
            case "green":
                return R.drawable.artist_green;
            case "blue":
                return R.drawable.artist_blue;
            default:
                return R.drawable.artist_red;
        }
    }
}
