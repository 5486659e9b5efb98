/*
 * Hosts the app's main screen: it sets up the user session, wires the navigation drawer and sends
 * every fragment change through a Cicerone router. On create it either rebuilds the current user
 * from shared preferences or asks UserManager for a new one, and stores it in the MainData
 * singleton. initialize() then starts billing and, once billing reports ready, loads albums,
 * categories and rentals into MainData. Drawer buttons call the set*FragmentActive methods, which
 * set a new root screen, highlight the matching menu icon and send an analytics event. Fragments
 * call back through the TLActivity methods to push or swap screens and to set up their header.
 */
package com.cyvoza.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;

import com.github.terrakok.cicerone.Cicerone;
import com.github.terrakok.cicerone.NavigatorHolder;
import com.github.terrakok.cicerone.Router;
import com.github.terrakok.cicerone.androidx.AppNavigator;
import com.github.terrakok.cicerone.androidx.FragmentScreen;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.cyvoza.api.ApiManager;
import com.cyvoza.api.MainData;
import com.cyvoza.api.ManagerUICallback;
import com.cyvoza.api.UserManager;
import com.cyvoza.helpers.FileDownloader;
import com.cyvoza.model.Album;
import com.cyvoza.model.Category;
import com.cyvoza.model.Rental;
import com.cyvoza.model.User;

import java.util.List;

public class MainActivity extends AppCompatActivity implements TLActivity {

    private static final String TAG = "MainActivity";

    /**
     * Set true in onServiceConnected and false in onServiceDisconnected; onDestroy unbinds only
     * while it is true.
     */
    private boolean mBound = false;

    private DrawerLayout drawerLayout;

    /**
     * Drawer menu icons; setActiveMenu swaps each between its normal drawable and its "_hov"
     * drawable so that one entry shows as highlighted.
     */
    private ImageView menuShop;
    private ImageView menuMyMusic;
    private ImageView menuRentalHistory;
    private ImageView menuAbout;
    private ImageView menuContact;

    /**
     * Created in onCreate and handed out by getFileDownloader; onDestroy disposes it and sets it
     * back to null, so callers after destruction get null.
     */
    private FileDownloader mFileDownloader = null;

    /**
     * Taken from the Application in onCreate before any click listener is registered, so the
     * navigation handlers can send events through it.
     */
    Tracker tracker;

    /**
     * One Cicerone instance per activity: the router takes commands, the holder connects the
     * navigator, and the navigator applies commands as fragment transactions on R.id.container.
     */
    private Cicerone<Router> cicerone = Cicerone.create();
    private Router router = cicerone.getRouter();
    private NavigatorHolder navigatorHolder = cicerone.getNavigatorHolder();
    private AppNavigator navigator = new AppNavigator(this, R.id.container);

    /**
     * The "uid" preference as read in onCreate; loadAlbumsCategoriesRentals passes it to
     * getUserRentals.
     */
    String userId;

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // The navigator is attached here, once fragments have resumed, so router commands turn
        // into fragment transactions only while the activity is in the foreground.
        navigatorHolder.setNavigator(navigator);
    }

    @Override
    protected void onPause() {
        // Detached before super.onPause so that no fragment transaction runs after the activity
        // starts to pause.
        navigatorHolder.removeNavigator();
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Application application = (Application) getApplication();
        ApiManager.recallFailedPostRequests(getApplicationContext());
        tracker = application.getDefaultTracker();

        mFileDownloader = new FileDownloader(this);
        setContentView(R.layout.activity_main);

        drawerLayout = findViewById(R.id.layoutDrawer);

        menuShop = findViewById(R.id.menuShop);
        menuMyMusic = findViewById(R.id.menuMyMusic);
        menuRentalHistory = findViewById(R.id.menuRentalHistory);
        menuAbout = findViewById(R.id.menuAbout);
        menuContact = findViewById(R.id.menuContact);

        SharedPreferences prefs = getSharedPreferences("parseuser", MODE_PRIVATE);
        // Reuse the saved user if there is one, otherwise create a new user
        final SharedPreferences.Editor editor = prefs.edit();
        // The saved path needs both "uid" and "parseId"; "pass" may be null and is passed to
        // setBcryptPassword unchanged.
        userId = prefs.getString("uid", null);
        String parseId = prefs.getString("parseId", null);
        String pass = prefs.getString("pass", null);
        // With a saved user, initialize runs right away; otherwise it runs only from the success
        // callback below, so data loading waits until the new account exists.
        if(userId != null && parseId != null) {
            // Rebuild the current user from the saved values
            User currentUser = new User(parseId);
            currentUser.setUsername(parseId);
            currentUser.setBcryptPassword(pass);
            MainData.getInstance().currentUser = currentUser;
            initialize();
        }
        else {
            UserManager manager = new UserManager();
            manager.getNewUser(this, new ManagerUICallback<User>() {
                @Override
                public void onSingleResult(User user) {
                    // Written under the same keys read above, so the next launch takes the
                    // saved-user path; commit writes synchronously before initialize starts.
                    editor.putString("parseId", user.getObjectId());
                    editor.putString("uid", user.getUsername());
                    editor.putString("pass", user.getBcryptPassword());
                    editor.commit();

                    // Set the new user as the current user
                    MainData.getInstance().currentUser = user;
                    initialize();
                }

                @Override
                public void onError(Exception e) {
                    Log.d("PARSEUSER", "signup", e);
                    Toast.makeText(getApplicationContext(), getString(R.string.account_toast), Toast.LENGTH_LONG).show();

                    // On failure only BillingManager.initialize runs, without initialiseBilling,
                    // so no album, category or rental loading is triggered.
                    BillingManager.initialize(MainActivity.this);
                }
            });
        }

        // Shop, My Music and About listen on their button views, while rental history listens on
        // its menu icon itself.
        findViewById(R.id.shopButton).setOnClickListener(v -> setShopFragmentActive());
        menuRentalHistory.setOnClickListener(v -> setRentalFragmentActive());
        findViewById(R.id.myMusicButton).setOnClickListener(v -> setMyMusicFragmentActive());
        findViewById(R.id.aboutButton).setOnClickListener(v -> setAboutFragmentActive());

        findViewById(R.id.contactButton).setOnClickListener(v -> {
            Intent email = new Intent(Intent.ACTION_SEND);
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{ getString(R.string.contact_email_address)});
            email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.contact_subject));

            // Appends the hard-coded app version, the platform API level, the device manufacturer
            // and the model, so the message carries the sender's environment.
            String extraText = "\n\nApp Version: 2.4.1-108 | API " + Build.VERSION.SDK_INT
                    + " | Device: " + Build.MANUFACTURER + " " + Build.MODEL;
            email.putExtra(Intent.EXTRA_TEXT, extraText);

            // Sets the MIME type and wraps the intent in a chooser, so the user picks which app
            // sends the message.
            email.setType("text/html");
            startActivity(Intent.createChooser(email, getString(R.string.contact_title)));

            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Navigation")
                    .setAction("Contact")
                    .build());
        });
    }

    public void jumpToAlbumInMyMusic(String objectId) {
        // Pops the top back-stack entry synchronously. After 200 ms it makes My Music the new root
        // and pushes the AlbumFragment for objectId on top, so pressing back from the album
        // returns to My Music.
        getSupportFragmentManager().popBackStackImmediate();
        // Delay adding the fragment until the pop is done
        new Handler().postDelayed(() -> {
            setMyMusicFragmentActive();
            addFragment(AlbumFragment.getInstance(objectId));
        }, 200);
    }

    /**
     * This method makes the My Music fragment active.
     */
    public void setMyMusicFragmentActive() {
        // replaceFragment already highlights the icon from the fragment's own tag; this call sets
        // it again from a fixed name.
        replaceFragment(new MyMusicFragment());
        setActiveMenu("MyMusicFragment");

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Navigation")
                .setAction("My Music")
                .build());
    }

    /**
     * This method makes the Shop fragment active.
     */
    public void setShopFragmentActive() {
        replaceFragment(new ShopFragment());
        setActiveMenu("ShopFragment");

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Navigation")
                .setAction("Shop")
                .build());
    }

    /**
     * Does the same as the other set*FragmentActive methods, except that the analytics event is
     * sent before navigating.
     */
    public void setRentalFragmentActive() {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Navigation")
                .setAction("Rental")
                .build());

        replaceFragment(new RentalFragment());
        setActiveMenu("RentalFragment");
    }

    public void setAboutFragmentActive() {
        AboutVLFragment aboutVLFragment = new AboutVLFragment();
        replaceFragment(aboutVLFragment);
        // Uses the fragment's own tag, so the About icon lights up only if getIdTag returns
        // "AboutVLFragment", the name setActiveMenu matches.
        setActiveMenu(aboutVLFragment.getIdTag());

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Navigation")
                .setAction("About")
                .build());
    }

    /*
     *  Sets up billing and, once it is ready, loads the albums, categories and rentals.
     */
    public void initialize() {
        // BillingManager.initialize must run before getInstance. The callback runs once billing is
        // ready and returns null because its type expects a return value. The network check below
        // does not wait for billing, so the toast can appear first.
        BillingManager.initialize(this);
        BillingManager.getInstance().initialiseBilling(() -> {
            loadAlbumsCategoriesRentals();
            return null;
        });

        if(!isNetworkAvailable()) {
            Toast.makeText(this, getString(R.string.network_toast), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends three separate requests whose results may arrive in any order. Only a successful album
     * load changes the screen; categories and rentals just fill MainData, and every failure is
     * only logged.
     */
    private void loadAlbumsCategoriesRentals() {
        UserManager userManager = new UserManager();
        userManager.getAlbums(this, new ManagerUICallback<Album>() {
            @Override
            public void onMultipleResult(List<Album> albums) {
                MainData.getInstance().setAlbumList(albums);

                // Show the My Music fragment as a default
                replaceFragment(new MyMusicFragment());
            }

            @Override
            public void onError(Exception e) {
                Log.i("Load Albums", "Error finding albums: " + e.getMessage(), e);
            }
        });

        userManager.getCategories(this, new ManagerUICallback<Category>() {
            @Override
            public void onMultipleResult(List<Category> categories) {
                MainData.getInstance().setCategoryList(categories);
            }

            @Override
            public void onError(Exception e) {
                Log.i("Load Categories", "Error finding categoryAlbumLists: " + e.getMessage(), e);
            }
        });

        userManager.getUserRentals(userId, this, new ManagerUICallback<Rental>() {
            @Override
            public void onMultipleResult(List<Rental> rentals) {
                MainData.getInstance().setRentalList(rentals);
            }

            @Override
            public void onError(Exception e) {
                Log.d("RENTALS", e.getMessage(), e);
            }
        });
    }

    /**
     * A tag that matches no case leaves all icons as they were. Each matching case resets the
     * other icons and always shows Contact unhighlighted.
     */
    private void setActiveMenu(String tag) {
        switch (tag) {
            case "ShopFragment":
                menuShop.setImageResource(R.drawable.menu_shop_hov);
                menuMyMusic.setImageResource(R.drawable.menu_mymusic);
                menuRentalHistory.setImageResource(R.drawable.menu_rental);
                menuAbout.setImageResource(R.drawable.menu_about);
                menuContact.setImageResource(R.drawable.menu_contact);
                break;
            case "MyMusicFragment":
                menuShop.setImageResource(R.drawable.menu_shop);
                menuMyMusic.setImageResource(R.drawable.menu_mymusic_hov);
                menuRentalHistory.setImageResource(R.drawable.menu_rental);
                menuAbout.setImageResource(R.drawable.menu_about);
                menuContact.setImageResource(R.drawable.menu_contact);
                break;
            case "RentalFragment":
                menuShop.setImageResource(R.drawable.menu_shop);
                menuMyMusic.setImageResource(R.drawable.menu_mymusic);
                menuRentalHistory.setImageResource(R.drawable.menu_rental_hov);
                menuAbout.setImageResource(R.drawable.menu_about);
                menuContact.setImageResource(R.drawable.menu_contact);
                break;
            case "AboutVLFragment":
                menuShop.setImageResource(R.drawable.menu_shop);
                menuMyMusic.setImageResource(R.drawable.menu_mymusic);
                menuRentalHistory.setImageResource(R.drawable.menu_rental);
                menuAbout.setImageResource(R.drawable.menu_about_hov);
                menuContact.setImageResource(R.drawable.menu_contact);
                break;
            default:
        }
    }

    @Override
    public void addFragment(BaseFragment fragment) {
        // Ignored while the drawer is fully open. replaceExistingFragment uses isDrawerVisible
        // instead, which also counts a drawer that is only partly slid out.
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            return;
        }

        // navigateTo pushes a back-stack entry named by the fragment's tag. Returning true from
        // getClearContainer makes the navigator replace the container's content instead of adding
        // on top of it.
        router.navigateTo(new FragmentScreen() {
            @Override
            public String getScreenKey() {
                // The key names the back stack entry, which the navigator needs to be non-null.
                return fragment.getIdTag();
            }

            @Override
            public boolean getClearContainer() {
                return true;
            }

            @Override
            public Fragment createFragment(FragmentFactory fragmentFactory) {
                return fragment;
            }
        });
    }

    @Override
    public void replaceExistingFragment(BaseFragment fragment) {
        if (drawerLayout.isDrawerVisible(Gravity.LEFT)) {
            return;
        }

        // replaceScreen swaps the top screen for this one without growing the back stack.
        router.replaceScreen(new FragmentScreen() {
            @Override
            public String getScreenKey() {
                return fragment.getIdTag();
            }

            @Override
            public boolean getClearContainer() {
                return true;
            }

            @Override
            public Fragment createFragment(FragmentFactory fragmentFactory) {
                return fragment;
            }
        });
    }

    @Override
    public void replaceFragment(BaseFragment fragment) {
        // newRootScreen clears the back stack and commits this fragment as the only screen,
        // without a back-stack entry, so a null key is accepted.
        router.newRootScreen(new FragmentScreen() {
            @Override
            public String getScreenKey() {
                return null;
            }

            @Override
            public boolean getClearContainer() {
                return true;
            }

            @Override
            public Fragment createFragment(FragmentFactory fragmentFactory) {
                return fragment;
            }
        });

        // Close the drawer after a short delay
        new Handler().postDelayed(() -> drawerLayout.closeDrawer(Gravity.LEFT), 200);

        setActiveMenu(fragment.getIdTag());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Pops one back-stack entry asynchronously; any other item goes to the default handling.
        if(id == android.R.id.home){ //this is the back arrow
            getSupportFragmentManager().popBackStack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unbinds only while the connection reports it is bound.
        if (mBound) {
            Log.d(TAG, "Unbinding service\u2026");
            unbindService(mServiceConnection);
        }

        if(mFileDownloader != null) {
            // Disposes the downloader, then clears the field so getFileDownloader returns null
            // afterwards.
            mFileDownloader.dispose();
            mFileDownloader = null;
        }
    }

    // Stop the music of any AlbumFragment before going back
    @Override
    public void onBackPressed() {
        // Stops playback in every attached AlbumFragment, not only the visible one, before the
        // default back handling pops or finishes.
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        for(Fragment fragment : fragmentList) {
            if(fragment instanceof AlbumFragment) {
                AlbumFragment albumFragment = (AlbumFragment) fragment;
                albumFragment.stopMusic();
            }
        }
        super.onBackPressed();
    }

    /** Callbacks for the service binding */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder mService) {
            Log.d(TAG, "Bound to service");
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName mService) {
            Log.d(TAG, "Service is unbound.");
            mBound = false;
        }

    };

    public FileDownloader getFileDownloader() {
        return mFileDownloader;
    }

    @Override
    public void setupHeader(ViewGroup header, boolean showSearch) {
        ImageView icon = header.findViewById(R.id.imageNavigationBar);
        LinearLayout clickArea = header.findViewById(R.id.imageNavigationBarLayout);

        View search = header.findViewById(R.id.imageNavigationSearch);
        // Hides the search view entirely when not requested, so it takes no layout space.
        if (!showSearch) {
            search.setVisibility(View.GONE);
        } else {
            search.setVisibility(View.VISIBLE);
        }

        // The icon and click action reflect the back-stack count at the time setupHeader is called
        // and are not updated when the stack changes later.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            icon.setImageResource(R.drawable.arw_back);
            clickArea.setOnClickListener(v -> getSupportFragmentManager().popBackStackImmediate());
        } else {
            icon.setImageResource(R.drawable.nav);
            clickArea.setOnClickListener(v -> drawerLayout.openDrawer(Gravity.LEFT));
        }
    }

    boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network; a network that is
        // still connecting counts as available.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    static {
        // Runs once when the class loads, before any instance is created, so vector drawables can
        // be loaded from resources through AppCompat.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
}
