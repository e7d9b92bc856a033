/*
 * Shows a dialog listing the app's playlists, lets the user toggle rows, and exports either all of
 * them or only the selected ones through FileAccess.exportPlaylist. show() inflates the playlist
 * import layout, hides its path bar and binds AndroidPlaylistAdapter. The adapter keeps a selected
 * flag per playlist in a list parallel to its data. The button handlers read both lists by the
 * same index, after a second dialog asks the user to confirm. If the app has no playlists, show()
 * returns without displaying anything.
 */
package com.garvetro.backspin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvetro.backspin.dataAccess.PlaylistsDataAccess;
import com.garvetro.backspin.models.Playlist;
import com.garvetro.backspin.utilities.FileAccess;

import java.util.ArrayList;
import java.util.List;

public class AndroidPlaylistExportDialog {
    private Activity activity;
    /**
     * Kept as a field so the button handlers, which run after show() returns, can read its data
     * and selection flags.
     */
    private AndroidPlaylistAdapter adapter;
    private View rootView;

    public AndroidPlaylistExportDialog(Activity activity)
    {
        this.activity = activity;
    }

    public void show() {
        // Reuses the import layout; its path bar is hidden below because no file path is browsed
        // here.
        rootView = activity.getLayoutInflater().inflate(R.layout.android_playlist_import, null);

        final ListView lv = (ListView) rootView.findViewById(R.id.fileLV);

        final List<Playlist> appPlaylists = new PlaylistsDataAccess(activity.getApplicationContext()).getAll(true, false, null);

        // Returns before any dialog is built, so nothing appears when there are no playlists.
        if(appPlaylists.size() == 0)
            return;

        rootView.findViewById(R.id.pathBarLL).setVisibility(View.GONE);

        adapter = new AndroidPlaylistAdapter(activity, R.layout.item_first_list, appPlaylists);
        lv.setAdapter(adapter);

        AlertDialog.Builder exportDialog = new AlertDialog.Builder(activity)
                .setTitle("Export Android Playlists")
                .setView(rootView)
                .setMessage(null)
                .setNegativeButton(R.string.cancel, null)
                .setNeutralButton(R.string.export_all, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        new AlertDialog.Builder(activity)
                                .setTitle("Any playlists with the same name will be overwritten.")
                                .setNegativeButton(R.string.cancel, null)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Export all ignores the selection flags and exports every
                                        // listed playlist.
                                        for(int i = 0; i < adapter.data.size(); i++) {
                                            FileAccess.exportPlaylist((MainActivity)activity, adapter.data.get(i));
                                        }
                                    }
                                }).show();
                    }
                })
                .setPositiveButton(R.string.export_selected, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        new AlertDialog.Builder(activity)
                                .setTitle("Any playlists with the same name will be overwritten.")
                                .setNegativeButton(R.string.cancel, null)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // selected.get(i) refers to data.get(i) because the
                                        // constructor built both lists to the same length; for
                                        // example, with flags [false, true, false] only the second
                                        // playlist is exported.
                                        for (int i = 0; i < adapter.data.size(); i++) {
                                            if (adapter.selected.get(i)) {
                                                FileAccess.exportPlaylist((MainActivity)activity, adapter.data.get(i));
                                            }
                                        }
                                    }
                                }).show();
                    }
                });

        exportDialog.show();
    }

    /**
     * The adapter extends ArrayAdapter<String> but keeps its own Playlist list. The super
     * constructor receives no items, so getCount is overridden to report the size of data instead.
     */
    public class AndroidPlaylistAdapter extends ArrayAdapter<String>
    {
        int resource;
        List<Playlist> data;
        /**
         * One flag per playlist, all false at the start and flipped by row taps; the export
         * handler reads it by index.
         */
        List<Boolean> selected;

        public AndroidPlaylistAdapter(Context context, int resource, List<Playlist> objects) {
            super (context, resource);

            this.resource = resource;
            this.data = objects;
            this.selected = new ArrayList<>();
            for(int i = 0; i < data.size(); i++)
                this.selected.add(false);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The inflater comes from the adapter's context, which is the activity passed to the
            // constructor.
            LayoutInflater inflater =
                    (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final AndroidPlaylistExportDialog.ViewHolder holder;

            // A view without a tag has no holder to reuse, so a fresh row is inflated and its
            // children are looked up once.
            if(convertView == null || convertView.getTag() == null) {
                holder = new AndroidPlaylistExportDialog.ViewHolder();

                convertView = inflater.inflate(resource, null);

                holder.fileNameTV = (TextView) convertView.findViewById(R.id.itemTitleTV);
                holder.fileCountTV = (TextView) convertView.findViewById(R.id.trackCountTV);
                holder.trackCountLabelTV = (TextView) convertView.findViewById(R.id.trackCountLabelTV);
                holder.itemOpenMenuIV = (ImageView) convertView.findViewById(R.id.itemOpenMenuIV);
                holder.playBtnIV = (ImageView) convertView.findViewById(R.id.listPlayBtnIV);
                holder.addToPlaylistBtn = (Button) convertView.findViewById(R.id.addToPlaylistBtn);
                holder.convertView = convertView;

                convertView.setTag(holder);
            }

            else {
                holder = (AndroidPlaylistExportDialog.ViewHolder) convertView.getTag();
            }

            holder.fileNameTV.setText(data.get(position).getName());
            // Shows the count with a fixed suffix, for example "12 song(s)".
            holder.fileCountTV.setText(data.get(position).getSongCount() + (" song(s)"));
            // Hides the item layout's controls that do not apply in this picker; the menu icon is
            // set INVISIBLE rather than GONE, so it still takes up its space.
            holder.trackCountLabelTV.setVisibility(View.GONE);
            holder.itemOpenMenuIV.setVisibility(View.INVISIBLE);
            holder.addToPlaylistBtn.setVisibility(View.GONE);
            holder.playBtnIV.setVisibility(View.GONE);

            // The background is set from the flag on every bind, so a recycled view does not carry
            // another position's highlight.
            if(selected.get(position))
                convertView.setBackgroundColor(((MainActivity) activity).getThemeColor(R.attr.primary_highlight));

            else
                convertView.setBackgroundColor(((MainActivity) activity).getThemeColor(R.attr.primary_background));

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // notifyDataSetChanged rebinds the visible rows, which is what repaints this
                    // row's background after the toggle.
                    selected.set(position, !selected.get(position));
                    notifyDataSetChanged();
                }
            });


            return convertView;
        }

        /**
         * Required because ArrayAdapter's own item list is empty here.
         */
        @Override
        public int getCount()
        {
            return data == null ? 0 : data.size();
        }
    }

    /**
     * Caches a row's child views in its tag so rebinding skips repeated findViewById calls.
     */
    public static class ViewHolder {
        public TextView fileNameTV;
        public TextView fileCountTV;
        public TextView trackCountLabelTV;
        public ImageView itemOpenMenuIV;
        public ImageView playBtnIV;
        public Button addToPlaylistBtn;
        public View convertView;
    }
}
