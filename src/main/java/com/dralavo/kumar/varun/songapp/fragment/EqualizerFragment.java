/*
 * Runs an audio equalizer screen. Five band sliders, a bass-boost slider, an on/off checkbox, a
 * flat button and a preset spinner drive the Equalizer and BassBoost that MainActivity holds.
 * Slider moves pass through onProgressChanged, which maps progress 0–30 onto the equalizer's level
 * range and saves all five positions. Presets set the sliders and push the levels directly. The
 * preset index (9 meaning Manual) and the checkbox state go to default shared preferences, and
 * slider positions go to "EQUALISER". On creation, views are bound first, then restorePreset and
 * restoreLevels replay the saved state in that order.
 */
package com.dralavo.kumar.varun.songapp.fragment;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.c.a.s;
import com.dralavo.kumar.varun.songapp.activity.MainActivity;
import com.wave.music.player.pro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One object listens for every slider, the checkbox and the flat button, so each callback tells
 * the sources apart by comparing the passed view with the stored fields.
 */
public class EqualizerFragment extends Fragment implements View.OnClickListener,CompoundButton.OnCheckedChangeListener,SeekBar.OnSeekBarChangeListener{
    private View rootView;

    TextView bassBoostLabel = null;
    SeekBar bassBoostSlider = null;
    CheckBox enabledCheckBox = null;
    Button flatButton = null;

    /**
     * Both are taken from MainActivity in onCreateView and may be null when the activity has none.
     */
    Equalizer equalizer=null;
    BassBoost bassBoost=null;

    /**
     * Display text only: the band labels come from this array, not from the frequencies the
     * equalizer reports.
     */
    String[] bandLabels = {"60Hz", "230Hz", "910Hz", "3kHz", "14kHz"};
    /**
     * Five slots matching the five slider views in the layout; slot i drives equalizer band i.
     */
    SeekBar[] bandSliders = new SeekBar[5];
    TextView[] bandValueLabels = new TextView[5];
    /**
     * Number of bands the equalizer reports; it stays 0 when there is no equalizer, so the band
     * loops do nothing.
     */
    int bandCount = 0;
    /**
     * Band level bounds from getBandLevelRange, in millibels; slider progress 0 maps to minLevel
     * and 30 maps to maxLevel.
     */
    int minLevel;
    int maxLevel;
    Spinner presetSpinner;
    /**
     * Last preset index read by restorePreset, which is -1 when none was saved.
     */
    int presetIndex = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = inflater.inflate(R.layout.main, container, false);
        s.a(getActivity(),"YOUR_APP_KEY");

        //register controls
        enabledCheckBox = (CheckBox) rootView.findViewById(R.id.enabled);
        enabledCheckBox.setOnCheckedChangeListener(this);

        flatButton = (Button) rootView.findViewById(R.id.flat);
        flatButton.setOnClickListener(this);

        bassBoostSlider = (SeekBar) rootView.findViewById(R.id.bass_boost);
        bassBoostSlider.setOnSeekBarChangeListener(this);
        bassBoostLabel = (TextView) rootView.findViewById(R.id.bass_boost_label);

        bandSliders[0] = (SeekBar) rootView.findViewById(R.id.slider_1);
        bandValueLabels[0] = (TextView) rootView.findViewById(R.id.slider_label_1);
        bandSliders[1] = (SeekBar) rootView.findViewById(R.id.slider_2);
        bandValueLabels[1] = (TextView) rootView.findViewById(R.id.slider_label_2);
        bandSliders[2] = (SeekBar) rootView.findViewById(R.id.slider_3);
        bandValueLabels[2] = (TextView) rootView.findViewById(R.id.slider_label_3);
        bandSliders[3] = (SeekBar) rootView.findViewById(R.id.slider_4);
        bandValueLabels[3] = (TextView) rootView.findViewById(R.id.slider_label_4);
        bandSliders[4] = (SeekBar) rootView.findViewById(R.id.slider_5);
        bandValueLabels[4] = (TextView) rootView.findViewById(R.id.slider_label_5);

        bandSliders[0].setOnSeekBarChangeListener(this);
        bandSliders[1].setOnSeekBarChangeListener(this);
        bandSliders[2].setOnSeekBarChangeListener(this);
        bandSliders[3].setOnSeekBarChangeListener(this);
        bandSliders[4].setOnSeekBarChangeListener(this);

        presetSpinner = (Spinner) rootView.findViewById(R.id.spinner);

        // Tints a copy of the spinner's background white; setBackground needs API 16, so older
        // devices use setBackgroundDrawable.
        Drawable drawable = presetSpinner.getBackground().getConstantState().newDrawable();
        drawable.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            presetSpinner.setBackground(drawable);
        }else{
            presetSpinner.setBackgroundDrawable(drawable);
        }

        presetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selected = parent.getItemAtPosition(position).toString();
                // Index 9 is Manual, which has no fixed levels, so selecting it leaves the current
                // levels alone; dragging a slider selects it too.
                if(position != 9)
                    applyPreset(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {  }
        });
            // Order matters: positions 0–8 must match the cases in applyPreset, and 9 is Manual,
            // the value stored under "EQ" for custom levels.
            List<String> spinnerArray =  new ArrayList<String>();
            spinnerArray.add("Normal");
            spinnerArray.add("Flat");
            spinnerArray.add("Folk");
            spinnerArray.add("Heavy Metal");
            spinnerArray.add("Hip Hop");
            spinnerArray.add("Jazz");
            spinnerArray.add("Pop");
            spinnerArray.add("Rock");
            spinnerArray.add("Classical");
            spinnerArray.add("Manual");

            ArrayAdapter adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, spinnerArray);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            presetSpinner.setAdapter(adapter);

            equalizer = ((MainActivity)getActivity()).mEqualizer;

            if (equalizer != null) {
                // restore the saved on/off state of the equalizer
                equalizer.setEnabled(Boolean.parseBoolean(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("EQ_CHECKED","false")));

                bandCount = equalizer.getNumberOfBands();
                // Element 0 is the lowest and element 1 the highest level a band accepts; both
                // feed the progress-to-level mapping.
                short[] levelRange = equalizer.getBandLevelRange();
                minLevel = levelRange[0];
                maxLevel = levelRange[1];

                for (int i = 0; i < bandCount; i++) {
                    if (i < 5) {
                        int[] frequencyRange = equalizer.getBandFreqRange((short) i);

                        bandSliders[i].setOnSeekBarChangeListener(this);
                        bandValueLabels[i].setText(bandLabels[i]);
                    }
                }
            }

            bassBoost = ((MainActivity)getActivity()).mBassBoost;
            // restorePreset must run before restoreLevels, so the preset sets slider positions
            // first and any saved LEVELS then overwrite them.
            restorePreset();
            restoreLevels();

        return rootView;
    }

    /**
     * Sets each slider to the preset's position, then pushes the same value to the equalizer
     * through applyBandLevel. With a level range of -1500 to 1500, progress 15 gives -1500 +
     * 3000*15/30 = 0 (flat), and 18 gives 300.
     */
    public void applyPreset(int index){
        switch (index){
            case 0://normal
                bandSliders[0].setProgress(18);
                bandSliders[1].setProgress(15);
                bandSliders[2].setProgress(15);
                bandSliders[3].setProgress(15);
                bandSliders[4].setProgress(18);


                applyBandLevel(bandSliders[0],18);
                applyBandLevel(bandSliders[1],15);
                applyBandLevel(bandSliders[2],15);
                applyBandLevel(bandSliders[3],15);
                applyBandLevel(bandSliders[4],18);

                break;
            case 1://flat
                bandSliders[0].setProgress(15);
                bandSliders[1].setProgress(15);
                bandSliders[2].setProgress(15);
                bandSliders[3].setProgress(15);
                bandSliders[4].setProgress(15);

                applyBandLevel(bandSliders[0],15);
                applyBandLevel(bandSliders[1],15);
                applyBandLevel(bandSliders[2],15);
                applyBandLevel(bandSliders[3],15);
                applyBandLevel(bandSliders[4],15);

                break;

            case 2://folk
                bandSliders[0].setProgress(18);
                bandSliders[1].setProgress(15);
                bandSliders[2].setProgress(15);
                bandSliders[3].setProgress(17);
                bandSliders[4].setProgress(14);

                applyBandLevel(bandSliders[0],18);
                applyBandLevel(bandSliders[1],15);
                applyBandLevel(bandSliders[2],15);
                applyBandLevel(bandSliders[3],17);
                applyBandLevel(bandSliders[4],14);
                break;
            case 3://heavy metal
                bandSliders[0].setProgress(19);
                bandSliders[1].setProgress(16);
                bandSliders[2].setProgress(24);
                bandSliders[3].setProgress(18);
                bandSliders[4].setProgress(15);

                applyBandLevel(bandSliders[0],19);
                applyBandLevel(bandSliders[1],16);
                applyBandLevel(bandSliders[2],24);
                applyBandLevel(bandSliders[3],18);
                applyBandLevel(bandSliders[4],15);
                break;
            case 4://hip hop
                bandSliders[0].setProgress(20);
                bandSliders[1].setProgress(18);
                bandSliders[2].setProgress(15);
                bandSliders[3].setProgress(16);
                bandSliders[4].setProgress(18);

                applyBandLevel(bandSliders[0],20);
                applyBandLevel(bandSliders[1],18);
                applyBandLevel(bandSliders[2],15);
                applyBandLevel(bandSliders[3],16);
                applyBandLevel(bandSliders[4],18);
                break;
            case 5://jazz
                bandSliders[0].setProgress(19);
                bandSliders[1].setProgress(17);
                bandSliders[2].setProgress(13);
                bandSliders[3].setProgress(17);
                bandSliders[4].setProgress(20);

                applyBandLevel(bandSliders[0],19);
                applyBandLevel(bandSliders[1],17);
                applyBandLevel(bandSliders[2],13);
                applyBandLevel(bandSliders[3],17);
                applyBandLevel(bandSliders[4],20);
                break;
            case 6://pop
                bandSliders[0].setProgress(14);
                bandSliders[1].setProgress(17);
                bandSliders[2].setProgress(20);
                bandSliders[3].setProgress(16);
                bandSliders[4].setProgress(13);

                applyBandLevel(bandSliders[0],14);
                applyBandLevel(bandSliders[1],17);
                applyBandLevel(bandSliders[2],20);
                applyBandLevel(bandSliders[3],16);
                applyBandLevel(bandSliders[4],13);
                break;
            case 7://rock
                bandSliders[0].setProgress(20);
                bandSliders[1].setProgress(18);
                bandSliders[2].setProgress(14);
                bandSliders[3].setProgress(18);
                bandSliders[4].setProgress(20);

                applyBandLevel(bandSliders[0],20);
                applyBandLevel(bandSliders[1],18);
                applyBandLevel(bandSliders[2],14);
                applyBandLevel(bandSliders[3],18);
                applyBandLevel(bandSliders[4],20);
                break;
            case 8://classical
                bandSliders[0].setProgress(20);
                bandSliders[1].setProgress(18);
                bandSliders[2].setProgress(13);
                bandSliders[3].setProgress(19);
                bandSliders[4].setProgress(19);

                applyBandLevel(bandSliders[0],20);
                applyBandLevel(bandSliders[1],18);
                applyBandLevel(bandSliders[2],13);
                applyBandLevel(bandSliders[3],19);
                applyBandLevel(bandSliders[4],19);
                break;
        }
        // Written last because each setProgress above that changes a value fires
        // onProgressChanged, which stores "9"; this line puts back the preset's own index.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("EQ",index+"").apply();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        try {
            // The bass slider's progress is used directly as the effect strength, and the effect
            // is switched off at 0.
            if (seekBar == bassBoostSlider) {
                bassBoost.setEnabled(progress > 0);
                bassBoost.setStrength((short) progress);

            } else if (equalizer != null) {
                // Integer mapping of progress 0–30 onto minLevel..maxLevel. For a range of
                // -1500..1500, progress 24 gives -1500 + 3000*24/30 = 900. Multiplying before
                // dividing keeps the truncation to a single step.
                int newLevel = minLevel + ((maxLevel - minLevel) * progress) / 30;
                for (int i = 0; i < bandCount; i++) {
                    if (bandSliders[i] == seekBar) {
                        equalizer.setBandLevel((short) i, (short) newLevel);
                        break;
                    }
                }
            }
        }catch (Exception e){
            // Any failure from the effect calls, including a null effect, is reported with a toast
            // instead of propagating.
            s.a(e);
            Toast.makeText(getActivity(),"Effect not supported",Toast.LENGTH_SHORT).show();
        }
        // Runs even after a failure. All five positions are stored as one comma-separated string
        // with a trailing comma, e.g. "18,15,15,15,18,", which restoreLevels splits back.
        getActivity().getSharedPreferences("EQUALISER",Context.MODE_PRIVATE).edit().putString("LEVELS",bandSliders[0].getProgress()+","+bandSliders[1].getProgress()+","+
        bandSliders[2].getProgress()+","+bandSliders[3].getProgress()+","+bandSliders[4].getProgress()+",").apply();
        // Any slider change marks the state as Manual (9); when applyPreset is the caller, it
        // overwrites this afterwards.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("EQ","9").apply();
    }

    /**
     * Uses the same mapping as onProgressChanged, but applyPreset calls it directly, so the
     * equalizer gets the level even when setProgress left the value unchanged and no change
     * callback fired.
     */
    public void applyBandLevel(SeekBar seekBar,int progress){
        if (seekBar == bassBoostSlider) {
            bassBoost.setEnabled(progress > 0);
            bassBoost.setStrength((short) progress);

        } else if (equalizer != null) {
            int newLevel = minLevel + ((maxLevel - minLevel) * progress) / 30;
            for (int i = 0; i < bandCount; i++) {
                if (bandSliders[i] == seekBar) {
                    // Errors are caught per band, so a failure shows a toast without stopping the
                    // caller's remaining applyBandLevel calls.
                    try {
                        equalizer.setBandLevel((short) i, (short) newLevel);
                        break;
                    }catch (Exception e){
                        s.a(e);
                        Toast.makeText(getActivity(),"Effect not supported",Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Dragging any slider switches the spinner to Manual; the spinner listener ignores
        // position 9, so no preset overwrites the drag.
        presetSpinner.setSelection(9);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) { }

    /**
     * Syncs the bass slider to the effect's current strength, or to 0 when there is no effect.
     */
    public void updateBassBoost() {
        if (bassBoost != null) {
            short strength = bassBoost.getRoundedStrength();
            bassBoostSlider.setProgress(strength);
        } else {
            bassBoostSlider.setProgress(0);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == enabledCheckBox) {
            // The choice is saved as the string "true" or "false", which onCreateView reads back
            // with Boolean.parseBoolean to re-enable the equalizer.
            if (equalizer != null) equalizer.setEnabled(isChecked);
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("EQ_CHECKED",isChecked+"").apply();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == flatButton) {
            try {
                resetToFlat();
            }catch (Exception e){
                s.a(e);
                Toast.makeText(getActivity(),"Effect not supported",Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void restorePreset(){
        // Reads the saved preset index, where "-1" means nothing is saved yet and falls back to
        // Normal (0); a non-numeric stored value would throw NumberFormatException here.
        int preset = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("EQ","-1"));
        if(preset == -1) {
            applyPreset(0);
        }else if(preset != 9){
            applyPreset(preset);
            presetSpinner.setSelection(preset);
        }else{
            //manual
            presetSpinner.setSelection(preset);
        }

        // Runs in every branch, so the bass slider and checkbox reflect the live effects
        // regardless of which preset was restored.
        updateBassBoost();
        //reflect the equalizer's on/off state in the checkbox

        if (equalizer != null) enabledCheckBox.setChecked(equalizer.getEnabled());

        presetIndex = preset;
    }

    private void restoreLevels(){
        // Does nothing when no levels were saved. Otherwise split drops the trailing empty entry,
        // the first five values become slider positions, and each changed position flows through
        // onProgressChanged to the equalizer.
        String data = getActivity().getSharedPreferences("EQUALISER",Context.MODE_PRIVATE).getString("LEVELS",null);
        String[] levels = null;
        if (data!=null)
            levels = data.split(",");
        else
            levels = null;
        if(levels != null){
            for(int i=0;i<5;i++){
                bandSliders[i].setProgress(Integer.parseInt(levels[i]));
            }
        }
    }

    /**
     * Sets every band and the bass boost to zero directly, then applyPreset(1) moves the sliders
     * to 15, the midpoint of 0–30. The final write stores "9" after applyPreset's "1", so the
     * saved preset ends as Manual.
     */
    public void resetToFlat() {
        //for preset spinner
        presetSpinner.setSelection(1);

        if (equalizer != null) {
            for (int i = 0; i < bandCount; i++) {
                try {
                    // A level of 0 millibels means no gain or cut, whatever the slider mapping is.
                    equalizer.setBandLevel((short) i, (short) 0);
                }catch (Exception e){
                    s.a(e);
                    Toast.makeText(getActivity(),"Effect not supported",Toast.LENGTH_SHORT).show();
                }
            }
        }
        if (bassBoost != null) {
            bassBoost.setEnabled(false);
            bassBoost.setStrength((short) 0);
        }
        updateBassBoost();
        applyPreset(1);
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("EQ","9").apply();
    }
}
