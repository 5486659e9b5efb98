/*
 * Exercises UserManager against the SoundsServer that Sounds.start launches. It covers new users;
 * album, category and track lists; rentals; discount codes; offline reads; and the keeping and
 * replaying of failed POSTs. Each call is handed a Sounds.Answer, and await runs the main looper
 * until one of its callbacks fires. setUp resets the app's static state so each test starts like a
 * new process, and replays any POSTs kept from earlier.
 */
package com.cyvoza.api;

import static com.cyvoza.Sounds.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.cyvoza.Sounds;
import com.cyvoza.Sounds.Answer;
import com.cyvoza.model.Album;
import com.cyvoza.model.Category;
import com.cyvoza.model.DiscountCode;
import com.cyvoza.model.Rental;
import com.cyvoza.model.Track;
import com.cyvoza.model.User;
import com.cyvoza.stubs.SoundsServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    private final UserManager users = new UserManager();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        Sounds.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Replays POSTs an earlier test may have left kept, so they do not show up in this test's
        // counts.
        ApiManager.recallFailedPostRequests(activity);
    }

    private User newUser() throws Exception {
        Answer<User> user = new Answer<>();
        users.getNewUser(activity, user);
        return user.await().single;
    }

    /**
     * With no active network info the app sees no connection, which sends reads to its stored
     * copies.
     */
    private void offline() {
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void createsANewUser() throws Exception {
        User user = newUser();

        assertNotNull(user.getObjectId());
        assertNotNull(user.getUsername());
        assertNotNull(user.getBcryptPassword());
    }

    @Test
    public void loadsAlbumsCategoriesAndTracks() throws Exception {
        Answer<Album> albums = new Answer<>();
        Answer<Category> categories = new Answer<>();
        Answer<Track> tracks = new Answer<>();
        users.getAlbums(activity, albums);
        users.getCategories(activity, categories);
        // The three requests run at once; each Answer is awaited on its own, so the order they
        // finish in does not matter.
        users.getTracks("alb-calm1", activity, tracks);

        // Five albums, three categories and two tracks for alb-calm1 are what the server serves;
        // the first album's SKU is calm101.
        assertEquals(5, albums.await().list.size());
        assertEquals("calm101", albums.list.get(0).getSku());
        assertTrue(albums.list.get(1).hasHtmlDescription());
        assertEquals(3, categories.await().list.size());
        assertEquals(2, tracks.await().list.size());
        assertEquals("alb-calm1", tracks.list.get(0).getAlbum());
    }

    @Test
    public void createsRentalsAndListsThemByUserIdOrName() throws Exception {
        User user = newUser();
        Rental rental = new Rental();
        rental.setSku("calm101r");
        rental.setTitle("Matin calme · été");
        rental.setUser(user.getObjectId());
        Answer<Rental> created = new Answer<>();
        users.createRental(rental, activity, created);
        assertEquals("calm101r", created.await().single.getSku());

        Answer<Rental> byId = new Answer<>();
        Answer<Rental> byName = new Answer<>();
        users.getUserRentals(user.getObjectId(), activity, byId);
        // getUserRentals takes either the user's object id or the username, and both must find the
        // single rental.
        users.getUserRentals(user.getUsername(), activity, byName);

        assertEquals(1, byId.await().list.size());
        assertEquals(1, byName.await().list.size());
        // The title has accented characters and a middle dot, which must come back from the server
        // unchanged.
        assertEquals("Matin calme · été", byId.list.get(0).getTitle());
        // The creation date comes back from the server and is parsed by the app; it must lie
        // within 60,000 ms of now.
        long age = System.currentTimeMillis() - byId.list.get(0).getCreationDate().getTime();
        assertTrue("creation date parsed: " + age, Math.abs(age) < 60_000);
    }

    @Test
    public void codesAreLookedUpRedeemedOnceAndListedForTheUser() throws Exception {
        User user = newUser();
        // A random eight-character suffix keeps the code distinct from codes made by other tests.
        String code = "T" + UUID.randomUUID().toString().substring(0, 8);
        Answer<String> created = new Answer<>();
        users.createDiscountCode(code, activity, created);
        assertNull(created.await().error);

        Answer<DiscountCode> found = new Answer<>();
        users.getDiscount(code, activity, found);
        assertFalse(found.await().single.isRedeemed());

        Answer<String> redeemed = new Answer<>();
        users.redeemDiscountCode(found.single, user.getObjectId(), "calm101", activity, redeemed);
        assertNull(redeemed.await().error);

        Answer<DiscountCode> mine = new Answer<>();
        users.getDiscountsForUser(user.getObjectId(), activity, mine);
        assertEquals("calm101", mine.await().list.get(0).getSku());
        Answer<DiscountCode> again = new Answer<>();
        users.getDiscount(code, activity, again);
        assertTrue(again.await().single.isRedeemed());

        // Redeeming the same code a second time must end in an error.
        Answer<String> twice = new Answer<>();
        users.redeemDiscountCode(found.single, user.getObjectId(), "calm101", activity, twice);
        assertNotNull(twice.await().error);

        // An unknown code is not an error: getDiscount delivers a null single result and no
        // exception.
        Answer<DiscountCode> missing = new Answer<>();
        users.getDiscount("NO-SUCH-CODE", activity, missing);
        assertNull(missing.await().single);
        assertNull(missing.error);
    }

    @Test
    public void offlineServesTheCachedCopiesOrNull() throws Exception {
        Answer<Album> online = new Answer<>();
        users.getAlbums(activity, online);
        // The online call lets the app store a copy of the albums before the network is cut.
        online.await();
        offline();

        Answer<Album> cached = new Answer<>();
        Answer<Track> uncached = new Answer<>();
        users.getAlbums(activity, cached);
        users.getTracks("alb-fine1", activity, uncached);

        // Albums come from the stored copy. Tracks of alb-fine1 were never fetched, so offline
        // they arrive as a null list with no error.
        assertEquals(5, cached.await().list.size());
        assertNull(uncached.await().list);
        assertNull(uncached.error);
    }

    /** The kept bodies as a new process reads them: from the preferences file, not the in-memory copy. */
    private Set<String> keptOnDisk(String key) throws Exception {
        // SharedPreferences keeps each loaded name in memory, so copying the file under a new name
        // forces a read from disk. The nanoTime suffix makes each copy's name new.
        String copy = "reread" + System.nanoTime();
        Files.copy(activity.getSharedPreferencesPath("PREF_NETWORK_CRASH").toPath(), activity.getSharedPreferencesPath(copy).toPath());
        return activity.getSharedPreferences(copy, Context.MODE_PRIVATE).getStringSet(key, Set.of());
    }

    @Test
    public void failedRentalPostsAreKeptThenReplayedOnceAndRemoved() throws Exception {
        User user = newUser();
        // The port is kept so the restarted server has the same URL, which the kept-request key is
        // built from.
        int port = URI.create(Sounds.server.url()).getPort();
        Sounds.server.stop();
        try {
            for (String sku : new String[]{"mod201r", "mod202r"}) {
                Rental rental = new Rental();
                rental.setSku(sku);
                rental.setUser(user.getObjectId());
                Answer<Rental> failed = new Answer<>();
                users.createRental(rental, activity, failed);
                assertNotNull(failed.await().error);
            }
        } finally {
            // Restarting in finally leaves a running server for the rest of the test even if an
            // assertion fails.
            Sounds.server = new SoundsServer(port);
        }
        // Failed POSTs are kept under the request's full URL: the server URL followed by rental.
        String key = Sounds.server.url() + "rental";
        assertEquals(2, keptOnDisk(key).size());

        ApiManager.recallFailedPostRequests(activity);
        // The replay runs asynchronously, so the test waits until the kept set on disk is empty.
        until(() -> keptOnDisk(key).isEmpty());

        Answer<Rental> rentals = new Answer<>();
        users.getUserRentals(user.getObjectId(), activity, rentals);
        Set<String> skus = new HashSet<>();
        for (Rental rental : rentals.await().list) skus.add(rental.getSku());
        // Exactly two rentals with both SKUs shows each kept body was posted once.
        assertEquals(2, rentals.list.size());
        assertEquals(Set.of("mod201r", "mod202r"), skus);
    }
}
