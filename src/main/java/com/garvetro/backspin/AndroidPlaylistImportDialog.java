/*
 * Lists the playlists found by FileAccess.getPlaylistNames, lets the user toggle rows, and imports
 * all or only the selected ones into the app. Before each import, any app playlist with exactly
 * the same name is deleted by id, then FileAccess.importPlaylist runs. Once the loop ends,
 * MainActivity.invalidateListViews is called. The app's playlists are read once in show(), before
 * the dialog opens, and getNameCollision searches that list. The adapter keeps a selected flag per
 * entry parallel to its data, and the button handlers read both by index.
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
import com.garvetro.backspin.models.AndroidPlaylist;
import com.garvetro.backspin.models.Playlist;
import com.garvetro.backspin.utilities.FileAccess;

import java.util.ArrayList;
import java.util.List;

public class AndroidPlaylistImportDialog {
    private Activity activity;
    /**
     * Kept as a field so the import handlers, which run after show() returns, can read its entries
     * and flags.
     */
    private AndroidPlaylistImportDialog.AndroidPlaylistAdapter adapter;
    private View rootView;

    public AndroidPlaylistImportDialog(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        rootView = activity.getLayoutInflater().inflate(R.layout.android_playlist_import, null);

        final ListView lv = (ListView) rootView.findViewById(R.id.fileLV);

        // An empty result makes show() return below, so no dialog is shown when no playlists are
        // found.
        final List<AndroidPlaylist> aPlaylists = FileAccess.getPlaylistNames(activity.getApplicationContext());

        if (aPlaylists.size() == 0)
            return;

        // The path bar in this layout is hidden because the entries come from a lookup, not from
        // browsing a folder.
        rootView.findViewById(R.id.pathBarLL).setVisibility(View.GONE);

        adapter = new AndroidPlaylistImportDialog.AndroidPlaylistAdapter(activity, R.layout.item_first_list, aPlaylists);
        lv.setAdapter(adapter);

        // This list is read once when the dialog opens; deletes and imports during the loop do not
        // change it, so collisions are checked only against the playlists that existed beforehand.
        final List<Playlist> appPlaylists = new PlaylistsDataAccess(activity.getApplicationContext()).getAll(false, false, (MainActivity) activity);

        AlertDialog.Builder importDialog = new AlertDialog.Builder(activity)
                .setTitle("Import Android Playlists")
                .setView(rootView)
                .setMessage(null)
                .setNegativeButton(R.string.cancel, null)
                .setNeutralButton(R.string.import_all, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Both import buttons first open this confirmation; the import runs only
                        // on OK, and Cancel does nothing.
                        new AlertDialog.Builder(activity)
                            .setTitle("Any playlists with the same name will be overwritten.")
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Import all ignores the selection flags. For each entry, any
                                    // app playlist with the same name is removed first, so that
                                    // playlist is already gone when the import runs.
                                    for(int i = 0; i < adapter.data.size(); i++) {
                                        final Playlist deletePlaylist = getNameCollision(adapter.data.get(i), appPlaylists);

                                        if(deletePlaylist != null) {
                                            PlaylistsDataAccess playlistsDataAccess = new PlaylistsDataAccess(activity);
                                            playlistsDataAccess.deleteById(deletePlaylist.getId());
                                        }

                                        FileAccess.importPlaylist(activity.getApplicationContext(), adapter.data.get(i));
                                    }
                                    ((MainActivity)activity).invalidateListViews();
                                }
                            }).show();
                    }
                })
                .setPositiveButton(R.string.import_selected, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        new AlertDialog.Builder(activity)
                            .setTitle("Any playlists with the same name will be overwritten.")
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    for(int i = 0; i < adapter.data.size(); i++) {
                                        // The flag at index i belongs to the entry at index i; for
                                        // example, with flags [true, false] only the first
                                        // playlist is imported.
                                        if(adapter.selected.get(i)) {
                                            final Playlist deletePlaylist = getNameCollision(adapter.data.get(i), appPlaylists);

                                            if(deletePlaylist != null) {
                                                PlaylistsDataAccess playlistsDataAccess = new PlaylistsDataAccess(activity);
                                                playlistsDataAccess.deleteById(deletePlaylist.getId());
                                            }

                                            FileAccess.importPlaylist(activity.getApplicationContext(), adapter.data.get(i));
                                        }
                                    }
                                    ((MainActivity)activity).invalidateListViews();
                                }
                            }).show();
                    }
                });

        importDialog.show();
    }

    /**
     * Returns the first app playlist whose name matches the given playlist's name under
     * String.equals, which is case-sensitive; for example, "Mix" and "mix" do not collide. Returns
     * null when nothing matches, and the caller then imports without deleting.
     */
    private Playlist getNameCollision(AndroidPlaylist androidPlaylist, List<Playlist> appPlaylists)
    {
        for(Playlist appPlaylist : appPlaylists) {
            if(appPlaylist.getName().equals(androidPlaylist.name))
                return appPlaylist;
        }
        return null;
    }

    /**
     * The adapter extends ArrayAdapter<String> but keeps its own AndroidPlaylist list. The super
     * constructor gets no items, so getCount reports the size of data instead.
     */
    public class AndroidPlaylistAdapter extends ArrayAdapter<String> {
        int resource;
        List<AndroidPlaylist> data;
        /**
         * One flag per entry, all false at the start; row taps flip it and the import-selected
         * handler reads it.
         */
        List<Boolean> selected;

        public AndroidPlaylistAdapter(Context context, int resource, List<AndroidPlaylist> objects) {
            super (context, resource);

            this.resource = resource;
            this.data = objects;
            this.selected = new ArrayList<>();
            for(int i = 0; i < data.size(); i++)
                this.selected.add(false);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater =
                (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final AndroidPlaylistImportDialog.ViewHolder holder;

            // A view without a tag has no holder to reuse, so a fresh row is inflated and its
            // children are looked up once.
            if(convertView == null || convertView.getTag() == null) {
                holder = new AndroidPlaylistImportDialog.ViewHolder();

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
                holder = (AndroidPlaylistImportDialog.ViewHolder) convertView.getTag();
            }

            // Only the name is shown; unlike the export list, the count view is hidden because
            // AndroidPlaylist is read here only through its name.
            holder.fileNameTV.setText(data.get(position).name);
            holder.fileCountTV.setVisibility(View.GONE);
            holder.trackCountLabelTV.setVisibility(View.GONE);
            // The menu icon is INVISIBLE rather than GONE, so the row keeps that icon's space
            // while the other controls collapse.
            holder.itemOpenMenuIV.setVisibility(View.INVISIBLE);
            holder.addToPlaylistBtn.setVisibility(View.GONE);
            holder.playBtnIV.setVisibility(View.GONE);

            // The background is set from the flag on every bind, so a recycled view never keeps
            // another position's highlight.
            if(selected.get(position))
                convertView.setBackgroundColor(((MainActivity) activity).getThemeColor(R.attr.primary_highlight));

            else
                convertView.setBackgroundColor(((MainActivity) activity).getThemeColor(R.attr.primary_background));

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // The flag is flipped and every row is rebound, which repaints this row's
                    // background to match.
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
     * Caches a row's child views in its tag so later binds reuse them instead of searching the
     * layout again.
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
