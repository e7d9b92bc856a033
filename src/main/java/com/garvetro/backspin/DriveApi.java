/*
 * Connects to a Google Drive account and lists its files. chooseEmail shows the account picker, or
 * calls init when an account is already known. init builds the credential and Drive client and
 * calls connect, which probes the root folder on a background thread. The hosting activity must
 * forward results to onActivityResult, which starts init after a pick or runs the pending callback
 * after access is granted. The client, credential, account and connected flag are static and
 * shared by every instance, and the listing methods need init to have run.
 */
package com.garvetro.backspin;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;
import com.garvetro.backspin.models.CloudListable;
import com.garvetro.backspin.models.DriveListable;
import com.garvetro.backspin.utilities.Utilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DriveApi
{
    private static boolean mConnected;
    private static Drive mDrive;
    private static GoogleAccountCredential credentials;
    Activity activity;

    private static final String MIME_FOLDER = "application/vnd.google-apps.folder";
    private static final int REQUEST_CODE_PICK_ACCOUNT = 1;
    /**
     * Request codes that onActivityResult switches on; the activity must pass results with these
     * codes to this class.
     */
    private static final int REQUEST_AUTHORIZATION = 2;

    private static String email;

    /**
     * Set by chooseEmail and held per instance, so the activity results must reach the same
     * instance for it to run after authorization.
     */
    private Runnable onConnectedRunnable;


    public DriveApi(Activity activity)
    {
        this.activity = activity;
    }

    public void chooseEmail(Runnable onCompletion)
    {
        onConnectedRunnable = onCompletion;
        // The account lives in a static field, so once one is chosen later calls skip the picker
        // and reuse it.
        if(email == null)
        {
            Intent intent = AccountPicker.newChooseAccountIntent
                    (null, null, new String[]{"com.google"}, false, null, null, null, null);
            activity.startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT);
        }
        else
        {
            init();
        }
    }

    public void init()
    {
        credentials = GoogleAccountCredential.usingOAuth2(
                activity.getApplicationContext(), Collections.singletonList(DriveScopes.DRIVE))
                .setSelectedAccountName(email);

        mDrive = new com.google.api.services.drive.Drive.Builder(
                AndroidHttp.newCompatibleTransport(), new GsonFactory(), credentials)
                .setRootUrl(System.getProperty("backspin.driveRootUrl", Drive.DEFAULT_ROOT_URL)).build();
        connect();
    }


    public void connect()
    {
        // Cleared first so a failed probe leaves the flag false.
        mConnected = false;

        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                try
                {
                    mDrive.files().get("root").setFields("title").execute();
                    mConnected = true;
                }
                catch (UserRecoverableAuthIOException uraIOEx)
                {
                    // The callback is skipped here and runs from onActivityResult once the user
                    // grants access.
                    activity.startActivityForResult(uraIOEx.getIntent(), REQUEST_AUTHORIZATION);
                    return null;
                }
                catch (IOException e)
                {
                    // See if Drive Root can be accessed
                    if (e instanceof GoogleJsonResponseException && 404 == ((GoogleJsonResponseException)e).getStatusCode())
                        mConnected = true;
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                // Also runs after failures other than a recoverable auth error, so the callback
                // cannot assume the probe succeeded.
                if(onConnectedRunnable != null)
                    onConnectedRunnable.run();

                return null;
            }

        }.execute();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {


        switch (requestCode)
        {

            case REQUEST_CODE_PICK_ACCOUNT:
                // Receiving a result from the AccountPicker
                if (resultCode == Activity.RESULT_OK && data != null)
                {
                    email = data.getStringExtra(android.accounts.AccountManager.KEY_ACCOUNT_NAME);
                }

                // If the picker is cancelled with no earlier account, init is not called and the
                // callback never runs; with an earlier account, init reuses it.
                if(email != null)
                    init();
                break;

            case REQUEST_AUTHORIZATION:
                if (resultCode == Activity.RESULT_OK)
                {
                    // The callback runs without a new probe. The granted authorization counts as
                    // connected.
                    mConnected = true;
                    if(onConnectedRunnable != null)
                        onConnectedRunnable.run();
                }
                break;

        }
    }


    private DriveListable.FileType fileType(String mime)
    {
        // A null MIME type counts as a file.
        return MIME_FOLDER.equalsIgnoreCase(mime) ? DriveListable.FileType.FOLDER : DriveListable.FileType.FILE;
    }


    /**
     * Returns null when no token can be obtained; the error is only printed.
     */
    public String getAccessToken()
    {
        String s = null;
        try
        {
            s = credentials.getToken();
        }
        catch (GoogleAuthException ex)
        {
            ex.printStackTrace();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        return s;
    }



    /**
     * Returns null on any failure, after launching the consent screen when the user can grant
     * access.
     */
    public CloudListable getRootListable()
    {
        com.google.api.services.drive.model.File file;
        try
        {
            file = mDrive.files().get("root").setFields("title, id").execute();
            return new DriveListable(file, DriveListable.FileType.FOLDER, null, this);
        }
        catch (UserRecoverableAuthIOException e)
        {
            activity.startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Keeps every folder and only those files whose titles Utilities.fileIsMusicFile accepts, each
     * attached to parent. Returns null on an I/O error, which callers can tell apart from an empty
     * folder.
     */
    public List<CloudListable> getChildren(CloudListable parent, String folderId)
    {
        FileList fileList;
        List<CloudListable> listableList = new ArrayList<CloudListable>();

        try
        {
            fileList = mDrive.files().list().setQ("'" + folderId + "' in parents").setFields("items(title, mimeType, id, webContentLink)").execute();
            for (com.google.api.services.drive.model.File file : fileList.getItems())
            {
                boolean isMusic = true;
                if (fileType(file.getMimeType()) != DriveListable.FileType.FOLDER)
                isMusic = Utilities.fileIsMusicFile(file.getTitle());

                if(fileType(file.getMimeType()) == DriveListable.FileType.FOLDER || isMusic)
                listableList.add(new DriveListable(file, fileType(file.getMimeType()), parent, this));
            }
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            listableList = null;
        }

        return listableList;
    }

    /**
     * Matches on the last path segment alone across the whole Drive, so the folders in remotePath
     * are ignored. Backslashes are doubled before quotes are escaped so the added escapes stay
     * single: '/music/Don't.mp3' queries Don\'t.mp3.
     */
    public String getUri(String remotePath)
    {
        FileList fileList;
        String path = null;

        try
        {
            // Quoted and escaped file name, without the leading slash
            String title = remotePath.substring(remotePath.lastIndexOf('/') + 1)
                    .replace("\\", "\\\\").replace("'", "\\'");
            fileList = mDrive.files().list().setQ("title = '" + title + "'").setFields("items(webContentLink)").execute();
            for (com.google.api.services.drive.model.File file : fileList.getItems())
            {
                // Only the first match's link is used; null is returned when nothing matches or
                // the query fails.
                path = file.getWebContentLink();
                break;
            }
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }

        return path;
    }

}
