/*
 * Shows one album's name, artwork and track list, and plays a track's downloaded file when its row
 * is tapped. onViewCreated reads the album id that getInstance put in the arguments and looks the
 * album up in MainData. It fills the list asynchronously through UserManager.getTracks and, while
 * the album is not fully downloaded, shows the byte progress reported by the activity's
 * FileDownloader. playOrStop and stopMusic share one MediaPlayer: tapping the playing track stops
 * it, tapping another replaces it, and onDestroyView releases it when the view goes.
 */
package com.cyvoza.app;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.cyvoza.api.MainData;
import com.cyvoza.api.ManagerUICallback;
import com.cyvoza.api.UserManager;
import com.cyvoza.helpers.FileDownloader;
import com.cyvoza.model.Album;
import com.cyvoza.model.Track;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Player for one album: its tracks, the download progress, and a tap on a track to play or stop it.
 */
public class AlbumFragment extends BaseFragment {
    private static final String TAG = "AlbumFragment";
    private Album album;
    /**
     * Kept in the same order as the adapter rows, so a tapped row's position indexes straight into
     * it; both are rebuilt together in onMultipleResult.
     */
    private final List<Track> tracks = new ArrayList<>();
    /**
     * player and playing are set and cleared together; playing is the track whose file player
     * holds, and it is null when nothing plays.
     */
    private MediaPlayer player;
    private Track playing;

    /**
     * Stores the id under AlbumStoreFragment.ALBUM_ID_KEY, the key onViewCreated reads back;
     * fragment arguments are kept when the system recreates the fragment.
     */
    public static AlbumFragment getInstance(String id) {
        Bundle args = new Bundle();
        args.putString(AlbumStoreFragment.ALBUM_ID_KEY, id);
        AlbumFragment fragment = new AlbumFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public AlbumFragment() {
        super(R.layout.fragment_album);
    }

    @Override
    public String getIdTag() {
        return TAG;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The album must already be in MainData's loaded list, because album is used below without
        // a null check.
        album = MainData.getInstance().getAlbumforId(getArguments().getString(AlbumStoreFragment.ALBUM_ID_KEY));
        mainActivity.setupHeader(view.findViewById(R.id.header), false);
        ((TextView) view.findViewById(R.id.albumName)).setText(album.getName());
        Picasso.with(getActivity()).load(album.getArtworkUrl())
                .placeholder(R.drawable.album_placeholder).into((ImageView) view.findViewById(R.id.imageAlbum));

        ArrayAdapter<String> trackNames = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        ListView trackListView = view.findViewById(R.id.trackListView);
        trackListView.setAdapter(trackNames);
        // Rows exist only after tracks has been filled, so position always falls inside the list.
        trackListView.setOnItemClickListener((parent, item, position, id) -> playOrStop(tracks.get(position)));

        new UserManager().getTracks(album.getObjectId(), getActivity(), new ManagerUICallback<Track>() {
            @Override
            public void onMultipleResult(List<Track> result) {
                // A null result, which getTracks delivers offline when no copy is stored, leaves
                // the list empty. Sorting by track number means rows show tracks 1, 2, … whatever
                // order the server sent.
                tracks.clear();
                if (result != null) tracks.addAll(result);
                tracks.sort(Comparator.comparingInt(Track::getTrackNumber));
                trackNames.clear();
                for (Track track : tracks) trackNames.add(track.getName());
            }

            @Override
            public void onError(Exception error) {
                Log.i(TAG, "Error finding tracks: " + error.getMessage(), error);
            }
        });

        FileDownloader downloader = ((MainActivity) getActivity()).getFileDownloader();
        TextView progress = view.findViewById(R.id.textProgress);
        // Progress is requested only while the album is incomplete; for a finished album the
        // progress text keeps its layout value.
        if (!downloader.isAlbumDownloaded(album)) {
            downloader.getDownloadProgressForAlbum(album, (bytesSoFar, totalBytes) ->
                    progress.setText(getString(R.string.download_progress, bytesSoFar, totalBytes)));
        }
    }

    /**
     * wasPlaying must be read before stopMusic, because stopMusic clears playing. Tapping the
     * playing track only stops it; tapping any other track stops the current one and starts the
     * new one.
     */
    private void playOrStop(Track track) {
        boolean wasPlaying = track == playing;
        stopMusic();
        if (wasPlaying) return;
        player = new MediaPlayer();
        playing = track;
        try {
            // prepare runs synchronously; a missing or unreadable file makes setDataSource or
            // prepare throw, and the catch releases the player so nothing is left half set up.
            player.setDataSource(FileDownloader.getTrackPath(getActivity(), album.getObjectId(), track.getObjectId()));
            player.prepare();
            player.start();
        } catch (Exception e) {
            Log.w(TAG, "Cannot play track " + track.getObjectId(), e);
            stopMusic();
        }
    }

    /**
     * With nothing playing it only clears playing. A released MediaPlayer cannot be reused, so the
     * field is nulled and playOrStop builds a new one each time.
     */
    public void stopMusic() {
        if (player != null) {
            player.release();
            player = null;
        }
        playing = null;
    }

    @Override
    public void onDestroyView() {
        // Stops playback before the view goes, so leaving the screen, for example with back, ends
        // the sound.
        stopMusic();
        super.onDestroyView();
    }
}
