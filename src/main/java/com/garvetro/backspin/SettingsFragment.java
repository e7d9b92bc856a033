/*
 * Builds the settings screen as a list whose rows are bound from a fixed array of setting keys.
 * The inner adapter reuses one row layout for every key and hands each row to a binder that shows
 * either a switch (with an optional radio group) or a button, sets the label text and theme
 * colors, and attaches listeners. Switch rows read their starting state from the shared
 * MainActivity.options store and write 1 or 0 back on change. Most switch rows are gated on a
 * locally recorded purchase: without one they open a purchase dialog and force the switch back
 * off. Button rows start a library rescan on a worker thread behind a progress dialog, open
 * playlist import or export dialogs, or switch to the folder-exclusion tab.
 */
package com.garvetro.backspin;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.garvetro.backspin.dataAccess.SongDataAccess;
import com.garvetro.backspin.models.Fragments;
import com.garvetro.backspin.utilities.FileAccess;
import com.garvetro.backspin.utilities.Purchases;
import com.garvetro.backspin.utilities.Utilities;

/**
 * Every binder casts getActivity() to MainActivity to read theme colors, open dialogs or change
 * tabs, so this fragment must be hosted by a MainActivity.
 */
public class SettingsFragment extends Fragment {

  /**
   * Holds the layout inflated in onCreateView, which is also the view returned to the framework.
   */
  private View rootView;
  /**
   * Sets the row order of the list. Each key needs a matching branch in
   * SettingsArrayAdapter.getView, or its row is left unbound. The nine switch keys double as the
   * option names read and written through MainActivity.options. The last four (rescan,
   * importPlaylists, exportPlaylists, excludeFolders) are action rows that show a button instead.
   */
  private String[] settingsArray = new String[] {
      "disableTutorial", "keepScreenBright", "disappearingControls", "doubleTap", "hideDuplicateSongs",
          "smartShuffle", "consolidateArtists", "albumMinSongs", "useLightTheme", "rescan",
          "importPlaylists", "exportPlaylists", "excludeFolders"
  };

  /**
   * Binds the tutorial switch, which has no purchase gate. Unlike the other switch rows, the
   * stored value must equal exactly 1 to show as on, so a stored 2 would restore as off.
   */
  void disableTutorial (final View view) {
    final Switch toggleButton = (Switch) view.findViewById(R.id.toggle_BTN);
    final TextView textView = (TextView) view.findViewById(R.id.label_TV);
    final TextView subTextView = (TextView) view.findViewById(R.id.label_subtext_TV);
    final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.setting_item_RG);
    Button button = (Button) view.findViewById(R.id.button_BTN);

    // Each widget this row does not use is hidden here, because ListView recycles rows and a
    // reused row may still show the switch, button or radio group of the setting it last held.
    toggleButton.setVisibility(View.VISIBLE);
    button.setVisibility(View.GONE);
    radioGroup.setVisibility(View.GONE);
    subTextView.setVisibility(View.GONE);
    textView.setTextColor(((MainActivity) getActivity()).getThemeColor(R.attr.text_primary));
    subTextView.setTextColor(((MainActivity) getActivity()).getThemeColor(R.attr.text_primary));

    textView.setText(R.string.disable_tutorial);
    // Removing the listener before setChecked keeps the restore from firing whatever listener the
    // recycled row last carried, which could write a different setting's option.
    toggleButton.setOnCheckedChangeListener(null);
    toggleButton.setChecked(MainActivity.options.getOption("disableTutorial") == 1);

    // Writes 1 when switched on and 0 when off. The value is read again the next time this row is
    // bound.
    toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
          MainActivity.options.setOption("disableTutorial", 1);
        } else {
          MainActivity.options.setOption("disableTutorial", 0);
        }
      }
    });
  }

  /**
   * Binds the keep-screen-on switch. Both labels are dimmed to the secondary text color while no
   * purchase is recorded locally, the same signal the other gated rows use.
   */
  void setScreenBrightView (final View view) {
    final Switch toggleButton = (Switch) view.findViewById(R.id.toggle_BTN);
    final TextView textView = (TextView) view.findViewById(R.id.label_TV);
    final TextView subTextView = (TextView) view.findViewById(R.id.label_subtext_TV);
    final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.setting_item_RG);
    Button button = (Button) view.findViewById(R.id.button_BTN);

    toggleButton.setVisibility(View.VISIBLE);
    button.setVisibility(View.GONE);
    radioGroup.setVisibility(View.GONE);
    subTextView.setVisibility(View.GONE);
    if (Purchases.hasPurchasedLocal(this.getActivity())) {
      textView.setTextColor(((MainActivity) getActivity()).getThemeColor(R.attr.text_primary));
      subTextView.setTextColor(((MainActivity) getActivity()).getThemeColor(R.attr.text_primary));
    } else {
      textView.setTextColor(((MainActivity) getActivity()).getThemeColor(R.attr.text_secondary));
      subTextView.setTextColor(((MainActivity) getActivity()).getThemeColor(R.attr.text_secondary));
    }

    textView.setText(R.string.keep_screen_bright);

    // Detaching first keeps the restore below from firing a recycled row's listener, or this row's
    // own, which would show the purchase dialog when no purchase is recorded.
    toggleButton.setOnCheckedChangeListener(null);
    // Any positive stored value restores the switch as on, so both 1 and larger values show as
    // checked.
    if (MainActivity.options.getOption("keepScreenBright") > 0) {
      toggleButton.setChecked(true);
    } else {
      toggleButton.setChecked(false);
    }

    // With a purchase recorded, a change takes effect at once: the window flag is added or cleared
    // on the current activity, so the screen-on behavior follows the switch without re-entering
    // the screen.
    toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged (CompoundButton compoundButton, boolean isChecked) {
        if (Purchases.hasPurchasedLocal(SettingsFragment.this.getActivity())) {
          if (isChecked) {
            MainActivity.options.setOption("keepScreenBright", 1);
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          } else {
            MainActivity.options.setOption("keepScreenBright", 0);
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          }
        } else {
          // Without a recorded purchase, the dialog opens with this feature's key and
          // keepScreenBright is not written, so the option keeps the value it held before the tap.
          new PurchaseAlertDialog((MainActivity) getActivity()).show("keep_screen_bright");
          // set state to false, prevent triggering of events
          toggleButton.setOnCheckedChangeListener(null);
          toggleButton.setChecked(false);
          // Reattaches this same anonymous listener, so the next tap runs the purchase check
          // again.
          toggleButton.setOnCheckedChangeListener(this);
        }
      }
    });
  }

  /**
   * Binds the auto-hide controls switch. It is never purchase-gated, always shows its subtext, and
   * keeps its labels in the primary color.
   */
  void setDisappearingControlsView (final View view) {
    final Switch toggleButton = (Switch) view.findViewById(R.id.toggle_BTN);
    final TextView textView = (TextView) view.findViewById(R.id.label_TV);
    final TextView subtextView = (TextView) view.findViewById(R.id.label_subtext_TV);
    final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.setting_item_RG);
    Button button = (Button) view.findViewById(R.id.button_BTN);

    toggleButton.setVisibility(View.VISIBLE);
    button.setVisibility(View.GONE);
    radioGroup.setVisibility(View.GONE);

    textView.setText(R.string.hide_controls);
    subtextView.setText(R.string.hide_controls_subtext);
    subtextView.setVisibility(View.VISIBLE);
    textView.setTextColor(((MainActivity) getActivity()).getThemeColor(R.attr.text_primary));
    subtextView.setTextColor(((MainActivity) getActivity()).getThemeColor(R.attr.text_primary));

    toggleButton.setOnCheckedChangeListener(null);
    if (MainActivity.options.getOption("disappearingControls") > 0) {
      toggleButton.setChecked(true);
    } else {
      toggleButton.setChecked(false);
    }

    toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged (CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
          MainActivity.options.setOption("disappearingControls", 1);
        } else {
          // Switching off writes 0 and then re-anchors the activity's middle container above the
          // bottom bar. Switching on only stores 1 and changes no layout here.
          MainActivity.options.setOption("disappearingControls", 0);

          // put the middle container back above the bottom bar
          View middleContainer = getActivity().findViewById(R.id.middleContainer);
          RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) middleContainer.getLayoutParams();
          // Passing 0 as the anchor removes the ALIGN_PARENT_BOTTOM rule, so the ABOVE rule alone
          // decides where the container's bottom edge sits.
          params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
          params.addRule(RelativeLayout.ABOVE, R.id.bottomBar);
          // The params are set back on the view so the edited rules request a new layout pass.
          middleContainer.setLayoutParams(params);
        }
      }
    });
  }

  /**
   * Binds the double-tap switch together with a two-choice radio group. subDoubleTap stores the
   * chosen position, 0 for library only and 1 for all views, and that number is used directly as
   * the radio button index.
   */
  void setDoubleTapView (final View view) {
    final String[] subOptionsArray = new String[] {
        getResources().getString(R.string.settings_library_only),
            getResources().getString(R.string.settings_all_views)
    };
    final Switch toggleButton = (Switch) view.findViewById(R.id.toggle_BTN);
    final TextView textView = (TextView) view.findViewById(R.id.label_TV);
    final TextView subTextView = (TextView) view.findViewById(R.id.label_subtext_TV);
    final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.setting_item_RG);
    Button button = (Button) view.findViewById(R.id.button_BTN);

    toggleButton.setVisibility(View.VISIBLE);
    button.setVisibility(View.GONE);
    subTextView.setVisibility(View.GONE);

    textView.setText(R.string.double_tap);
    // Double tap is gated like the other premium rows, so both labels are dimmed when no purchase
    // is recorded.
    if (Purchases.hasPurchasedLocal(SettingsFragment.this.getActivity())) {
      textView.setTextColor(((MainActivity) getActivity()).getThemeColor(R.attr.text_primary));
      subTextView.setTextColor(((MainActivity) getActivity()).getThemeColor(R.attr.text_primary));
    } else {
      textView.setTextColor(((MainActivity) getActivity()).getThemeColor(R.attr.text_secondary));
      subTextView.setTextColor(((MainActivity) getActivity()).getThemeColor(R.attr.text_secondary));
    }

    // Radio buttons are added only to an empty group. Without this check, a recycled row that
    // already holds the two buttons would gain two more on every bind (2, then 4, then 6), and the
    // stored index would no longer match the visible choice.
    if (radioGroup.getChildCount() == 0) {
      for (int i = 0; i < subOptionsArray.length; i++) {
        RadioButton thisButton = new RadioButton(getActivity());
        LinearLayout.LayoutParams radioGroupParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        thisButton.setText(subOptionsArray[i]);
        thisButton.setTextColor(((MainActivity) getActivity()).getThemeColor(R.attr.text_primary));
        // Inserting at position i keeps child order equal to array order, so child 0 is library
        // only and child 1 is all views.
        radioGroup.addView(thisButton, i, radioGroupParams);
      }
    }

    // Detaching first keeps the restore below from firing a recycled row's listener. Only this row
    // sets a radio group listener, so checking the stored radio button writes the same
    // subDoubleTap value back.
    toggleButton.setOnCheckedChangeListener(null);
    // When the option is on, the button at index subDoubleTap is checked and the group is shown.
    // For example, a stored 1 checks the all-views button.
    if (MainActivity.options.getOption("doubleTap") > 0) {
      toggleButton.setChecked(true);
      ((RadioButton) radioGroup.getChildAt(MainActivity.options.getOption("subDoubleTap"))).setChecked(true);
      radioGroup.setVisibility(View.VISIBLE);
    } else {
      toggleButton.setChecked(false);
    }

    // With a purchase, turning on checks the stored radio choice before showing the group, so the
    // group appears with a selection. Turning off hides the group but leaves subDoubleTap
    // unchanged, so the old choice returns when the switch is turned on again.
    toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged (CompoundButton compoundButton, boolean isChecked) {
        if (Purchases.hasPurchasedLocal(SettingsFragment.this.getActivity())) {
          if (isChecked) {
            MainActivity.options.setOption("doubleTap", 1);
            RadioButton rb = (RadioButton) radioGroup.getChildAt(MainActivity.options.getOption("subDoubleTap"));
            rb.setChecked(true);
            radioGroup.setVisibility(View.VISIBLE);
          } else {
            MainActivity.options.setOption("doubleTap", 0);
            radioGroup.setVisibility(View.GONE);
          }
        } else {
          // Opens the purchase dialog with the double-tap key. Neither doubleTap nor subDoubleTap
          // is written on this path.
          new PurchaseAlertDialog((MainActivity) getActivity()).show("double_tap_to_play");
          // set state to false, prevent triggering of events
          toggleButton.setOnCheckedChangeListener(null);
          toggleButton.setChecked(false);
          // Puts this listener back so the purchase check stays active for the next tap.
          toggleButton.setOnCheckedChangeListener(this);
        }
      }
    });

    // Maps the selection back to a stored number by testing only child 0: if it is checked, 0 is
    // stored; otherwise 1 is stored, so any other checked child counts as all views. The i
    // argument is the checked button's view id, not its position, so it cannot serve as the stored
    // index.
    radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged (RadioGroup radioGroup, int i) {
        if (((RadioButton) radioGroup.getChildAt(0)).isChecked()) {
          MainActivity.options.setOption("subDoubleTap", 0);
        } else {
          MainActivity.options.setOption("subDoubleTap", 1);
        }
      }
    });
  }

  /**
   * Binds the purchase-gated switch for hiding duplicate songs. On change it only stores 1 or 0,
   * and the subtext explaining the option is always shown.
   */
  void setHideDuplicateView (final View view) {
    final Switch toggleButton = (Switch) view.findViewById(R.id.toggle_BTN);
    final TextView textView = (TextView) view.findViewById(R.id.label_TV);
    final TextView subtextView = (TextView) view.findViewById(R.id.label_subtext_TV);
    final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.setting_item_RG);
    Button button = (Button) view.findViewById(R.id.button_BTN);

    toggleButton.setVisibility(View.VISIBLE);
    button.setVisibility(View.GONE);
    radioGroup.setVisibility(View.GONE);

    textView.setText(R.string.settings_remove_doubles);
    subtextView.setText(R.string.settings_remove_doubles_subtext);
    subtextView.setVisibility(View.VISIBLE);

    // The listener is detached before the colors and the stored state are applied, so the restore
    // below does not run a purchase check or write an option.
    toggleButton.setOnCheckedChangeListener(null);
    if(Purchases.hasPurchasedLocal(getActivity())){
      textView.setTextColor(((MainActivity) getActivity()).getThemeColor(R.attr.text_primary));
      subtextView.setTextColor(((MainActivity) getActivity()).getThemeColor(R.attr.text_primary));
    }else{
      textView.setTextColor(((MainActivity) getActivity()).getThemeColor(R.attr.text_secondary));
      subtextView.setTextColor(((MainActivity) getActivity()).getThemeColor(R.attr.text_secondary));
    }

    if (MainActivity.options.getOption("hideDuplicateSongs") > 0) {
      toggleButton.setChecked(true);
    } else {
      toggleButton.setChecked(false);
    }

    toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged (CompoundButton compoundButton, boolean isChecked) {
        if (Purchases.hasPurchasedLocal(getActivity())) {
          if (isChecked) {
            MainActivity.options.setOption("hideDuplicateSongs", 1);
          } else {
            MainActivity.options.setOption("hideDuplicateSongs", 0);
          }
        } else {
          // Opens the purchase dialog with the duplicate-songs key. hideDuplicateSongs keeps
          // whatever value it held before.
          new PurchaseAlertDialog((MainActivity) getActivity()).show("hide_duplicate_songs");
          // set state to false, prevent triggering of events
          toggleButton.setOnCheckedChangeListener(null);
          toggleButton.setChecked(false);
          toggleButton.setOnCheckedChangeListener(this);
        }
      }
    });
  }

  /**
   * Binds the purchase-gated smart shuffle switch with its explanatory subtext. On change it
   * stores only 1 or 0 and touches nothing else.
   */
  void setSmartShuffleView (final View view) {
    final Switch toggleButton = (Switch) view.findViewById(R.id.toggle_BTN);
    final TextView textView = (TextView) view.findViewById(R.id.label_TV);
    final TextView subtextView = (TextView) view.findViewById(R.id.label_subtext_TV);
    final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.setting_item_RG);
    Button button = (Button) view.findViewById(R.id.button_BTN);

    toggleButton.setVisibility(View.VISIBLE);
    button.setVisibility(View.GONE);
    radioGroup.setVisibility(View.GONE);

    textView.setText(R.string.settings_smart_shuffle);
    subtextView.setText(R.string.settings_smart_shuffle_subtext);
    subtextView.setVisibility(View.VISIBLE);

    toggleButton.setOnCheckedChangeListener(null);
    if(Purchases.hasPurchasedLocal(getActivity())){
      textView.setTextColor(((MainActivity) getActivity()).getThemeColor(R.attr.text_primary));
      subtextView.setTextColor(((MainActivity) getActivity()).getThemeColor(R.attr.text_primary));
    }else{
      textView.setTextColor(((MainActivity) getActivity()).getThemeColor(R.attr.text_secondary));
      subtextView.setTextColor(((MainActivity) getActivity()).getThemeColor(R.attr.text_secondary));
    }

    if (MainActivity.options.getOption("smartShuffle") > 0) {
      toggleButton.setChecked(true);
    } else {
      toggleButton.setChecked(false);
    }

    toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged (CompoundButton compoundButton, boolean isChecked) {
        if (Purchases.hasPurchasedLocal(getActivity())) {
          if (isChecked) {
            MainActivity.options.setOption("smartShuffle", 1);
          } else {
            MainActivity.options.setOption("smartShuffle", 0);
          }
        } else {
          // Without a purchase, the smart shuffle dialog opens and the stored option is left as it
          // was.
          new PurchaseAlertDialog((MainActivity) getActivity()).show("smart_shuffle");
          // set state to false, prevent triggering of events
          toggleButton.setOnCheckedChangeListener(null);
          toggleButton.setChecked(false);
          toggleButton.setOnCheckedChangeListener(this);
        }
      }
    });
  }

  /**
   * Binds the purchase-gated switch that consolidates artists. It follows the same restore, store
   * and revert steps as the other gated rows, under the consolidateArtists key.
   */
  void setConsolidateArtistView (final View view) {
    final Switch toggleButton = (Switch) view.findViewById(R.id.toggle_BTN);
    final TextView textView = (TextView) view.findViewById(R.id.label_TV);
    final TextView subtextView = (TextView) view.findViewById(R.id.label_subtext_TV);
    final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.setting_item_RG);
    Button button = (Button) view.findViewById(R.id.button_BTN);

    toggleButton.setVisibility(View.VISIBLE);
    button.setVisibility(View.GONE);
    radioGroup.setVisibility(View.GONE);

    textView.setText(R.string.consolidate_artists);
    subtextView.setText(R.string.consolidate_artists_subtext);
    subtextView.setVisibility(View.VISIBLE);

    toggleButton.setOnCheckedChangeListener(null);
    if(Purchases.hasPurchasedLocal(getActivity())){
      textView.setTextColor(((MainActivity) getActivity()).getThemeColor(R.attr.text_primary));
      subtextView.setTextColor(((MainActivity) getActivity()).getThemeColor(R.attr.text_primary));
    }else{
      textView.setTextColor(((MainActivity) getActivity()).getThemeColor(R.attr.text_secondary));
      subtextView.setTextColor(((MainActivity) getActivity()).getThemeColor(R.attr.text_secondary));
    }

    if (MainActivity.options.getOption("consolidateArtists") > 0) {
      toggleButton.setChecked(true);
    } else {
      toggleButton.setChecked(false);
    }

    toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged (CompoundButton compoundButton, boolean isChecked) {
        if (Purchases.hasPurchasedLocal(getActivity())) {
          if (isChecked) {
            MainActivity.options.setOption("consolidateArtists", 1);
          } else {
          MainActivity.options.setOption("consolidateArtists", 0);
          }
        } else {
          // Opens the purchase dialog with the consolidate-artists key, then the lines below force
          // the switch back off without storing anything.
          new PurchaseAlertDialog((MainActivity) getActivity()).show("consolidate_artists");
          // set state to false, prevent triggering of events
          toggleButton.setOnCheckedChangeListener(null);
          toggleButton.setChecked(false);
          toggleButton.setOnCheckedChangeListener(this);
        }
      }
    });
  }

  /**
   * Binds the purchase-gated switch for the minimum album size. It has a label only, because the
   * subtext is hidden for this row.
   */
  void setAlbumMinView (final View view) {
    final Switch toggleButton = (Switch) view.findViewById(R.id.toggle_BTN);
    final TextView textView = (TextView) view.findViewById(R.id.label_TV);
    final TextView subtextView = (TextView) view.findViewById(R.id.label_subtext_TV);
    final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.setting_item_RG);
    Button button = (Button) view.findViewById(R.id.button_BTN);

    toggleButton.setVisibility(View.VISIBLE);
    button.setVisibility(View.GONE);
    radioGroup.setVisibility(View.GONE);

    textView.setText(R.string.album_min_songs);

    subtextView.setVisibility(View.GONE);

    toggleButton.setOnCheckedChangeListener(null);
    if(Purchases.hasPurchasedLocal(getActivity())){
      textView.setTextColor(((MainActivity) getActivity()).getThemeColor(R.attr.text_primary));
      subtextView.setTextColor(((MainActivity) getActivity()).getThemeColor(R.attr.text_primary));
    }else{
      textView.setTextColor(((MainActivity) getActivity()).getThemeColor(R.attr.text_secondary));
      subtextView.setTextColor(((MainActivity) getActivity()).getThemeColor(R.attr.text_secondary));
    }

    if (MainActivity.options.getOption("albumMinSongs") > 0) {
      toggleButton.setChecked(true);
    } else {
      toggleButton.setChecked(false);
    }

    toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged (CompoundButton compoundButton, boolean isChecked) {
        if (Purchases.hasPurchasedLocal(getActivity())) {
          if(isChecked){
            MainActivity.options.setOption("albumMinSongs", 1);
          }else{
            MainActivity.options.setOption("albumMinSongs", 0);
          }
        } else {
          // Opens the purchase dialog with the minimum-album-size key. albumMinSongs is not
          // written when no purchase is recorded.
          new PurchaseAlertDialog((MainActivity) getActivity()).show("minimum_album_size");
          // set state to false, prevent triggering of events
          toggleButton.setOnCheckedChangeListener(null);
          toggleButton.setChecked(false);
          toggleButton.setOnCheckedChangeListener(this);
        }
      }
    });


  }

  /**
   * Binds the purchase-gated light theme switch. A change stores the choice, sets the matching
   * style on the application context, and recreates the activity so its views are inflated again
   * under the new theme.
   */
  void setLightTheme (final View view) {
    final Switch toggleButton = (Switch) view.findViewById(R.id.toggle_BTN);
    final TextView textView = (TextView) view.findViewById(R.id.label_TV);
    final TextView subtextView = (TextView) view.findViewById(R.id.label_subtext_TV);
    final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.setting_item_RG);
    Button button = (Button) view.findViewById(R.id.button_BTN);

    toggleButton.setVisibility(View.VISIBLE);
    button.setVisibility(View.GONE);
    radioGroup.setVisibility(View.GONE);

    textView.setText(R.string.use_light_theme);
    subtextView.setVisibility(View.GONE);

    toggleButton.setOnCheckedChangeListener(null);

    if(Purchases.hasPurchasedLocal(getActivity())){
      textView.setTextColor(((MainActivity) getActivity()).getThemeColor(R.attr.text_primary));
      subtextView.setTextColor(((MainActivity) getActivity()).getThemeColor(R.attr.text_primary));
    }else{
      textView.setTextColor(((MainActivity) getActivity()).getThemeColor(R.attr.text_secondary));
      subtextView.setTextColor(((MainActivity) getActivity()).getThemeColor(R.attr.text_secondary));
    }

    if (MainActivity.options.getOption("useLightTheme") > 0) {
      toggleButton.setChecked(true);
    } else {
      toggleButton.setChecked(false);
    }

    toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged (CompoundButton compoundButton, boolean isChecked) {

        if (Purchases.hasPurchasedLocal(getActivity())) {
          if (isChecked) {
            MainActivity.options.setOption("useLightTheme", 1);
            // The style is set on the application context rather than on this row's view, so it is
            // not tied to the activity that is about to be recreated.
            view.getContext().getApplicationContext().setTheme(R.style.LightTheme);
          } else {
            MainActivity.options.setOption("useLightTheme", 0);
            view.getContext().getApplicationContext().setTheme(R.style.DarkTheme);
          }
          // Runs in both directions and only after the option is written, so the value is already
          // stored when the activity restarts.
          getActivity().recreate();
        } else {
          new PurchaseAlertDialog((MainActivity) getActivity()).show("light_theme");
          // set state to false, prevent triggering of events
          toggleButton.setOnCheckedChangeListener(null);
          toggleButton.setChecked(false);
          toggleButton.setOnCheckedChangeListener(this);
        }
      }
    });
  }

  /**
   * Binds the action row that rescans the device for songs. The button opens a confirmation
   * dialog, and only the positive choice starts any work.
   */
  void rescanLibrary (View view) {
    final Switch toggleButton = (Switch) view.findViewById(R.id.toggle_BTN);
    final TextView textView = (TextView) view.findViewById(R.id.label_TV);
    final TextView subtextView = (TextView) view.findViewById(R.id.label_subtext_TV);
    final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.setting_item_RG);
    Button button = (Button) view.findViewById(R.id.button_BTN);

    toggleButton.setVisibility(View.GONE);
    button.setVisibility(View.VISIBLE);
    radioGroup.setVisibility(View.GONE);

    textView.setText(R.string.rescan_library);
    subtextView.setText(R.string.rescan_library_subtext);
    subtextView.setVisibility(View.VISIBLE);

    // Action rows are not purchase-gated, so their labels always use the primary text color.
    textView.setTextColor(((MainActivity) getActivity()).getThemeColor(R.attr.text_primary));
    subtextView.setTextColor(((MainActivity) getActivity()).getThemeColor(R.attr.text_primary));

    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick (View view) {
        new AlertDialog.Builder(getActivity())
            .setTitle(getString(R.string.rescan_library))
            .setMessage(getString(R.string.rescan_library_confirmation_subtext))
            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
              @Override
              public void onClick (DialogInterface dialogInterface, int i) {
                // The progress fragment cannot be dismissed by the user and is retained across
                // configuration changes, so the instance handed to the scan stays the one on
                // screen after a rotation.
                final ImportProgressFragment progressFragment = new ImportProgressFragment();
                progressFragment.setCancelable(false);
                progressFragment.setRetainInstance(true);

                // The scan runs off the main thread, with the progress fragment and resources
                // passed in. When it returns, the dialog is dismissed only if it is still showing.
                // dismissAllowingStateLoss is used so the call does not throw if the activity has
                // already saved its state.
                Thread thread = new Thread(new Runnable() {
                  @Override
                  public void run () {
                    FileAccess.findAndSaveSongData(getActivity(), progressFragment, getResources());
                    if (progressFragment.getDialog().isShowing()) {
                      progressFragment.dismissAllowingStateLoss();
                    }
                  }
                });

                new SongDataAccess(getActivity().getApplicationContext());

                progressFragment.show(getFragmentManager(), "importDialog");
                // Running the pending transaction right away means the fragment has created its
                // dialog before the thread starts. Otherwise a fast scan could call getDialog()
                // before any dialog exists.
                getFragmentManager().executePendingTransactions();
                thread.start();
              }
            })
            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
              // Cancel only closes the confirmation dialog; nothing is scanned or stored.
              @Override
              public void onClick (DialogInterface dialogInterface, int i) {
              }
            }).show();
      }
    });
  }

  /**
   * Binds the playlist import action row. The button label and subtext are set on each bind, and a
   * tap opens the Android playlist import dialog with the current activity.
   */
  void importPlaylists (View view) {
    final Switch toggleButton = (Switch) view.findViewById(R.id.toggle_BTN);
    final TextView textView = (TextView) view.findViewById(R.id.label_TV);
    final TextView subtextView = (TextView) view.findViewById(R.id.label_subtext_TV);
    final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.setting_item_RG);
    Button button = (Button) view.findViewById(R.id.button_BTN);

    toggleButton.setVisibility(View.GONE);
    button.setVisibility(View.VISIBLE);
    button.setText("Import");
    radioGroup.setVisibility(View.GONE);

    textView.setText(R.string.import_android_playlists);
    subtextView.setText("Backspin manages playlists separately from Android. " +
        "You can import some or all playlists.");
    subtextView.setVisibility(View.VISIBLE);

    textView.setTextColor(((MainActivity) getActivity()).getThemeColor(R.attr.text_primary));
    subtextView.setTextColor(((MainActivity) getActivity()).getThemeColor(R.attr.text_primary));

    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick (View view) {
        new AndroidPlaylistImportDialog(getActivity()).show();
      }
    });
  }

  /**
   * Binds the playlist export action row. A tap opens the export dialog, and the subtext warns
   * that Android playlists with the same name are overwritten.
   */
  void exportPlaylists (View view) {
    final Switch toggleButton = (Switch) view.findViewById(R.id.toggle_BTN);
    final TextView textView = (TextView) view.findViewById(R.id.label_TV);
    final TextView subtextView = (TextView) view.findViewById(R.id.label_subtext_TV);
    final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.setting_item_RG);
    Button button = (Button) view.findViewById(R.id.button_BTN);

    toggleButton.setVisibility(View.GONE);
    button.setVisibility(View.VISIBLE);
    button.setText("Export");
    radioGroup.setVisibility(View.GONE);

    textView.setText(R.string.export_android_playlists);
    subtextView.setText("You can choose which playlists to export; playlists " +
        "with the same name will be overwritten in the Android system.");
    subtextView.setVisibility(View.VISIBLE);

    textView.setTextColor(((MainActivity) getActivity()).getThemeColor(R.attr.text_primary));
    subtextView.setTextColor(((MainActivity) getActivity()).getThemeColor(R.attr.text_primary));

    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick (View view) {
        new AndroidPlaylistExportDialog(getActivity()).show();
      }
    });
  }

  /**
   * Binds the row that leads to folder exclusion. Its button opens no dialog; instead it asks
   * MainActivity to switch to the exclude-folders tab.
   */
  void excludeFolders (View view) {
    final Switch toggleButton = (Switch) view.findViewById(R.id.toggle_BTN);
    final TextView textView = (TextView) view.findViewById(R.id.label_TV);
    final TextView subtextView = (TextView) view.findViewById(R.id.label_subtext_TV);
    final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.setting_item_RG);
    Button button = (Button) view.findViewById(R.id.button_BTN);

    toggleButton.setVisibility(View.GONE);
    button.setVisibility(View.VISIBLE);
    button.setText("Exclude Folders");
    radioGroup.setVisibility(View.GONE);

    textView.setText(R.string.select_folders);
    subtextView.setText("You can choose which folders get imported into your Backspin library.");
    subtextView.setVisibility(View.VISIBLE);

    textView.setTextColor(((MainActivity) getActivity()).getThemeColor(R.attr.text_primary));
    subtextView.setTextColor(((MainActivity) getActivity()).getThemeColor(R.attr.text_primary));

    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick (View view) {
        ((MainActivity) getActivity()).changeTab(Fragments.EXCLUDE_FOLDERS, true);
      }
    });
  }

  /**
   * Registers this screen as the current tab, inflates the list and binds it to settingsArray,
   * then adjusts views that belong to the activity layout rather than to this fragment.
   */
  @Override
  public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ((MainActivity) getActivity()).changeTab(Fragments.SETTINGS, false);

    rootView = inflater.inflate(R.layout.fragment_settings, container, false);
    ListView listView = (ListView) rootView.findViewById(R.id.settingsLV);
    listView.setAdapter(new SettingsArrayAdapter(getActivity(), R.layout.item_setting, settingsArray));

    // The middle container lives in the activity layout, so it is looked up through getActivity()
    // rather than through rootView.
    getActivity().findViewById(R.id.middleContainer).setVisibility(View.VISIBLE);
    // On a portrait phone the top area is reduced to the navigation strip: the back button, label,
    // album art and menu icon are hidden, and only topNav is shown.
    if (Utilities.isPortraitPhone(getResources())) {
      View topNavSV = getActivity().findViewById(R.id.topNav);
      View topLabelSV = getActivity().findViewById(R.id.topLabelSV);
      View backBtn = getActivity().findViewById(R.id.pathBackBtnRL);
      ImageView topNavAlbumArt = (ImageView) getActivity().findViewById(R.id.topLabelAlbumIV);
      View topNavMenu = getActivity().findViewById(R.id.topNavMenuIV);

      backBtn.setVisibility(View.GONE);
      topLabelSV.setVisibility(View.GONE);
      topNavAlbumArt.setVisibility(View.GONE);
      topNavMenu.setVisibility(View.GONE);
      topNavSV.setVisibility(View.VISIBLE);
    }

    return rootView;
  }

  /**
   * Binds each settings key to a recycled row. It keeps its own array instead of handing it to
   * ArrayAdapter, so getCount is overridden to report how many rows to draw.
   */
  public class SettingsArrayAdapter extends ArrayAdapter<String> {

    String[] data;
    int resource;

    /**
     * The data array is not passed to super, so ArrayAdapter itself holds no items, while getView
     * and getCount read data directly.
     */
    public SettingsArrayAdapter (Context context, int resource, String[] data) {
      super(context, resource);
      this.data = data;
      this.resource = resource;
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent) {
      // A new row is inflated only when the ListView offers none to recycle. Inflating with a null
      // parent leaves the root without layout params taken from the list.
      if (convertView == null) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getBaseContext()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(resource, null);
      }

      TextView labelTV = (TextView) convertView.findViewById(R.id.label_TV);
      TextView subtextTV = (TextView) convertView.findViewById(R.id.label_subtext_TV);

      // Fonts are set on every bind, regular weight for the label and light weight for the
      // subtext, before the setting-specific binder runs.
      labelTV.setTypeface(Utilities.getTypeface(Utilities.FontWeight.REGULAR, getActivity()));
      subtextTV.setTypeface(Utilities.getTypeface(Utilities.FontWeight.LIGHT, getActivity()));

      // Picks the binder for the key at this position. Each binder sets the row's visible widgets,
      // text, colors and listeners for that one setting, overwriting what a recycled row carried.
      if (data[position] == "keepScreenBright") {
        setScreenBrightView(convertView);
      } else if (data[position] == "disappearingControls") {
        setDisappearingControlsView(convertView);
      } else if (data[position] == "doubleTap") {
        setDoubleTapView(convertView);
      } else if (data[position] == "consolidateArtists") {
        setConsolidateArtistView(convertView);
      } else if (data[position] == "albumMinSongs") {
        setAlbumMinView(convertView);
      } else if(data[position] == "smartShuffle"){
        setSmartShuffleView(convertView);
      } else if(data[position] == "hideDuplicateSongs"){
        setHideDuplicateView(convertView);
      } else if (data[position] == "useLightTheme") {
        setLightTheme(convertView);
      } else if (data[position] == "rescan") {
        rescanLibrary(convertView);
      } else if (data[position] == "disableTutorial") {
        disableTutorial(convertView);
      } else if (data[position] == "importPlaylists") {
        importPlaylists(convertView);
      } else if (data[position] == "exportPlaylists") {
        exportPlaylists(convertView);
      } else if (data[position] == "excludeFolders") {
        excludeFolders(convertView);
      }

      return convertView;
    }

    /**
     * Reports the length of data, for example 13 rows for settingsArray, because the superclass
     * item list is empty.
     */
    @Override
    public int getCount () {
      return data.length;
    }
  }
}
