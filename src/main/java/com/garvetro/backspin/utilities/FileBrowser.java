/*
 * Shows a dialog for picking a file or folder under a root directory and reports the chosen
 * absolute path to a PathSelectedListener. show inflates the layout and moves to the root, then
 * builds the adapter, which lists the current folder filtered by FileType. Tapping a row goes
 * through setCurrentFile: a folder becomes the current folder and is re-listed, while a file only
 * becomes the selection. The back button climbs to the parent. OK reports the selection, or the
 * current folder if nothing else was chosen. The activity must be a MainActivity, because rows
 * read theme colours through that cast.
 */
package com.garvetro.backspin.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvetro.backspin.MainActivity;
import com.garvetro.backspin.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;

public class FileBrowser {
	private Activity activity;
	private String title;
	private FileType fileType;
	private File rootFile;
	private File currentFile;
	private File selectedFile;
	private FileArrayAdapter adapter;
	private View rootView;
	private PathSelectedListener listener;
	
	/**
	 * rootOnly limits browsing to external storage; otherwise browsing starts at
	 * Constants.ROOT_DIRECTORY.
	 */
	public FileBrowser(Activity activity, FileType fileType, boolean rootOnly, String title) {
		this.activity = activity;
		this.title = title;
		this.fileType = fileType;
		if (rootOnly) {
    		this.rootFile = Environment.getExternalStorageDirectory();
    	} else {
    		this.rootFile = new File(Constants.ROOT_DIRECTORY);
    	}
	}
	
	public void show() {
		rootView = this.activity.getLayoutInflater().inflate(R.layout.file_browser, null);
		// This must follow the inflate, because setCurrentFile looks up views in rootView. It must
		// also come before the adapter is built, because the adapter's constructor lists
		// currentFile.
		setCurrentFile(rootFile);
		ListView listView = (ListView) rootView.findViewById(R.id.fileLV);
		View backBtn = rootView.findViewById(R.id.folderBackBtnRL);
		adapter = new FileArrayAdapter(this.activity, R.layout.item_first_list);
		listView.setAdapter(adapter);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCurrentFile(currentFile.getParentFile());
				adapter.notifyDataSetChanged();
			}
		});
		new AlertDialog.Builder(this.activity).setTitle(this.title)
			.setView(rootView)
			.setNegativeButton(R.string.cancel, null)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					if (selectedFile == null) {
						selectedFile = currentFile;
					}
					// The listener has to be set before OK is pressed; it is called with no null
					// check.
					listener.onSelected(
							selectedFile.getAbsolutePath()
							);
				}
				
			}).show();
	}

	public void setOnPathSelectedListener(PathSelectedListener listener) {
		this.listener = listener;
	}
	
	
	private void setCurrentFile(File file) {
		// A null file means the parent lookup went past the filesystem root, so browsing returns
		// to Constants.ROOT_DIRECTORY.
		if (file == null) {
			file = new File(Constants.ROOT_DIRECTORY);
		}
		// The selection is updated for any file, but only a folder changes currentFile. Tapping a
		// song or playlist therefore selects it and stays in the same folder.
		selectedFile = file;
		if (file.isDirectory()) {
			this.currentFile = file;
			View backBtn = rootView.findViewById(R.id.folderBackBtnRL);
			TextView path = (TextView) rootView.findViewById(R.id.pathTitleTV);
			Log.e("browser", file.getAbsolutePath());
			path.setText(file.getAbsolutePath());
			// The back button is hidden only when the current path string equals the root's path
			// exactly.
			if (currentFile.getPath().equals(rootFile.getPath())) {
				backBtn.setVisibility(View.GONE);
			} else {
				backBtn.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public enum FileType {
		FOLDER,
		PLAYLIST,
		MUSIC,
	}
	
	public interface PathSelectedListener {
		public void onSelected(String path);
	}
	
	public class FileArrayAdapter extends ArrayAdapter<String> {
		int resource;
		String[] data;
		FilenameFilter filenameFilter;
		
		public FileArrayAdapter(Context context, int resource) {
			// The super call gets no backing list, so the rows come from data, and getCount is
			// overridden to count it.
			super(context, resource);
			this.resource = resource;
			if (fileType == FileType.FOLDER) {
				filenameFilter = new FilenameFilter() {
					
					@Override
					public boolean accept(File dir, String filename) {
						// Folders are recognised only by having no dot in their name. A folder
						// such as "My.Music" is hidden, and a file with no extension is shown.
						return !(filename.contains("."));
					}
				};
			} else if (fileType == FileType.MUSIC) {
				filenameFilter = new Utilities.MusicFileFilter(context, true);
			} else if (fileType == FileType.PLAYLIST) {
				filenameFilter = new FilenameFilter() {
					
					@Override
					public boolean accept(File dir, String filename) {
						return !(filename.contains(".")) || filename.contains(".xspf");
					}
				};
			} 
			// File.list returns null for an unreadable folder, and Arrays.sort then throws
			// NullPointerException. Catching it leaves data null, so the list shows zero rows.
			try {
				data = currentFile.list(filenameFilter);
				Arrays.sort(data, new Utilities.FileComparator());
				
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewHolder viewHolder;
			// A recycled row is reused only if it carries a ViewHolder tag; otherwise it is
			// inflated and tagged fresh.
			if (convertView == null || convertView.getTag() == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(resource, null);
				viewHolder.fileNameTV = (TextView) convertView.findViewById(R.id.itemTitleTV);
				viewHolder.fileCountTV = (TextView) convertView.findViewById(R.id.trackCountTV);
				viewHolder.trackCountLabelTV = (TextView) convertView.findViewById(R.id.trackCountLabelTV);
				viewHolder.itemOpenMenuIV = (ImageView) convertView.findViewById(R.id.itemOpenMenuIV);
				viewHolder.playBtnIV = (ImageView) convertView.findViewById(R.id.listPlayBtnIV);
				viewHolder.addToPlaylistBtn = (Button) convertView.findViewById(R.id.addToPlaylistBtn);
				viewHolder.convertView = convertView;
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.fileNameTV.setText(data[position]);
			viewHolder.fileCountTV.setVisibility(View.GONE);
			viewHolder.trackCountLabelTV.setVisibility(View.GONE);
			viewHolder.itemOpenMenuIV.setVisibility(View.INVISIBLE);
			viewHolder.addToPlaylistBtn.setVisibility(View.GONE);
			// Rows follow the same no-dot rule as the folder filter, so a name without a dot gets
			// the folder icon.
			if (!data[position].contains(".")) {
				viewHolder.playBtnIV.setVisibility(View.VISIBLE);
				viewHolder.playBtnIV.setBackgroundResource(R.drawable.ic_action_folder);
			} else {
				viewHolder.playBtnIV.setVisibility(View.GONE);
			}
			// Only the name is compared with the selection, not the full path.
			if (data[position].equals(selectedFile.getName())) {
				convertView.setBackgroundColor(((MainActivity)activity).getThemeColor(R.attr.primary_foreground));
			} else {
				convertView.setBackgroundColor(((MainActivity)activity).getThemeColor(R.attr.primary_background));
			}
			final View rowView = convertView;

			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The child path is built by joining the current folder's absolute path and
					// the row name with "/".
					setCurrentFile(new File(currentFile.getAbsolutePath() + "/" + data[position]));
					rowView.setBackgroundColor(((MainActivity)activity).getThemeColor(R.attr.primary_highlight));
					notifyDataSetChanged();
				}
			});
			return convertView;
		}
		
		@Override
		public int getCount() {
			return data == null ? 0 : data.length;
		}
		
		@Override
		public void notifyDataSetChanged() {
			// The folder is listed again on every refresh. Unlike the constructor, a null result
			// is checked here, and getCount then returns 0.
			data = currentFile.list(filenameFilter);
			if (data != null) {
				Arrays.sort(data, new Utilities.FileComparator());
			}
			super.notifyDataSetChanged();
		}
	}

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
