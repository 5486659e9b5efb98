/*
 * Drives the running app through buying, renting, discount codes, free-code rewards, rental
 * expiry, track downloads and the album player. It runs against the SoundsServer and
 * BillingClient's test settings. Each test calls Sounds.start, starts MainActivity through
 * ScreensTest.start and clicks cells found by album name; Sounds.until does the waiting by running
 * the main looper. Outcomes are read from BillingManager's inventory query, the billing
 * preferences and the server through UserManager.
 */
package com.cyvoza.app;

import static com.cyvoza.Sounds.until;
import static com.cyvoza.app.ScreensTest.cellOf;
import static com.cyvoza.app.ScreensTest.openStorePage;
import static com.cyvoza.app.ScreensTest.prefs;
import static com.cyvoza.app.ScreensTest.shown;
import static com.cyvoza.app.ScreensTest.start;
import static com.cyvoza.app.ScreensTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ListView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.cyvoza.Sounds;
import com.cyvoza.Sounds.Answer;
import com.cyvoza.api.MainData;
import com.cyvoza.api.UserManager;
import com.cyvoza.helpers.FileDownloader;
import com.cyvoza.model.Album;
import com.cyvoza.model.DiscountCode;
import com.cyvoza.model.Rental;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Sounds.start();
    }

    /**
     * Finds the cell anew from the fragment shown on each call, so a cell rebuilt after a purchase
     * is read rather than an old one.
     */
    View myMusicCell(String albumName) throws Exception {
        return cellOf(shown(activity).getView().findViewById(R.id.albumListView), albumName);
    }

    /**
     * Gives null when no loaded album has that name.
     */
    Album album(String name) {
        for (Album album : MainData.getInstance().getAlbumList()) if (album.getName().equals(name)) return album;
        return null;
    }

    ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /**
     * The query answers through a callback; the one-element array lets the lambda mark completion,
     * and the SKUs of every returned purchase are gathered.
     */
    List<String> ownedSkus() throws Exception {
        List<String> skus = new ArrayList<>();
        boolean[] done = new boolean[1];
        BillingManager.getInstance().queryInventoryAsync(true, (result, purchases) -> {
            for (Purchase purchase : purchases) skus.addAll(purchase.getSkus());
            done[0] = true;
        });
        until(() -> done[0]);
        return skus;
    }

    List<Rental> rentalsOfCurrentUser() throws Exception {
        Answer<Rental> rentals = new Answer<>();
        // Reads from the server, so it shows what was actually posted for the current user.
        new UserManager().getUserRentals(MainData.getInstance().currentUser.getObjectId(), activity, rentals);
        return rentals.await().list;
    }

    @Test
    public void unpaidBuyBuysNothing() throws Exception {
        activity = start();

        // No payment was arranged, so the buy ends in a billingError toast: nothing is owned,
        // nothing is saved, and the play button stays hidden.
        myMusicCell("Morning Calm").findViewById(R.id.buyButton).performClick();

        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.billingError)));
        assertTrue(ownedSkus().isEmpty());
        assertFalse(prefs(BillingManager.BILLING_PREFERENCES).contains("calm101"));
        assertEquals(View.GONE, myMusicCell("Morning Calm").findViewById(R.id.playButton).getVisibility());
    }

    @Test
    public void tooLittleSpaceShowsTheToastAndBuysNothing() throws Exception {
        activity = start();
        BillingClient.testPays(true);
        // A disk with no free space: the albums folder on /proc.
        Path external = Files.createTempDirectory("external");
        Files.createDirectories(external.resolve("therapeutic-listening"));
        Files.createSymbolicLink(external.resolve("therapeutic-listening/albums"), Paths.get("/proc"));
        ShadowEnvironment.setExternalStorageDirectory(external);

        myMusicCell("Morning Calm").findViewById(R.id.buyButton).performClick();

        // The space check comes before billing: the no_space toast is there at once, with no wait,
        // and nothing gets bought.
        assertEquals(activity.getString(R.string.no_space), ShadowToast.getTextOfLatestToast());
        assertTrue(ownedSkus().isEmpty());
    }

    @Test
    public void paidBuySavesTheSkuShowsPlayStartsTheDownloadAndRatesOnce() throws Exception {
        activity = start();
        BillingClient.testPays(true);

        myMusicCell("Morning Calm").findViewById(R.id.buyButton).performClick();

        // A paid buy of Morning Calm makes calm101 owned and true in the billing preferences, and
        // starts the album download.
        until(() -> myMusicCell("Morning Calm").findViewById(R.id.playButton).getVisibility() == View.VISIBLE);
        assertEquals(List.of("calm101"), ownedSkus());
        assertTrue(prefs(BillingManager.BILLING_PREFERENCES).getBoolean("calm101", false));
        assertTrue(activity.getFileDownloader().isDownloadingAlbum(album("Morning Calm")));
        // Two requests, one for each of Morning Calm's tracks, reach DownloadManager.
        until(() -> downloads().getRequestCount() == 2);
        // The first purchase shows the rate dialog; its negative button stores a reminder time in
        // ratePrefs.
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Rate App", shadowOf(rate).getTitle().toString());
        rate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        until(() -> prefs("ratePrefs").getLong("rateMessageTimeStamp", 0) > 0);
        long remindAt = prefs("ratePrefs").getLong("rateMessageTimeStamp", 0);

        // A second purchase must show no new rate dialog and leave the reminder time as it was.
        myMusicCell("Evening Calm").findViewById(R.id.buyButton).performClick();
        until(() -> myMusicCell("Evening Calm").findViewById(R.id.playButton).getVisibility() == View.VISIBLE);
        assertEquals(rate, ShadowDialog.getLatestDialog());
        assertEquals(remindAt, prefs("ratePrefs").getLong("rateMessageTimeStamp", 0));
    }

    @Test
    public void rentCreatesARentalShowsItsPeriodAndThenBuysAtTheDiscount() throws Exception {
        activity = start();
        BillingClient.testPays(true);

        // Renting asks for confirmation first; the positive button goes ahead.
        myMusicCell("Morning Calm").findViewById(R.id.rentButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        until(() -> myMusicCell("Morning Calm").findViewById(R.id.playRentalButton).getVisibility() == View.VISIBLE);
        View cell = myMusicCell("Morning Calm");
        // The rental period text starts with the lastRented label and a space.
        assertTrue(text(cell, R.id.textRentalPeriod).startsWith(activity.getString(R.string.lastRented) + " "));
        assertEquals(List.of("calm101r"), ownedSkus());
        // The rental reaches the server asynchronously, so the test waits until the user has one.
        until(() -> rentalsOfCurrentUser().size() == 1);
        assertEquals("calm101r", rentalsOfCurrentUser().get(0).getSku());

        // The rental dialog is closed so the next latest dialog is the buy confirmation.
        ShadowDialog.getLatestDialog().dismiss();
        myMusicCell("Morning Calm").findViewById(R.id.buyButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Buying a rented album goes through a confirmation and is bought under calm101d, the SKU
        // with a d suffix.
        until(() -> ownedSkus().contains("calm101d"));
    }

    @Test
    public void aRedeemedCodeCountsAsPurchasedAtTheNextStart() throws Exception {
        activity = start();
        String code = "R" + System.nanoTime();
        UserManager users = new UserManager();
        Answer<String> created = new Answer<>();
        users.createDiscountCode(code, activity, created);
        created.await();
        Answer<DiscountCode> found = new Answer<>();
        users.getDiscount(code, activity, found);
        found.await();
        Answer<String> redeemed = new Answer<>();
        // Redeeming for calm102 directly on the server leaves the local billing preferences
        // untouched until the app starts again.
        users.redeemDiscountCode(found.single, MainData.getInstance().currentUser.getObjectId(), "calm102", activity, redeemed);
        assertNull(redeemed.await().error);
        assertFalse(prefs(BillingManager.BILLING_PREFERENCES).getBoolean("calm102", false));

        // Resetting the static state makes the next start act like a new process; only then is
        // calm102 written to the billing preferences.
        Sounds.start();
        activity = start();

        until(() -> prefs(BillingManager.BILLING_PREFERENCES).getBoolean("calm102", false));
        // Going to the shop and back to My Music gives a fresh screen. Evening Calm, the calm102
        // album, must then show its play button.
        activity.findViewById(R.id.shopButton).performClick();
        activity.findViewById(R.id.myMusicButton).performClick();
        until(() -> shown(activity) instanceof MyMusicFragment && shown(activity).getView() != null);
        until(() -> myMusicCell("Evening Calm").findViewById(R.id.playButton).getVisibility() == View.VISIBLE);
    }

    @Test
    public void rentalsOlderThanFourteenDaysAreConsumedAtStartAndNewerOnesStay() throws Exception {
        activity = start();
        String[] skus = {"calm101r", "mod201r"};
        // Ages of 15 and 13 days: 15 × 24 × 60 × 60 × 1000 = 1,296,000,000 ms and 1,123,200,000
        // ms, one on each side of fourteen days.
        long[] rentedAt = {System.currentTimeMillis() - 15L * 24 * 60 * 60 * 1000, System.currentTimeMillis() - 13L * 24 * 60 * 60 * 1000};
        for (int i = 0; i < skus.length; i++) {
            Rental rental = new Rental();
            rental.setSku(skus[i]);
            rental.setUser(MainData.getInstance().currentUser.getObjectId());
            rental.setCreationDate(new Date(rentedAt[i]));
            Answer<Rental> created = new Answer<>();
            new UserManager().createRental(rental, activity, created);
            created.await();
        }
        Sounds.start();
        // After the reset, billing reports both SKUs as owned since their rental times, so the new
        // start sees both.
        for (int i = 0; i < skus.length; i++) BillingClient.testOwns(skus[i], rentedAt[i]);

        activity = start();

        until(() -> ShadowDialog.getLatestDialog() != null);
        // The older rental brings up the rentalsExpired dialog and is consumed, leaving only
        // mod201r owned.
        assertEquals(activity.getString(R.string.rentalsExpiredTitle), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        assertEquals(List.of("mod201r"), ownedSkus());
    }

    /** The messages of the free-code dialogs shown so far. */
    List<String> freeCodeMessages() {
        List<String> messages = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            CharSequence message = shadowOf((AlertDialog) dialog).getMessage();
            // Only messages starting with the free_album_message text count, which leaves out the
            // rate and other dialogs.
            if (message != null && message.toString().startsWith(activity.getString(R.string.free_album_message))) {
                messages.add(message.toString());
            }
        }
        return messages;
    }

    @Test
    public void moreThanSixPurchasesTodayGiveOneFreeCodeADay() throws Exception {
        activity = start();
        // Six purchases are already dated today, so this buy is the seventh and crosses the
        // more-than-six line.
        for (int i = 0; i < 6; i++) BillingClient.testOwns("gift" + i, System.currentTimeMillis());
        BillingClient.testPays(true);

        myMusicCell("Morning Calm").findViewById(R.id.buyButton).performClick();

        until(() -> freeCodeMessages().size() == 1);
        String message = freeCodeMessages().get(0);
        Answer<DiscountCode> found = new Answer<>();
        // The code is the message's last word, and the server must hold it unredeemed.
        new UserManager().getDiscount(message.substring(message.lastIndexOf(' ') + 1), activity, found);
        assertFalse(found.await().single.isRedeemed());

        myMusicCell("Evening Calm").findViewById(R.id.buyButton).performClick();
        // After a second buy the same day, calm102 is owned and a third dialog has been shown, yet
        // there is still only one free-code message.
        until(() -> ownedSkus().contains("calm102") && ShadowDialog.getShownDialogs().size() == 3);
        assertEquals(1, freeCodeMessages().size());
    }

    @Test
    public void downloadsEnqueueEachTrackOnceAndFollowTheDownloadManager() throws Exception {
        activity = start();
        FileDownloader downloader = activity.getFileDownloader();
        Album album = album("Morning Calm");

        // One DownloadManager request goes out per track, two for Morning Calm.
        downloader.downloadAlbum(album);
        until(() -> downloads().getRequestCount() == 2);
        assertTrue(downloader.isDownloadingAlbum(album));
        // FileDownloader's preferences hold each request id under track-<trackId>, plus an
        // album-<albumId> number that the test later waits to reach 2.
        SharedPreferences recorded = activity.getSharedPreferences("com.therapeutic-listening.app.FileDownloader", 0);
        ShadowDownloadManager.ShadowRequest first = shadowOf(downloads().getRequest(recorded.getLong("track-trk-c1-1", -1)));
        // The request fetches the server's files/track.m4a into the path getTrackPath gives for
        // that track.
        assertEquals(Sounds.server.url() + "files/track.m4a", first.getUri().toString());
        assertEquals(FileDownloader.getTrackPath(activity, album.getObjectId(), "trk-c1-1"), first.getDestination().getPath());

        // The tracks are on disk; asking again keeps them.
        for (String track : new String[]{"trk-c1-1", "trk-c1-2"}) Files.write(Paths.get(FileDownloader.getTrackPath(activity, album.getObjectId(), track)), new byte[5133]);
        downloader.downloadAlbum(album);
        // With both files present, a second call enqueues nothing: the count stays at two and the
        // files stay on disk.
        until(() -> recorded.getInt("album-" + album.getObjectId(), 0) == 2);
        assertEquals(2, downloads().getRequestCount());
        assertTrue(Files.exists(Paths.get(FileDownloader.getTrackPath(activity, album.getObjectId(), "trk-c1-2"))));

        for (String track : new String[]{"trk-c1-1", "trk-c1-2"}) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(recorded.getLong("track-" + track, -1)));
            // Both requests are marked finished at 5133 of 5133 bytes.
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            request.setTotalSize(5133);
            request.setBytesSoFar(5133);
        }
        long[] progress = new long[2];
        downloader.getDownloadProgressForAlbum(album, (soFar, total) -> {
            progress[0] = soFar;
            progress[1] = total;
        });
        until(() -> progress[1] > 0);
        // Progress adds both tracks: 2 × 5133 = 10266 bytes. The album then counts as downloaded
        // and no longer downloading.
        assertEquals(10266, progress[0]);
        assertTrue(downloader.isAlbumDownloaded(album));
        assertFalse(downloader.isDownloadingAlbum(album));

        // With true, both tracks are enqueued again even though they are on disk, bringing the
        // count to four.
        downloader.downloadAlbum(album, true);
        until(() -> downloads().getRequestCount() == 4);
    }

    @Test
    public void playOpensThePlayerWhoseTracksPlayStopAndStopOnBack() throws Exception {
        // Owning calm101 before the start lets the store page show the play button.
        BillingClient.testOwns("calm101", System.currentTimeMillis());
        activity = start();
        AlbumStoreFragment store = openStorePage(activity, "Morning Calm");
        until(() -> store.getView().findViewById(R.id.playButton).getVisibility() == View.VISIBLE);

        store.getView().findViewById(R.id.playButton).performClick();
        until(() -> shown(activity) instanceof AlbumFragment && shown(activity).getView() != null);
        AlbumFragment player = (AlbumFragment) shown(activity);
        ListView tracks = player.getView().findViewById(R.id.trackListView);
        // Tracks load asynchronously; once both rows are there, row 0 is First Light, the lowest
        // track number.
        until(() -> tracks.getAdapter().getCount() == 2);
        assertEquals("First Light", tracks.getAdapter().getItem(0));
        assertEquals("Morning Calm", text(player.getView(), R.id.albumName));

        String path = FileDownloader.getTrackPath(activity, album("Morning Calm").getObjectId(), "trk-c1-1");
        // Registers media info for the first track's path so ShadowMediaPlayer can prepare and
        // play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The first tap starts playing; a second tap on the same row stops it and nulls player.
        tracks.performItemClick(null, 0, 0);
        MediaPlayer playing = ReflectionHelpers.getField(player, "player");
        assertTrue(playing.isPlaying());
        tracks.performItemClick(null, 0, 0);
        assertNull(ReflectionHelpers.getField(player, "player"));

        // A third tap plays again, and back destroys the view: onDestroyView's stopMusic releases
        // the player, which ends in END.
        tracks.performItemClick(null, 0, 0);
        playing = ReflectionHelpers.getField(player, "player");
        activity.onBackPressed();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
    }
}
