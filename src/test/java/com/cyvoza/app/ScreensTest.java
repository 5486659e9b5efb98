/*
 * Drives the app's screens end to end under Robolectric: each test builds MainActivity, waits for
 * its data, clicks through views and checks what the screens show and which intents, dialogs and
 * toasts result. The helpers carry the shared steps: start() launches the activity and waits for
 * My Music with its lists loaded, shown() reads the fragment in the container, and openStorePage()
 * walks from the Shop's category rows to one album's store page. State carries between calls
 * through the MainData singleton, SharedPreferences and the static purchase list of the billing
 * stub, which tests set with testPays or testOwns before acting.
 */
package com.cyvoza.app;

import static com.cyvoza.Sounds.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.google.gson.Gson;
import com.cyvoza.Sounds;
import com.cyvoza.Sounds.Answer;
import com.cyvoza.api.MainData;
import com.cyvoza.api.UserManager;
import com.cyvoza.model.Album;
import com.cyvoza.model.AlbumRental;
import com.cyvoza.model.Category;
import com.cyvoza.model.Rental;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Set by each test from start(); no setup method assigns it.
     */
    MainActivity activity;

    /**
     * JUnit runs this before every test method, so each test begins after one Sounds.start() call;
     * two tests call Sounds.start() again themselves before a second start().
     */
    @Before
    public void setUp() throws Exception {
        Sounds.start();
    }

    /** Starts MainActivity as the launcher does and waits for My Music. */
    static MainActivity start() throws Exception {
        // setup() takes the activity through create, start and resume and makes it visible, as a
        // launch would.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Besides My Music being the shown screen, the category and rental lists must be loaded
        // and the fragment's view created, because callers read shown(activity).getView() at once
        // and would get null otherwise.
        until(() -> shown(activity) instanceof MyMusicFragment && MainData.getInstance().getCategoryList() != null
                && MainData.getInstance().getRentalList() != null && shown(activity).getView() != null);
        return activity;
    }

    static Fragment shown(MainActivity activity) {
        // Returns null while no fragment has been added to the container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static SharedPreferences prefs(String name) {
        // Reads the prefs file of this name from Robolectric's application, so values written by
        // the app in this test are visible here.
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    static int iconOf(MainActivity activity, int id) {
        // The Robolectric shadow reports the drawable resource the image was loaded from, which
        // lets tests compare resource ids instead of bitmaps; the view must be an ImageView or the
        // cast throws.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The list's cell of the given album, once its view is laid out. */
    static View cellOf(ListView list, String albumName) throws Exception {
        // A one-element array, because the lambda below may only capture effectively final locals
        // but has to hand the found cell out.
        View[] cell = new View[1];
        until(() -> {
            // Only laid-out children are scanned, each of which must carry its Album as tag; if
            // two cells have the name, the later child wins.
            for (int i = 0; i < list.getChildCount(); i++) {
                if (((Album) list.getChildAt(i).getTag()).getName().equals(albumName)) cell[0] = list.getChildAt(i);
            }
            return cell[0] != null;
        });
        return cell[0];
    }

    static String text(View root, int id) {
        // The view with this id must be a TextView, or the cast throws.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Opens the store page of an album from the Shop's artwork strip. */
    static AlbumStoreFragment openStorePage(MainActivity activity, String albumName) throws Exception {
        // The Shop entry of the drawer; the page is only searched once its list has at least one
        // laid-out row.
        activity.findViewById(R.id.shopButton).performClick();
        until(() -> shown(activity) instanceof ShopFragment && ((ListView) activity.findViewById(R.id.albumListView)).getChildCount() > 0);
        Album album = null;
        // The last album with the name is kept; a name that is not in the list leaves album null
        // and the next use of it throws.
        for (Album a : MainData.getInstance().getAlbumList()) if (a.getName().equals(albumName)) album = a;
        ListView rows = activity.findViewById(R.id.albumListView);
        String category = album.getCategory();
        // Builds each row's view from the adapter with no view to reuse and compares its category
        // label, stopping at the first row of the album's category, so the category must have a
        // row.
        int row = 0;
        while (!text(rows.getAdapter().getView(row, null, rows), R.id.category_label).equals(category)) row++;
        // Scrolling to the row makes the ListView lay out a child for it; children exist only for
        // visible rows.
        rows.setSelection(row);
        int finalRow = row;
        // The child index is the adapter position minus the first visible one: row 2 with row 1 at
        // the top is child 1.
        until(() -> rows.getChildAt(finalRow - rows.getFirstVisiblePosition()) != null);
        RecyclerView strip = rows.getChildAt(finalRow - rows.getFirstVisiblePosition()).findViewById(R.id.album_list);
        // The album's place in its strip is the count of albums of the same category before it in
        // MainData's list; with [A Calm, B Modulated, C Calm] and C chosen, position is 1. This
        // relies on the strip keeping that order.
        int position = 0;
        for (Album a : MainData.getInstance().getAlbumList()) {
            // Compared by identity, which holds because album was taken from this same list.
            if (a == album) break;
            if (a.getCategory().equals(category)) position++;
        }
        int finalPosition = position;
        // Waits until the strip has bound a holder at that position, so its item view can be
        // clicked.
        until(() -> strip.findViewHolderForAdapterPosition(finalPosition) != null);
        strip.findViewHolderForAdapterPosition(finalPosition).itemView.performClick();
        // The page's title shows the getting_info text until the album's details arrive, so the
        // page is returned only after it changes.
        until(() -> shown(activity) instanceof AlbumStoreFragment && shown(activity).getView() != null
                && !text(shown(activity).getView(), R.id.textTitle).equals(activity.getString(R.string.getting_info)));
        return (AlbumStoreFragment) shown(activity);
    }

    @Test
    public void startCreatesAUserOnceThenReusesIt() throws Exception {
        activity = start();

        // The object id saved by the first start, compared below with the user after a second
        // start.
        String parseId = prefs("parseuser").getString("parseId", null);
        assertNotNull(prefs("parseuser").getString("uid", null));
        assertEquals(parseId, MainData.getInstance().currentUser.getObjectId());
        // The loaded data: five albums with "Modulated" as the first category, and My Music's
        // drawer icon lit.
        assertEquals(5, MainData.getInstance().getAlbumList().size());
        assertEquals("Modulated", MainData.getInstance().getCategoryList().get(0).getName());
        assertEquals(R.drawable.menu_mymusic_hov, iconOf(activity, R.id.menuMyMusic));
        // The first start also fills BillingManager's inventory; the test waits for it before
        // starting over.
        until(() -> BillingManager.getInstance().getInventoryDetails() != null);

        Sounds.start();
        // A second start must reuse the same user object id rather than create another user.
        start();
        assertEquals(parseId, MainData.getInstance().currentUser.getObjectId());
    }

    @Test
    public void startWithoutNetworkShowsTheToastAndUsesTheCachedCopies() throws Exception {
        // A first start with network loads the data the offline start then has to reuse.
        start();
        Sounds.start();
        // With no active network info, the ConnectivityManager reports the device offline for the
        // next start.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);

        activity = start();

        assertTrue(ShadowToast.showedToast(activity.getString(R.string.network_toast)));
        // Without network the same counts still come back: five albums and three categories.
        assertEquals(5, MainData.getInstance().getAlbumList().size());
        assertEquals(3, MainData.getInstance().getCategoryList().size());
    }

    @Test
    public void drawerEntriesOpenTheirScreensAndLightTheirIcons() throws Exception {
        activity = start();
        // Each row: the view clicked, the drawer icon checked afterwards, and the drawable that
        // icon must show once lit; the rental history row clicks its icon view itself.
        int[][] entries = {
                {R.id.shopButton, R.id.menuShop, R.drawable.menu_shop_hov},
                {R.id.menuRentalHistory, R.id.menuRentalHistory, R.drawable.menu_rental_hov},
                {R.id.aboutButton, R.id.menuAbout, R.drawable.menu_about_hov},
                {R.id.myMusicButton, R.id.menuMyMusic, R.drawable.menu_mymusic_hov}};
        // The screen each row of entries must open, matched by index.
        Class<?>[] screens = {ShopFragment.class, RentalFragment.class, AboutVLFragment.class, MyMusicFragment.class};
        for (int i = 0; i < entries.length; i++) {
            activity.findViewById(entries[i][0]).performClick();
            // Copied into a local so the lambda captures an effectively final value; i changes
            // each pass.
            Class<?> screen = screens[i];
            until(() -> screen.isInstance(shown(activity)));
            assertEquals(entries[i][2], iconOf(activity, entries[i][1]));
            // The contact icon must stay unlit whichever of these screens is open.
            assertEquals(R.drawable.menu_contact, iconOf(activity, R.id.menuContact));
        }
    }

    @Test
    public void contactOpensTheEmailChooserWithVersionApiAndDevice() throws Exception {
        activity = start();

        activity.findViewById(R.id.contactButton).performClick();

        // The click starts a chooser; getNextStartedActivity hands back that intent from
        // Robolectric's record.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the email intent it offers as EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        String text = email.getStringExtra(Intent.EXTRA_TEXT);
        // The text is passed as the failure message so a mismatch shows the whole email body; the
        // version matches the About screen's.
        assertTrue(text, text.contains("App Version: 2.4.1-108 | API 35 | Device: "));
    }

    @Test
    public void headerOpensTheDrawerAtTheRootAndGoesBackOtherwise() throws Exception {
        activity = start();
        DrawerLayout drawer = activity.findViewById(R.id.layoutDrawer);

        // On My Music, a root screen, the header's navigation area opens the drawer.
        shown(activity).getView().findViewById(R.id.imageNavigationBarLayout).performClick();
        // Legacy graphics draws no frames, so the test steps the drawer's slide as frames would.
        until(() -> {
            drawer.computeScroll();
            return drawer.isDrawerVisible(Gravity.LEFT);
        });

        // On a store page the same header area shows a back arrow and returns to the Shop.
        AlbumStoreFragment store = openStorePage(activity, "Morning Calm");
        View header = store.getView().findViewById(R.id.header);
        assertEquals(R.drawable.arw_back, shadowOf(((ImageView) header.findViewById(R.id.imageNavigationBar)).getDrawable()).getCreatedFromResId());
        header.findViewById(R.id.imageNavigationBarLayout).performClick();
        until(() -> shown(activity) instanceof ShopFragment);
    }

    @Test
    public void drawerEntriesOpenTheirScreensFromAStorePageAndFromThePlayer() throws Exception {
        // calm101 is the SKU the code test below finds recorded after redeeming on Morning Calm's
        // page; owning it here lets that page show its play button.
        BillingClient.testOwns("calm101", System.currentTimeMillis());
        activity = start();
        // First case: the My Music entry is used while a store page is shown.
        openStorePage(activity, "Evening Calm");
        activity.findViewById(R.id.myMusicButton).performClick();
        until(() -> shown(activity) instanceof MyMusicFragment);

        AlbumStoreFragment store = openStorePage(activity, "Morning Calm");
        // The play button becomes visible only once ownership has been checked.
        until(() -> store.getView().findViewById(R.id.playButton).getVisibility() == View.VISIBLE);
        store.getView().findViewById(R.id.playButton).performClick();
        // Second case: from the album's player, the Shop entry.
        until(() -> shown(activity) instanceof AlbumFragment);
        activity.findViewById(R.id.shopButton).performClick();
        until(() -> shown(activity) instanceof ShopFragment);
    }

    @Test
    public void shopShowsOneRowPerCategoryAndOpensTheStorePageWithItsTrackCount() throws Exception {
        activity = start();
        AlbumStoreFragment store = openStorePage(activity, "Morning Calm");
        View page = store.getView();

        // The store page shows the album's details and the two prices on its buy and rent buttons.
        assertEquals("Morning Calm", text(page, R.id.textTitle));
        assertEquals("Calm Series", text(page, R.id.textCategoryDetail));
        assertEquals("Number of Tracks: 2", text(page, R.id.textTracks));
        assertEquals("Run Time: 32:10", text(page, R.id.textRuntime));
        assertEquals("Gentle piano & strings for the morning.", text(page, R.id.textDescription));
        assertEquals("$9.99", text(page, R.id.buyButton));
        assertEquals("$3.99", text(page, R.id.rentButton));

        // Back from the store page returns to the Shop, whose rows are checked next.
        store.getActivity().onBackPressed();
        until(() -> shown(activity) instanceof ShopFragment);
        ListView rows = activity.findViewById(R.id.albumListView);
        // One row per category: three rows, holding two, two and one albums in the order below.
        assertEquals(3, rows.getAdapter().getCount());
        String[] categories = {"Modulated", "Calm", "Fine Tuning"};
        int[] albums = {2, 2, 1};
        for (int i = 0; i < categories.length; i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            assertEquals(categories[i], text(row, R.id.category_label));
            assertEquals(albums[i], ((RecyclerView) row.findViewById(R.id.album_list)).getAdapter().getItemCount());
        }
        // The Shop's own music button goes back to My Music.
        activity.findViewById(R.id.buttonMusic).performClick();
        until(() -> shown(activity) instanceof MyMusicFragment);
    }

    /** The artwork strip of the Shop's row at the given position. */
    static RecyclerView.Adapter<RecyclerView.ViewHolder> strip(MainActivity activity, int row) {
        ListView rows = activity.findViewById(R.id.albumListView);
        // The row view is built fresh with nothing to reuse on every call, so the adapter returned
        // belongs to an unattached view, not to the row on screen.
        return ((RecyclerView) rows.getAdapter().getView(row, null, rows).findViewById(R.id.album_list)).getAdapter();
    }

    @Test
    public void shopAndMyMusicShowWhatThereIsBeforeTheAlbumsAndWithoutCategoryOrArtwork() throws Exception {
        activity = start();
        // The test changes MainData's lists in place and sets them back later, keeping the
        // original lists in the locals below.
        MainData data = MainData.getInstance();
        List<Album> albums = data.getAlbumList();
        List<Category> categories = data.getCategoryList();

        // The categories, one of them "All", have come and the albums not yet.
        data.setAlbumList(null);
        // A single category named "All" with sort order 0 and the album list null, as while albums
        // are still loading.
        data.setCategoryList(new ArrayList<>(List.of(new Gson().fromJson("{\"name\":\"All\",\"sortOrder\":0}", Category.class))));
        activity.findViewById(R.id.shopButton).performClick();
        until(() -> shown(activity) instanceof ShopFragment && shown(activity).isResumed());
        // With no albums, the "All" row's strip has nothing to show.
        assertEquals(0, strip(activity, 0).getItemCount());
        activity.findViewById(R.id.myMusicButton).performClick();
        until(() -> shown(activity) instanceof MyMusicFragment && shown(activity).getView() != null);
        // My Music likewise lists nothing while albums are null.
        assertEquals(0, ((ListView) shown(activity).getView().findViewById(R.id.albumListView)).getAdapter().getCount());

        // An album without a category is in no named category; one without artwork leaves nothing on the view it reuses.
        albums.add(new Gson().fromJson("{\"objectId\":\"alb-new\",\"sku\":\"new401\",\"name\":\"New\",\"description\":\"Not filed yet.\"}", Album.class));
        albums.get(1).setArtworkUrl(null);
        // The album list is restored, now with six albums including "New", which has no category.
        data.setAlbumList(albums);
        data.setCategoryList(categories);
        activity.findViewById(R.id.shopButton).performClick();
        until(() -> shown(activity) instanceof ShopFragment && shown(activity).isResumed());
        RecyclerView.Adapter<RecyclerView.ViewHolder> calm = strip(activity, 1);
        // "New" belongs to no category, so the Calm strip still holds two albums.
        assertEquals(2, calm.getItemCount());
        // A holder of view type 0, parented to the Shop list, that is bound twice below as
        // recycling would.
        RecyclerView.ViewHolder reused = calm.createViewHolder(activity.findViewById(R.id.albumListView), 0);
        calm.bindViewHolder(reused, 0);
        calm.bindViewHolder(reused, 1);
        // After the second bind the holder keeps no click listener and no image from the first
        // album.
        assertFalse(reused.itemView.hasOnClickListeners());
        assertNull(((ImageView) reused.itemView).getDrawable());

        activity.findViewById(R.id.myMusicButton).performClick();
        until(() -> shown(activity) instanceof MyMusicFragment && shown(activity).getView() != null);
        Spinner spinner = shown(activity).getView().findViewById(R.id.categorySpinner);
        ListView mine = shown(activity).getView().findViewById(R.id.albumListView);
        // The spinner's adapter holds the category names as strings, so "Calm" is found by its
        // position there.
        spinner.setSelection(((android.widget.ArrayAdapter<String>) spinner.getAdapter()).getPosition("Calm"));
        // Calm holds two albums, so the filtered list must shrink to two.
        until(() -> mine.getAdapter().getCount() == 2);
        // Opening the spinner draws every category it lists.
        spinner.performClick();
    }

    @Test
    public void storePageShowsTheHtmlDescription() throws Exception {
        activity = start();

        View page = openStorePage(activity, "Evening Calm").getView();

        // The description comes out as the plain rendered text, with no markup left in it.
        assertEquals("Slow ambient pads for the evening.", text(page, R.id.textDescription));
    }

    /** Types a code into the store page's code dialog and redeems it. */
    static void redeem(AlbumStoreFragment store, String code) {
        // The code button opens an AppCompat dialog, which is the latest dialog Robolectric has
        // seen.
        store.getView().findViewById(R.id.codeButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.codeEditText)).setText(code);
        // The positive button submits the typed code.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void codeDialogIgnoresUnknownCodesRefusesRedeemedOnesAndRedeemsGoodOnes() throws Exception {
        activity = start();
        AlbumStoreFragment store = openStorePage(activity, "Morning Calm");

        // An unknown code shows nothing; an already used code shows the redeem error toast.
        redeem(store, "NO-SUCH-CODE");
        redeem(store, "USED1");
        until(() -> ShadowToast.showedToast(activity.getString(R.string.redeemErrorMessage)));
        // Exactly one toast after both codes, so the unknown code raised none.
        assertEquals(1, ShadowToast.shownToastCount());

        // nanoTime makes the code new on each run, so it cannot be a code already redeemed.
        String code = "G" + System.nanoTime();
        Answer<String> created = new Answer<>();
        new UserManager().createDiscountCode(code, activity, created);
        // Blocks on the Answer until the backend has created the code.
        created.await();
        redeem(store, code);
        // A good code unlocks the album: the play button appears and the billing prefs record the
        // SKU as owned.
        until(() -> store.getView().findViewById(R.id.playButton).getVisibility() == View.VISIBLE);
        assertTrue(prefs(BillingManager.BILLING_PREFERENCES).getBoolean("calm101", false));
    }

    @Test
    public void trainingCodeDialogRefusesAWrongCode() throws Exception {
        activity = start();
        AlbumStoreFragment store = openStorePage(activity, "Modulated Focus");

        // Buying Modulated Focus asks first for a training code, in a framework
        // android.app.AlertDialog rather than an AppCompat one.
        store.getView().findViewById(R.id.buyButton).performClick();
        android.app.AlertDialog training = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) training.findViewById(R.id.codeEditText)).setText("X1");
        training.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // A wrong code replaces the dialog; the test waits for a dialog other than the one it
        // answered.
        until(() -> ShadowDialog.getLatestDialog() != training);

        android.app.AlertDialog refused = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(refused).getMessage().toString().startsWith("Incorrect code"));
    }

    @Test
    public void myMusicFiltersByTheChosenCategory() throws Exception {
        activity = start();
        Spinner spinner = shown(activity).getView().findViewById(R.id.categorySpinner);
        ListView albums = shown(activity).getView().findViewById(R.id.albumListView);
        // With no filter, all five albums are listed.
        assertEquals(5, albums.getAdapter().getCount());

        int modulated = ((android.widget.ArrayAdapter<String>) spinner.getAdapter()).getPosition("Modulated");
        spinner.setSelection(modulated);
        // Modulated has two albums, so the filter leaves two items.
        until(() -> albums.getAdapter().getCount() == 2);

        // Items are AlbumRental objects wrapping their album.
        assertEquals("Modulated Focus", ((AlbumRental) albums.getAdapter().getItem(0)).getAlbum().getName());
    }

    @Test
    public void rentalHistoryListsARentalMadeInTheAppOnceAfterARestart() throws Exception {
        activity = start();
        // The billing stub now completes purchases, so renting below succeeds.
        BillingClient.testPays(true);
        ListView albums = shown(activity).getView().findViewById(R.id.albumListView);
        // The rent button inside Morning Calm's My Music cell; the dialog it opens is confirmed
        // next.
        cellOf(albums, "Morning Calm").findViewById(R.id.rentButton).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        String user = MainData.getInstance().currentUser.getObjectId();
        // Queries the backend again on each check until exactly one rental is recorded for the
        // user.
        until(() -> {
            Answer<Rental> rentals = new Answer<>();
            new UserManager().getUserRentals(user, activity, rentals);
            return rentals.await().list.size() == 1;
        });
        // A restart: the app's state is new, the store keeps the purchase.
        Sounds.restart();
        activity = start();

        // The rental history entry is clicked on its icon view directly.
        activity.findViewById(R.id.menuRentalHistory).performClick();
        until(() -> shown(activity) instanceof RentalFragment && shown(activity).getView() != null);

        RentalFragment history = (RentalFragment) shown(activity);
        ListView rentals = history.getView().findViewById(R.id.albumListView);
        // The rows are rebuilt once billing has answered with the purchases.
        until(() -> history.inventoryDetails != null && rentals.getChildCount() > 0);
        // After the restart the rental is listed only once, with today's date as its start.
        assertEquals(1, rentals.getAdapter().getCount());
        assertEquals("Morning Calm", text(rentals.getChildAt(0), R.id.albumName));
        // The pattern must match the one the row uses, with today's date in the default locale.
        SimpleDateFormat day = new SimpleDateFormat("MM/dd/yyyy");
        assertTrue(text(rentals.getChildAt(0), R.id.textRentalPeriod).startsWith("Rented " + day.format(new Date()) + " - "));
    }

    @Test
    public void aboutShowsVersionAndUserIdAndItsLinksOpenTheBrowser() throws Exception {
        activity = start();
        activity.findViewById(R.id.aboutButton).performClick();
        until(() -> shown(activity) instanceof AboutVLFragment && shown(activity).getView() != null);
        View about = shown(activity).getView();

        // The same version string the contact email carries.
        assertEquals("Version 2.4.1-108", text(about, R.id.textVersion));
        // The shown ID is the uid saved in the parseuser prefs.
        assertEquals("ID: " + prefs("parseuser").getString("uid", null), text(about, R.id.textUID));
        about.findViewById(R.id.learnMoreVL).performClick();
        // Each link opens the browser; the first through a view intent on this address.
        assertEquals("http://www.company-one.example", shadowOf(activity).getNextStartedActivity().getDataString());
        about.findViewById(R.id.learnMoreVS).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
