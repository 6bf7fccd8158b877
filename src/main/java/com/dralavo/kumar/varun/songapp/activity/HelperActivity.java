/*
 * Routes the launch: an intent with a "request" extra gets an ImageChooserFragment placed in the
 * root container, and any other intent forwards to MainActivity and closes this activity. Back
 * pops the fragment back stack before the default handling runs.
 */
package com.dralavo.kumar.varun.songapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.sdk.core.SdkClient;
import com.dralavo.kumar.varun.songapp.fragment.ImageChooserFragment;
import com.wave.music.player.pro.R;

public class HelperActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SdkClient.init(this, "YOUR_API_KEY");

        setContentView(R.layout.activity_helper);

        // A "request" extra opens the helper fragment, otherwise go to the main screen
        if (getIntent().hasExtra("request")) {
            // The replace is committed without addToBackStack, so this fragment adds no back-stack
            // entry of its own.
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            Fragment fragment = new ImageChooserFragment();
            fragment.setArguments(null);
            fragmentTransaction.replace(R.id.root, fragment);
            fragmentTransaction.commit();
        } else {
            // This activity finishes, so Back on the main screen leaves the app.
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Only entries that other code added to the back stack are popped here; with none, Back
        // ends the activity.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

}
