/*
 * Base for folder rows. It holds the path and lets each subclass draw itself on the folders screen
 * or the exclude-folders screen.
 */
package com.garvetro.backspin.models;

import com.garvetro.backspin.ExcludeFoldersFragment;
import com.garvetro.backspin.FoldersFragment;
import com.garvetro.backspin.MainActivity;

public abstract class FileListable{
    protected String path;

    public FileListable(String path){
        this.path = path;
    }

    public String getPath(){ return path; }

    /**
     * Two overloads, one for each screen's holder and adapter types.
     */
    public abstract void setView(final int position, final FoldersFragment.ViewHolder viewHolder, MainActivity activity, final FoldersFragment.FolderArrayAdapter adapter);
    public abstract void setView(final int position, final ExcludeFoldersFragment.ViewHolder viewHolder, MainActivity activity, final ExcludeFoldersFragment.FolderArrayAdapter adapter);

}
