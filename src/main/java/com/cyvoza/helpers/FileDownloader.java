/*
 * Downloads album tracks through the system DownloadManager and records progress in a private
 * SharedPreferences file. downloadAlbum writes a per-album remaining-track count, fetches the
 * track list from UserManager and enqueues each track, storing its download id under a per-track
 * key. getDownloadProgressForAlbum later reads those ids back, queries DownloadManager for status
 * and bytes, and rewrites the album count that isDownloadingAlbum and isAlbumDownloaded read.
 * Static path helpers lay out files as albums root, album id, tracks, then track id with an m4a
 * extension. The constructor registers a completion receiver on the activity, and dispose must
 * unregister it.
 */
package com.cyvoza.helpers;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.cyvoza.api.ManagerUICallback;
import com.cyvoza.api.UserManager;
import com.cyvoza.exception.InsufficientSpaceException;
import com.cyvoza.listeners.DownloadProgressCallback;
import com.cyvoza.model.Album;
import com.cyvoza.model.Track;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileDownloader {
    private static final String TAG = "FileDownloader";
    /**
     * Appended to each candidate base directory to form the albums root.
     */
    private static final String TL_ROOT = "/therapeutic-listening/albums";
    private final Activity mContext;
    private final static String PREFERENCES_NAME = "com.therapeutic-listening.app.FileDownloader";
    /**
     * Opened on the private preferences file in the constructor; getTLRoot reads it, and the other
     * methods open the same file again.
     */
    SharedPreferences settings;

    /**
     * Tries the external storage directory, then the data directory, then the app's files
     * directory, stopping at the first that exists or can be created; free space is then read from
     * whichever directory was tried last.
     */
    public static void verifyStorageSize(Activity context) throws InsufficientSpaceException {
        String rootDirectoryName = Environment.getExternalStorageDirectory() + TL_ROOT;
        File rootDirectory = new File(rootDirectoryName);
        Log.i(TAG, "Trying " + rootDirectoryName + "…");
        if (!rootDirectory.exists()) {
            if (!rootDirectory.mkdirs()) {
                Log.w(TAG, "Unable to make directory " + rootDirectoryName);
                rootDirectoryName = Environment.getDataDirectory() + TL_ROOT;
                rootDirectory = new File(rootDirectoryName);
                Log.i(TAG, "Trying " + rootDirectoryName + "…");
                if (!rootDirectory.exists() && !rootDirectory.mkdirs()) {
                    Log.w(TAG, "Unable to make directory " + rootDirectoryName);
                    // try the files directory instead
                    rootDirectoryName = context.getApplicationContext().getFilesDir() + TL_ROOT;
                    rootDirectory = new File(rootDirectoryName);
                    Log.i(TAG, "Trying " + rootDirectoryName + "…");
                    if (!rootDirectory.exists() && !rootDirectory.mkdirs()) {
                        Log.w(TAG, "Unable to make directory " + rootDirectoryName);
                    }
                }
            }
        }
        long freeSpace = rootDirectory.getFreeSpace();
        // Compares in decimal megabytes: 99,999,999 bytes gives 99 and throws, and the message
        // then shows it as 95.4 MiB.
        long freeSpaceMB = freeSpace / 1000000;
        if (freeSpaceMB < 100) {
            throw new InsufficientSpaceException(freeSpace);
        }
    }

    /**
     * Get TL root folder meant to actually save files.
     */
    @NonNull
    private File getTLRoot() {
        // The default root under external storage is used until a replacement has been stored
        // under the TL_ROOT key.
        String root = settings.getString("TL_ROOT", Environment.getExternalStorageDirectory() + TL_ROOT);
        File tlRoot = new File(root);
        // A root that exists but cannot be read or written is swapped for a name containing the
        // current time in milliseconds, and its external-storage form is saved for later calls.
        if (tlRoot.exists() && (!tlRoot.canRead() || !tlRoot.canWrite())) {
            root = "/therapeutic-listening-" + System.currentTimeMillis() + "/albums";
            settings.edit().putString("TL_ROOT", Environment.getExternalStorageDirectory() + root).commit();
            tlRoot = new File(root);
        }
        return tlRoot;
    }

    /**
     * Uses the same three-step fallback as verifyStorageSize, but starts from the app-specific
     * external files directory; it returns the first path that exists or was created, or null when
     * none could be.
     */
    public static String getAlbumsPath(Context context) {
        String rootDirectoryName = context.getExternalFilesDir(null).getAbsolutePath() + TL_ROOT;
        File rootDirectory = new File(rootDirectoryName);
        Log.i(TAG, "Trying " + rootDirectoryName + "…");
        if (!rootDirectory.exists()) {
            if (!rootDirectory.mkdirs()) {
                Log.w(TAG, "Unable to make directory " + rootDirectoryName);
                rootDirectoryName = Environment.getDataDirectory() + TL_ROOT;
                rootDirectory = new File(rootDirectoryName);
                Log.i(TAG, "Trying " + rootDirectoryName + "…");
                if (!rootDirectory.exists() && !rootDirectory.mkdirs()) {
                    Log.w(TAG, "Unable to make directory " + rootDirectoryName);
                    // try the files directory instead
                    rootDirectoryName = context.getApplicationContext().getFilesDir() + TL_ROOT;
                    rootDirectory = new File(rootDirectoryName);
                    Log.i(TAG, "Trying " + rootDirectoryName + "…");
                    if (!rootDirectory.exists() && !rootDirectory.mkdirs()) {
                        Log.w(TAG, "Unable to make directory " + rootDirectoryName);
                        return null;
                    }
                    return rootDirectoryName;
                }
                return rootDirectoryName;
            }
            return rootDirectoryName;
        } else {
            return rootDirectoryName;
        }
    }

    /**
     * Get path where the album's files should be stored.
     */
    public static String getAlbumPath(Context context, String albumId) {
        // Builds on getAlbumsPath, so each path helper creates the albums root as a side effect,
        // and a null root would appear as the text null at the start of the path.
        return getAlbumsPath(context) + "/" + albumId;
    }

    /**
     * Get path where tracks for this album
     * should be saved.
     */
    public static String getAlbumTracksPath(Context context, String albumId) {
        return getAlbumPath(context, albumId) + "/tracks";
    }

    /**
     * Path where an individual file for this track should be saved
     */
    public static String getTrackPath(Context context, String albumId, String trackId) {
        // For album a1 and track t1, the result ends in a1/tracks/t1.m4a under the albums root.
        return getAlbumTracksPath(context, albumId) + "/" +  trackId + ".m4a";
    }

    /**
     * Key for the number of tracks remaining to download
     */
    private static String getAlbumKey(String albumId) {
        return "album-" + albumId;
    }

    private static String getAlbumLastUpdatedAtKey(String albumId) {
        return "album-" + albumId + "-last-updated-at";
    }

    private static final String getTrackKey(String trackId) {
        return "track-" + trackId;
    }

    public FileDownloader(Activity context) {
        mContext = context;

        // Each instance registers its own receiver on the activity, so every FileDownloader needs
        // one dispose call; unregistering the same receiver twice throws IllegalArgumentException.
        settings = mContext.getSharedPreferences(FileDownloader.PREFERENCES_NAME, Context.MODE_PRIVATE);
        ContextCompat.registerReceiver(
                context,
                mDownloadReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                ContextCompat.RECEIVER_NOT_EXPORTED
        );
    }

    public void dispose() {
        mContext.unregisterReceiver(mDownloadReceiver);
    }

    /**
     * Children are removed first because File.delete only removes empty directories; delete
     * failures are not reported.
     */
    private void deleteDirectory(File directory) throws IOException {
        if (directory.isDirectory()) {
            for (File child : directory.listFiles()) {
                deleteDirectory(child);
            }
        }

        directory.delete();
    }

    public void downloadAlbum(Album album) {
        downloadAlbum(album, false);
    }

    /**
     * The album is marked with a count of 1 before the track lookup, so isDownloadingAlbum is true
     * at once, and the count is replaced once the tracks are known. Without forceRedownload, tracks
     * with a stored track-<id> entry are not enqueued again, so their files are kept; with it, the
     * album directory is wiped and every track is enqueued again.
     */
    public void downloadAlbum(Album album, boolean forceRedownload) {
        // Reopens the same preferences file that the settings field holds.
        SharedPreferences settings = mContext.getSharedPreferences(FileDownloader.PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // update this value after deciding how many tracks should be downloaded
        editor.putInt(getAlbumKey(album.getObjectId()), 1);
        editor.commit();

        if (forceRedownload) {
            try {
                // Only the files are removed; the stored track ids remain, which is why
                // downloadTrack also checks forceRedownload.
                deleteDirectory(new File(getAlbumPath(mContext, album.getObjectId())));
            } catch (Exception e) {
                Log.e(TAG, "Failed to delete directory " + getAlbumPath(mContext, album.getObjectId()), e);
            }
        }
        UserManager userManager = new UserManager();

        userManager.getTracks(album.getObjectId(), mContext, new ManagerUICallback<Track>() {
            @Override
            public void onMultipleResult(List<Track> tracks) {
                SharedPreferences.Editor editor = settings.edit();
                // The count becomes the full number of tracks, including any that downloadTrack
                // later skips; an empty list stores 0, which isAlbumDownloaded reads as done.
                editor.putInt(getAlbumKey(album.getObjectId()), tracks.size());
                editor.commit();

                for (Track track : tracks) {
                    downloadTrack(track, album, forceRedownload);
                }
            }

            @Override
            public void onError(Exception error) {
                Log.e(TAG, "Failed to get tracks.", error);
                SharedPreferences.Editor editor = settings.edit();
                // Removing the key makes both isDownloadingAlbum and isAlbumDownloaded return
                // false for this album.
                editor.remove(getAlbumKey(album.getObjectId()));
                editor.commit();
            }
        });
    }

    private void downloadTrack(Track track, Album album, boolean forceRedownload) {
        String aacUrl = track.getAacUrl();
        SharedPreferences settings = mContext.getSharedPreferences(FileDownloader.PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Long.MIN_VALUE marks a track with no stored download id.
        long downloadId = settings.getLong(getTrackKey(track.getObjectId()), Long.MIN_VALUE);
        DownloadManager downloadManager = (DownloadManager)mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        // A stored id is enough to skip the track, whatever its state in DownloadManager, unless
        // forceRedownload is set.
        if (downloadId != Long.MIN_VALUE && !forceRedownload) {
            // if there is a download Id for this key, there is a file downloading for this track
            // or it was already downloaded.
            Log.d(TAG, String.format("Track %s is already being downloaded or has been downloaded.", track.getObjectId()));
        } else {
            // to save this file, we need to have the directories available.
            File tracksPathFile = new File(getAlbumTracksPath(mContext, album.getObjectId()));
            if (!tracksPathFile.exists()) {
                tracksPathFile.mkdirs();
            }
            File trackFile = new File(getTrackPath(mContext, album.getObjectId(), track.getObjectId()));

            // Check if file exists
            if (trackFile.exists() && trackFile.canRead()) {
                Log.d(TAG, String.format("Track %s already exists. Size is %d.",
                        track.getObjectId(), trackFile.length()));
                return;
            }

            Log.d(TAG, String.format("Start download of track %s", track.getObjectId()));
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(aacUrl));
            request.setDestinationUri(Uri.fromFile(trackFile));
            request.setTitle(track.getName());
            request.setVisibleInDownloadsUi(false);
            // The id is committed at once so that later downloadAlbum calls and progress queries
            // can find it.
            downloadId = downloadManager.enqueue(request);
            Log.d(TAG, "Download Id is " + downloadId);
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong(getTrackKey(track.getObjectId()), downloadId);
            editor.commit();
        }
    }

    /**
     * Re-fetches the album's tracks, looks up their stored download ids and asks DownloadManager
     * about all of them in one query. The callback receives the summed downloaded and total bytes,
     * or 0 and 0 when the lookup fails or no ids are stored; a null track list returns without
     * calling it.
     */
    public void getDownloadProgressForAlbum(Album album, final DownloadProgressCallback callback) {
        UserManager manager = new UserManager();
        manager.getTracks(album.getObjectId(), mContext, new ManagerUICallback<Track>() {
            @Override
            public void onMultipleResult(List<Track> tracks) {
                if (tracks == null) {
                    return;
                }
                DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(
                        Context.DOWNLOAD_SERVICE);
                SharedPreferences settings = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
                List<Long> downloadIds = new ArrayList<>(tracks.size());
                for (Track track : tracks) {
                    long downloadId = settings.getLong(getTrackKey(track.getObjectId()), Long.MIN_VALUE);
                    if (downloadId != Long.MIN_VALUE) {
                        // if there is no download ID for a track, it wasn't downloading on this
                        // pass through this album.
                        downloadIds.add(downloadId);
                    }
                }

                if (downloadIds.size() > 0) {
                    long[] ids = new long[downloadIds.size()];
                    for (int i = 0; i < ids.length; i++) {
                        ids[i] = downloadIds.get(i).longValue();
                    }
                    DownloadManager.Query query = new DownloadManager.Query().setFilterById(ids);
                    boolean atLeastOneFailed = false;
                    int completed = 0;
                    long totalSize = 0;
                    long bytesSoFar = 0;
                    Cursor cursor = downloadManager.query(query);
                    try {
                        // The scan stops at the first failed row, so the byte totals then cover
                        // only the rows read so far.
                        if (cursor.moveToFirst()) {
                            do {
                                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                switch (status) {
                                    case DownloadManager.STATUS_SUCCESSFUL:
                                        completed += 1;
                                        break;
                                    case DownloadManager.STATUS_FAILED:
                                        atLeastOneFailed = true;
                                        break;
                                }
                                totalSize += cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                bytesSoFar += cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            } while (cursor.moveToNext() && !atLeastOneFailed);
                        } else {
                            // none of the known downloads could be found
                            atLeastOneFailed = true;
                        }
                    } finally {
                        if (cursor != null) cursor.close();
                    }
                    SharedPreferences.Editor editor = settings.edit();

                    // Any failure removes the album count, so the album no longer reads as
                    // downloading; otherwise the count becomes the tracks not yet successful, so
                    // 10 tracks with 7 successful rows store 3.
                    if (atLeastOneFailed) {
                        editor.remove(getAlbumKey(album.getObjectId()));
                    } else {
                        editor.putInt(getAlbumKey(album.getObjectId()), tracks.size() - completed);
                    }
                    editor.commit();
                    if (callback != null) {
                        callback.downloadProgress(bytesSoFar, totalSize);
                    }
                } else {
                    Log.d(TAG, "No download ids available.");
                    if (callback != null) {
                        callback.downloadProgress(0, 0);
                    }
                }
            }

            @Override
            public void onError(Exception error) {
                Log.e(TAG, "Failed to get tracks.", error);
                if (callback != null) {
                    callback.downloadProgress(0, 0);
                }
            }
        });
    }

    public boolean isDownloadingAlbum(Album album) {
        if (album == null) {
            return false;
        }
        SharedPreferences settings = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // A missing key defaults to 0, so an album that was never started, or was reset by a
        // failure, is not downloading.
        int downloading = settings.getInt(getAlbumKey(album.getObjectId()), 0);
        return downloading > 0;
    }

    /**
     * Returns true if an album has no pending files for download.
     * @param album
     * @return true if there are 0 pending files. Returns false if there is no album
     * or downloads haven't been requested.
     */
    public boolean isAlbumDownloaded(Album album) {
        if(album == null) {
            return false;
        }
        SharedPreferences settings = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // A missing key defaults to Integer.MAX_VALUE so that it never matches 0; only a stored
        // count of exactly 0 means downloaded.
        int remaining = settings.getInt(getAlbumKey(album.getObjectId()), Integer.MAX_VALUE);
        return remaining == 0;
    }

    /**
     * Only logs the status of each completed download and changes no stored counts or ids, so
     * those change only when getDownloadProgressForAlbum runs.
     */
    private final BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "Received action " + action);
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // With no id extra, the value is Long.MIN_VALUE, which matches no download, so the
                // cursor is empty and a warning is logged.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, Long.MIN_VALUE);
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                DownloadManager manager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
                Cursor cursor = manager.query(query);
                if (cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    switch (status) {
                        case DownloadManager.STATUS_SUCCESSFUL:
                            Log.i(TAG, "Download " + downloadId + " successful.");
                            break;
                        case DownloadManager.STATUS_PAUSED:
                            Log.i(TAG, "Download " + downloadId + " paused.");
                            break;
                        case DownloadManager.STATUS_FAILED:
                            Log.w(TAG, "Download " + downloadId + " failed.");
                            break;
                        case DownloadManager.STATUS_RUNNING:
                            Log.i(TAG, "Download " + downloadId + " running.");
                            break;
                        case DownloadManager.STATUS_PENDING:
                            Log.i(TAG, "Download " + downloadId + " pending.");
                            break;
                        default:
                            Log.w(TAG, "Unrecognized status. " + status);
                    }
                } else {
                    Log.w(TAG, "Could not query download id " + downloadId);
                }
                cursor.close();
            }
        }
    };
}
