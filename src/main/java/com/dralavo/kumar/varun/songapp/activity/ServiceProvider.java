/*
 * Contract for a host that hands callers the running MusicService instance.
 */
package com.dralavo.kumar.varun.songapp.activity;

import android.widget.TextView;

import com.dralavo.kumar.varun.songapp.services.MusicService;

public interface ServiceProvider {

    TextView placeholderView = null;

    public MusicService getMusicService();
}
