/*
 * Shows a dialog for editing and switching the saved equalizer settings of the music service's
 * audio session, and keeps the database, the shared options and the service in step. The
 * constructor works out the current equalizer model, creating a zeroed "manual" model and preset
 * rows on first use, and keeps a copy of it so Cancel can undo changes. show() builds the view,
 * the seek bars and the button handlers, and each handler follows the same pattern: swap the model
 * field, refresh the views, write to OptionDataAccess, record "currentEqualizerId" and push the
 * model to the service only while "enableEqualizer" is 1. Dismissing the dialog releases the two
 * audio effects.
 */
package com.garvetro.backspin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.garvetro.backspin.dataAccess.OptionDataAccess;
import com.garvetro.backspin.models.EqualizerModel;
import com.garvetro.backspin.utilities.VerticalSeekBar;

import java.util.ArrayList;
import java.util.List;

public class EqualizerPopup {

    /**
     * Host activity, used for inflating views, building dialogs, reading resources and getting the
     * application context for database access.
     */
    private Activity activity;
    private MusicService musicService;
    /**
     * Used only to read band count, level range, presets and band levels; the sound itself is
     * driven through musicService.setEqualizerModel.
     */
    private Equalizer equalizer;
    private BassBoost bassBoost;
    /**
     * The model currently shown and applied; the handlers replace this reference, so every handler
     * reads it fresh instead of caching it.
     */
    private EqualizerModel equalizerModel;
    /**
     * A separate snapshot of the model as it was when the popup was built, with its own band list,
     * so live edits to equalizerModel do not change it.
     */
    private EqualizerModel initialEqualizer;
    private View popupView;
    private AlertDialog dialog;
    /**
     * Order matters: index 0 is the bass boost bar and index n is band n-1, which updateSeekbars
     * and the listeners in show() both rely on.
     */
    List<VerticalSeekBar> seekBars = new ArrayList<VerticalSeekBar>();

    public EqualizerPopup(Activity activity, MusicService musicService) {
        this.activity = activity;
        this.musicService = musicService;
        // Priority Integer.MIN_VALUE is the lowest Android audio-effect priority, so these
        // instances read from the session without taking control away from other effect instances
        // on it.
        this.bassBoost = new BassBoost(Integer.MIN_VALUE, musicService.getSessionId());
        this.equalizer = new Equalizer(Integer.MIN_VALUE, musicService.getSessionId());

        //See if there are currently defined equalizer entities, if not make one called "Manual"
        OptionDataAccess oda = new OptionDataAccess(activity.getApplicationContext());
        // Model lookup falls back in three steps: the stored current id, then the stored manual id
        // (which becomes current), then a new zeroed manual model.
        this.equalizerModel = oda.getEqualizerById(MainActivity.options.getOption("currentEqualizerId"));
        if (this.equalizerModel == null) {
            this.equalizerModel = oda.getEqualizerById(MainActivity.options.getOption("manualEqualizedId"));
            if (this.equalizerModel != null) {
                MainActivity.options.setOption("currentEqualizerId", this.equalizerModel.getId());
            }
        }
        if (this.equalizerModel == null) {
            // First run: the manual model gets bass boost 0 and one zero level per hardware band,
            // and its database id is recorded as both current and manual.
            this.equalizerModel = new EqualizerModel();
            this.equalizerModel.setName(activity.getResources().getString(R.string.manual));
            this.equalizerModel.setBassBoost(0);
            List<Integer> bands = new ArrayList<Integer>();
            for (int i=0; i < this.equalizer.getNumberOfBands(); i++) {
                bands.add(0);
            }
            this.equalizerModel.setBands(bands);
            this.equalizerModel.setId(oda.insert(this.equalizerModel));
            MainActivity.options.setOption("currentEqualizerId", this.equalizerModel.getId());
            MainActivity.options.setOption("manualEqualizedId", this.equalizerModel.getId()); //Reference to our "manual" equalizer
            //Add presets if not already in db
            for (short i=0; i<this.equalizer.getNumberOfPresets(); i++) {
                EqualizerModel presetModel = new EqualizerModel();
                presetModel.setBands(bands);
                presetModel.setPreset(i);
                presetModel.setName(this.equalizer.getPresetName(i));
                if (oda.getEqualizerByName(presetModel.getName()) == null) {
                    //Add it to the db if doesn't exist
                    oda.insert(presetModel);
                }
            }
        }
        //Make a copy of the current equalizer for a potential canceled changes
        this.initialEqualizer = new EqualizerModel();
        this.initialEqualizer.setBassBoost(this.equalizerModel.getBassBoost());
        // The band list is copied so that later set() calls on the live model's list do not also
        // alter this snapshot.
        this.initialEqualizer.setBands(new ArrayList<Integer>(this.equalizerModel.getBands()));
        this.initialEqualizer.setId(this.equalizerModel.getId());
        this.initialEqualizer.setName(this.equalizerModel.getName());
        this.initialEqualizer.setPreset(this.equalizerModel.getPreset());
        // The model is only pushed to the service while the equalizer switch option is on;
        // otherwise the service is left as it is.
        if (MainActivity.options.getOption("enableEqualizer") == 1) {
            musicService.setEqualizerModel(this.equalizerModel);
        }
    }

    /**
     * Works only after show() has run, since dialog is assigned there.
     */
    public void dismiss() {
        this.dialog.dismiss();
    }

    /**
     * Needs popupView from show(); shows an empty name when no model is loaded.
     */
    public void setEqualizerNameView() {
        TextView nameTV = (TextView) this.popupView.findViewById(R.id.eq_name_tv);
        if (this.equalizerModel == null) {
            nameTV.setText("");
        } else {
            nameTV.setText(this.equalizerModel.getName());
        }
    }

    /**
     * Seek bars cannot go below zero, so band levels are shifted by the minimum of the level
     * range. For example, with a range of -1500 to 1500, the bar max is 3000 and a level of -300
     * becomes progress 1200. Bar 0 is bass boost on a fixed 0 to 10 scale. The model must hold at
     * least as many band levels as there are band bars.
     */
    private void updateSeekbars() {
        short[] levelRange = equalizer.getBandLevelRange();
        for (int i=0; i < this.seekBars.size(); i++) {
            if (i==0) {
                this.seekBars.get(i).setMax(10);
                this.seekBars.get(i).setProgressAndThumb(this.equalizerModel.getBassBoost());
            } else {
                this.seekBars.get(i).setMax(levelRange[1] - levelRange[0]);
                this.seekBars.get(i).setProgressAndThumb(this.equalizerModel.getBands().get(i - 1) + (-levelRange[0]));
            }
            // Brings the bar to the front and redraws it after the new thumb position is set.
            this.seekBars.get(i).bringToFront();
            this.seekBars.get(i).invalidate();
        }
    }

    public void show() {
        this.popupView = activity.getLayoutInflater().inflate(R.layout.equalizer, null);
        final TextView loadBtn = (TextView) popupView.findViewById(R.id.eq_load_preset_btn);
        final TextView saveBtn = (TextView) popupView.findViewById(R.id.eq_save_preset_btn);
        final TextView resetBtn = (TextView) popupView.findViewById(R.id.eq_reset_preset_btn);
        final TextView cancelBtn = (TextView) popupView.findViewById(R.id.eq_cancel);
        final TextView closeBtn = (TextView) popupView.findViewById(R.id.eq_save_and_close);
        final Switch onButton = (Switch) popupView.findViewById(R.id.equalizerOnBtn);

        // Six bars are registered: the bass boost bar followed by five band bars, matching the
        // index rule used by updateSeekbars.
        seekBars.add((VerticalSeekBar) popupView.findViewById(R.id.bassBoostSB));
        seekBars.add((VerticalSeekBar) popupView.findViewById(R.id.band0SB));
        seekBars.add((VerticalSeekBar) popupView.findViewById(R.id.band1SB));
        seekBars.add((VerticalSeekBar) popupView.findViewById(R.id.band2SB));
        seekBars.add((VerticalSeekBar) popupView.findViewById(R.id.band3SB));
        seekBars.add((VerticalSeekBar) popupView.findViewById(R.id.band4SB));
        for (int i=0; i < seekBars.size(); i++) {
            // Copied into a final local so each anonymous listener knows which bar it belongs to.
            final int barPos = i;
            final short[] levelRange = this.equalizer.getBandLevelRange();
            seekBars.get(i).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags are handled here, so the programmatic progress changes made
                    // by updateSeekbars do not trigger database writes.
                    if (fromUser)
                        updateEqualizer(seekBar);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Also runs at the end of a drag, so the final position is saved even if the
                    // last progress event was missed.
                    updateEqualizer(seekBar);
                }

                // Any change moves editing onto the manual equalizer: the current bands and bass
                // boost are copied into it, which shares the band list, and then only the touched
                // value is replaced. A band's level is min + progress, so with min -1500 a
                // progress of 1200 stores -300. Nothing happens if no manual model is stored.
                private void updateEqualizer(SeekBar seekBar) {
                    OptionDataAccess oda = new OptionDataAccess(activity.getApplicationContext());
                    EqualizerModel defaultModel = oda.getEqualizerById(MainActivity.options.getOption("manualEqualizedId"));
                    if (defaultModel != null) {
                        //Switch to the manual equalizer, carrying over the current settings
                        defaultModel.setBands(equalizerModel.getBands());
                        defaultModel.setBassBoost(equalizerModel.getBassBoost());
                        equalizerModel = defaultModel;
                        if (barPos == 0) {
                            defaultModel.setBassBoost(seekBar.getProgress());
                        } else {
                            equalizerModel.getBands().set(barPos - 1, levelRange[0] + seekBar.getProgress());
                        }
                        setEqualizerNameView();
                        oda.update(equalizerModel);
                        if (MainActivity.options.getOption("enableEqualizer") == 1) {
                            musicService.setEqualizerModel(equalizerModel);
                        }
                        MainActivity.options.setOption("currentEqualizerId", equalizerModel.getId());
                    }
                }
            });
        }
        // Sets the bars from the loaded model once all listeners are attached.
        updateSeekbars();

        View equalizerDisableOverlay = popupView.findViewById(R.id.equalizerDisableOverlay);
        // Returning true consumes every touch, so while the overlay is visible the bars beneath it
        // cannot be moved.
        equalizerDisableOverlay.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        setEqualizerNameView();
        // The listener is attached before setChecked below, so restoring the on state runs it,
        // which hides the overlay and pushes the model to the service.
        onButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    MainActivity.options.setOption("enableEqualizer", 1);
                    popupView.findViewById(R.id.equalizerDisableOverlay).setVisibility(View.GONE);
                    musicService.setEqualizerModel(equalizerModel);
                } else {
                    MainActivity.options.setOption("enableEqualizer", 0);
                    View equalizerDisableOverlay = popupView.findViewById(R.id.equalizerDisableOverlay);
                    equalizerDisableOverlay.setVisibility(View.VISIBLE);
                    // Passing null to the service turns equalization off there while the popup
                    // keeps its current model.
                    musicService.setEqualizerModel(null);
                }
            }
        });
        if (MainActivity.options.getOption("enableEqualizer") == 1) {
            onButton.setChecked(true);
        }

        loadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OptionDataAccess oda = new OptionDataAccess(activity.getApplicationContext());
                // The manual equalizer is left out of the list by id, so it can only be reached by
                // moving a bar or pressing Reset.
                final List<EqualizerModel> equalizers = oda.getAllEqualizers();
                List<String> equalizerNames = new ArrayList<String>();
                for (EqualizerModel equalizer : equalizers) {
                    if (equalizer.getId() != MainActivity.options.getOption("manualEqualizedId")) {
                        equalizerNames.add(equalizer.getName());
                    }
                }
                //Create spinner strings
                final Spinner spinner = new Spinner(activity);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                        android.R.layout.simple_spinner_item, equalizerNames);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
                new AlertDialog.Builder(activity)
                        .setTitle(activity.getString(R.string.eq_load_preset))
                        .setView(spinner)
                        .setPositiveButton(activity.getString(R.string.select), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Loading a preset switches the equalizer on first, which runs the
                                // switch listener and enables it in the options.
                                onButton.setChecked(true);
                                String value = (String)spinner.getSelectedItem();
                                EqualizerModel selectedEqualizer = null;
                                // Matches by name, so the first model with the selected name is
                                // used.
                                for (EqualizerModel equalizer : equalizers) {
                                    if (equalizer.getName().equals(value)) {
                                        selectedEqualizer = equalizer;
                                        break;
                                    }
                                }
                                // An empty list selects nothing, and nothing is loaded.
                                if (selectedEqualizer == null)
                                    return;
                                equalizerModel = selectedEqualizer;
                                musicService.setEqualizerModel(equalizerModel);
                                // After the service applies the model, the band levels are read
                                // back from this popup's Equalizer into the model, so what is
                                // saved and shown comes from the effect instead of the stored
                                // values.
                                for (short i=0; i<equalizer.getNumberOfBands(); i++) {
                                    equalizerModel.getBands().set(i, (int)equalizer.getBandLevel(i));
                                }
                                updateSeekbars();
                                setEqualizerNameView();
                                OptionDataAccess oda = new OptionDataAccess(activity.getApplicationContext());
                                oda.update(equalizerModel);
                                MainActivity.options.setOption("currentEqualizerId", equalizerModel.getId());
                            }
                        })
                        .setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                    //Do nothing
                            }
                        })
                        .setNeutralButton(activity.getString(R.string.delete), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Deletes the first model whose name matches the spinner choice;
                                // if it was the loaded one, the manual equalizer takes its place,
                                // in the view and the options, and in the service when enabled.
                                String value = (String)spinner.getSelectedItem();
                                for (EqualizerModel equalizer : equalizers) {
                                    if (equalizer.getName().equals(value)) {
                                        oda.deleteEqualizerById(equalizer.getId());
                                        if (equalizer.getId() == equalizerModel.getId()) {
                                            //We just deleted the equalizer that is currently loaded, so switch to the default
                                            equalizerModel = oda.getEqualizerById(MainActivity.options.getOption("manualEqualizedId"));
                                            setEqualizerNameView();
                                            MainActivity.options.setOption("currentEqualizerId", equalizerModel.getId());
                                            if (MainActivity.options.getOption("enableEqualizer") == 1) {
                                                musicService.setEqualizerModel(equalizerModel);
                                            }
                                            updateSeekbars();
                                        }
                                        break;
                                    }
                                }
                            }
                        })
                        .show();
            }
        });
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Get the name of equalizer one would like to save under
                final EditText input = new EditText(activity);
                // Starts with a default name, selected on focus so typing replaces it.
                String newEqualizerName = activity.getString(R.string.equalizer);
                input.setText(newEqualizerName);
                input.setSelectAllOnFocus(true);
                input.setSingleLine(true);

                new AlertDialog.Builder(activity)
                        .setTitle(activity.getString(R.string.new_equalizer))
                        .setMessage(activity.getString(R.string.new_equalizer_message))
                        .setView(input)
                        .setPositiveButton(activity.getString(R.string.create), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String value = input.getText().toString();
                                OptionDataAccess oda = new OptionDataAccess(activity.getApplicationContext());
                                //Load it if it already exists
                                EqualizerModel newEqualizer = oda.getEqualizerByName(value);
                                if (newEqualizer == null) {
                                    newEqualizer = new EqualizerModel();
                                }
                                //Copy the current setting to the new equalizer
                                newEqualizer.setBassBoost(equalizerModel.getBassBoost());
                                newEqualizer.setBands(equalizerModel.getBands());
                                newEqualizer.setName(value);
                                // An id of 0 marks a model not yet stored; after inserting, the
                                // model is read back by name so equalizerModel carries its
                                // database id.
                                if (newEqualizer.getId() == 0) {
                                    oda.insert(newEqualizer);
                                    equalizerModel = oda.getEqualizerByName(value);
                                } else {
                                    oda.update(newEqualizer);
                                    equalizerModel = newEqualizer;
                                }
                                setEqualizerNameView();
                                MainActivity.options.setOption("currentEqualizerId", equalizerModel.getId());
                            }
                        })
                        .setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                //Do nothing
                            }
                        })
                        .show();
            }
        });
        resetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OptionDataAccess oda = new OptionDataAccess(activity.getApplicationContext());
                // Reset always targets the manual equalizer, making it current and zeroing its
                // bass boost and every band before storing it.
                equalizerModel = oda.getEqualizerById(MainActivity.options.getOption("manualEqualizedId"));
                setEqualizerNameView();
                MainActivity.options.setOption("currentEqualizerId", MainActivity.options.getOption("manualEqualizedId"));
                
                equalizerModel.setBassBoost(0);
                for (int i=0; i<equalizerModel.getBands().size(); i++) {
                    equalizerModel.getBands().set(i, 0);
                }
                oda.update(equalizerModel);
                if (MainActivity.options.getOption("enableEqualizer") == 1) {
                    musicService.setEqualizerModel(equalizerModel);
                }
                updateSeekbars();
            }
        });
        // The dialog is shown first and its content replaced by the inflated view afterwards; the
        // width is set on the window once the dialog exists.
        dialog = new AlertDialog.Builder(this.activity).show();
        dialog.setContentView(this.popupView);
        // The popup's own effects are only read while it shows, so they are released with it.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Release runs on every dismissal, whether from Cancel, Close or closing the
                // dialog another way.
                equalizer.release();
                bassBoost.release();
            }
        });
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = (int)activity.getResources().getDimension(R.dimen.eq_width);
        dialog.getWindow().setAttributes(params);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Revert to the initial equalizer at the start of this dialog
                equalizerModel = initialEqualizer;
                OptionDataAccess oda = new OptionDataAccess(activity.getApplicationContext());
                oda.update(equalizerModel);
                if (MainActivity.options.getOption("enableEqualizer") == 1) {
                    musicService.setEqualizerModel(equalizerModel);
                }
                MainActivity.options.setOption("currentEqualizerId", equalizerModel.getId());

                dialog.dismiss();
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing keeps every change, since each edit has already been written to the
                // database as it was made.
                dialog.dismiss();
            }
        });
    }
}
