/*
 * Acts as the root entry for one cloud service, Google Drive or Dropbox, in the cloud browser.
 * Each constructor stores a one-shot initializer that connects to its service and, on a
 * thread-pool task, sets serviceRoot to the service's top-level node and then calls initialized.
 * getContents runs that initializer on first use and waits on the initializer object until
 * initialized clears the field and wakes it. It then delegates to serviceRoot, or returns an empty
 * list when no root was produced. The row bound in setView opens this node as a folder on a
 * background task.
 */
package com.garvetro.backspin.models;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.garvetro.backspin.CloudFragment;
import com.garvetro.backspin.DriveApi;
import com.garvetro.backspin.MainActivity;
import com.garvetro.backspin.R;

import java.util.ArrayList;
import java.util.List;

public class CloudServiceListable implements CloudListable {

    /**
     * Selects the display name, icon and path prefix; each constructor sets it.
     */
    private CloudService cloudService = CloudService.DRIVE;

    public enum CloudService {
        DROPBOX, DRIVE
    }

    public interface DropboxConnectedListener {
        void onDropboxConnected(DropboxAPI<AndroidAuthSession> mDropboxApi);
    }

    /**
     * Top-level node of the service, written by the initializer's background task; stays null if
     * connecting fails.
     */
    CloudListable serviceRoot;

    /**
     * Also serves as the lock and wait object for the first getContents call; initialized sets it
     * to null to mark the connection attempt as done.
     */
    Runnable serviceRootInitializer = null;

    public CloudServiceListable(final DriveApi api) {
        cloudService = CloudService.DRIVE;

        serviceRootInitializer = new Runnable() {
            @Override
            public void run() {
                // Drive first asks the user to choose an account, and only after that fetches the
                // root off the main thread.
                api.chooseEmail(new Runnable() {
                    @Override
                    public void run() {
                        new AsyncTask<Void, Void, Void>() {

                            @Override
                            public Void doInBackground(Void... params) {
                                serviceRoot = api.getRootListable();
                                // Wakes the thread waiting in getContents.
                                initialized();

                                return null;
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });

            }
        };
    }

    public CloudServiceListable(final MainActivity activity) {
        cloudService = CloudService.DROPBOX;

        serviceRootInitializer = new Runnable() {
            @Override
            public void run() {
                if (activity != null) {
                    activity.initializeDropboxApi(new DropboxConnectedListener() {
                        @Override
                        public void onDropboxConnected(final DropboxAPI<AndroidAuthSession> api) {

                            AsyncTask<Void, Void, Void> initTask = new AsyncTask<Void, Void, Void>() {
                                @Override
                                public Void doInBackground(Void... params) {
                                    try {
                                        // Requests the root folder's metadata with its listing and
                                        // wraps it as a root node with no parent.
                                        serviceRoot = new DropboxListable(api.metadata("/", 0, null, true, null), null, api, activity.getApplicationContext());
                                    } catch (DropboxException ex) {
                                        ex.printStackTrace();
                                    }

                                    // Called even after a DropboxException so the waiting
                                    // getContents is released and returns an empty list.
                                    initialized();

                                    return null;
                                }
                            };

                            initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    });
                }
            }
        };
    }

    @Override
    public void setView(final int position, final CloudFragment.ViewHolder viewHolder, final MainActivity activity, final CloudFragment.DropboxArrayAdapter adapter) {
        viewHolder.convertView.setBackgroundColor(activity.getThemeColor(R.attr.primary_background));
        viewHolder.wrapperRL.setBackgroundColor(activity.getThemeColor(R.attr.fully_transparent));
        viewHolder.playBtnIV.setVisibility(View.VISIBLE);

        // The play icon slot shows the service logo instead.
        viewHolder.playBtnIV.setBackgroundResource(getIcon(activity.getResources()));

        final CloudListable listable = this;

        viewHolder.convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewHolder.wrapperRL.setBackgroundColor(activity.getThemeColor(R.attr.primary_highlight));

                Handler handler = new Handler();
                handler.post(new Runnable(){
                    public void run() {

                        viewHolder.wrapperRL.setBackgroundColor(activity.getThemeColor(R.attr.primary_highlight));

                        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

                            @Override
                            protected Void doInBackground(Void... params) {

                                // Connecting and listing block, so they finish on the task thread
                                // before the fragment opens the folder.
                                listable.getContents();
                                viewHolder.fragment.openFolder(adapter, listable);
                                return null;
                            }

                        };

                        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
            }
        });
    }

    @Override
    public StreamedSong getSong(Context context, boolean returnNullIfNotInDB, boolean insertInDBIfNotPresent) {
        // A service root is never a playable file.
        return null;
    }

    @Override
    public String getName() {
        String name = "";

        switch (cloudService) {
            case DROPBOX:
                name = "Dropbox";
                break;
            case DRIVE:
                name = "Google Drive";
                break;
        }

        return name;
    }

    private int getIcon(Resources resources) {
        int icon;
        switch (cloudService) {
            // default falls through to the Dropbox icon for any other value.
            default:
            case DROPBOX:
                icon = R.drawable.icon_dropbox;
                break;
            case DRIVE:
                icon = R.drawable.icon_google_drive;
                break;
        }

        return icon;
    }

    @Override
    public String getPath(boolean includeService) {
        if(includeService) {
            return cloudService == CloudService.DRIVE ? "Drive/" : "Dropbox/";
        }
        // Without the prefix the root has no path; DriveListable treats a null parent path as the
        // top and starts its paths at "/".
        return null;
    }

    @Override
    public CloudListable getParent() {
        // Service roots are the top of the tree.
        return null;
    }

    public void initialized() {
        // Only the first call has an effect: later calls find the field null, synchronizing on
        // null throws NullPointerException, and the catch makes that a no-op.
        try {
            // Locks the object getContents waits on; notifyAll needs that object's monitor.
            synchronized (serviceRootInitializer) {
                Runnable tmp = serviceRootInitializer;
                // Clearing the field under the lock lets the woken thread, and any thread checking
                // later, see that initialization has finished.
                serviceRootInitializer = null;
                tmp.notifyAll();
            }
        } catch (NullPointerException nullPtr) {

        }
    }

    @Override
    public List<CloudListable> getContents() {
        // Blocks the calling thread until initialized() notifies, so this must run off the UI
        // thread. The initializer is kept in a local, because initialized() may clear the field
        // at any time; once it is cleared after a failed connection, nothing is run again.
        Runnable initializer = serviceRootInitializer;
        if(serviceRoot == null && initializer != null) {
            initializer.run();
            synchronized (initializer) {
                try {
                    // If initialized already ran on the task thread, the field is null and waiting
                    // is skipped; checking under the same lock prevents a missed notification.
                    if (serviceRootInitializer != null) {
                        initializer.wait();
                    }
                } catch (InterruptedException interruptedException) {
                    interruptedException.printStackTrace();
                }
            }
        }

        // Still null after a failed connection, so the caller gets an empty listing.
        if (serviceRoot == null) {
            return new ArrayList<CloudListable>();
        } else {
            return serviceRoot.getContents();
        }
    }
}
