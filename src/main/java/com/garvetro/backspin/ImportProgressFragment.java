/*
 * Hosts a non-cancelable horizontal ProgressDialog, titled importing_songs with a maximum of 100
 * by default. It copies max and progress back into fields when its view is destroyed, so a
 * recreated dialog resumes from them.
 */
package com.garvetro.backspin;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.os.Bundle;

public class ImportProgressFragment extends DialogFragment
{
	private ProgressDialog dialog;
	private int max;
	private int progress = 0;
	private int title;
	private boolean isShowing;
	
	public ImportProgressFragment() {
		max = 100;
		title = R.string.importing_songs;
		progress = 0;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		dialog = new ProgressDialog(getActivity());
        dialog.setTitle(title);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setIndeterminate(false);
        dialog.setMax(max);
        // Progress starts at 0, so incrementing by the saved value restores it.
        dialog.incrementProgressBy(progress);
        dialog.setCancelable(false);
        return dialog;
	}
	
	@Override
	public ProgressDialog getDialog()
	{
		return dialog;
	}
	
	public void setTitle(int newTitle)
	{
		title = newTitle;
		// Only valid once onCreateDialog has built the dialog.
		dialog.setTitle(newTitle);
	}
	
	@Override
	public void onDestroyView()
	{
        max = dialog.getMax();
        progress = dialog.getProgress();
        // For a retained instance, clearing the dismiss message keeps the dialog's teardown from
        // dismissing the fragment.
        if (getDialog() != null && getRetainInstance())
        {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
	}
	
	@Override
	public void show(FragmentManager manager, String tag)
	{
		isShowing = true;
		super.show(manager, tag);
	}
	
	/**
	 * True once show has been called.
	 */
	public boolean isShowing()
	{
		return isShowing;
	}
}
