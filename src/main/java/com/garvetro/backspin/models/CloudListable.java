/*
 * Defines a node in a browsable cloud storage tree: its name, parent and child nodes, row binding,
 * streamed song for playable files, and path.
 */
package com.garvetro.backspin.models;

import android.content.Context;

import com.garvetro.backspin.CloudFragment;
import com.garvetro.backspin.MainActivity;

import java.util.List;

public interface CloudListable{
    String getName();

    CloudListable getParent();

    List<CloudListable> getContents();

    void setView(int position, CloudFragment.ViewHolder viewHolder, MainActivity activity, CloudFragment.DropboxArrayAdapter adapter);

    StreamedSong getSong(Context context, boolean setUri, boolean addToDbIfNeccesary);

    String getPath(boolean includeService);
}
