/*
 * Runs each ApiManager call on a new background thread and hands the outcome to a
 * ManagerUICallback on the activity's UI thread, dropping it if the activity is already finishing.
 * The list readers first ask isNetworkAvailable. Online they fetch from the server and overwrite a
 * JSON copy in the "purchases" preferences file; offline they parse that copy instead, giving null
 * when nothing was cached. Writes and single-code lookups always go to the server. An exception on
 * the worker thread reaches onError and never falls back to the cache. Instances hold no state, so
 * one object can serve many requests at once.
 */
package com.cyvoza.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyvoza.model.Album;
import com.cyvoza.model.Category;
import com.cyvoza.model.DiscountCode;
import com.cyvoza.model.Rental;
import com.cyvoza.model.Track;
import com.cyvoza.model.User;

import java.lang.reflect.Type;
import java.util.List;

public class UserManager {
    
    
    /**
     * Creates a user on the server; the User, or null for an empty reply, goes to onSingleResult.
     * Because the POST goes through ApiManager.postJSON, ApiManager.recallFailedPostRequests must
     * have run first to set its context.
     */
    public void getNewUser(final Activity context, final ManagerUICallback<User> callback) {
        
        // A fresh thread per call, with no pool or cancellation; the thread holds the activity
        // reference until the request finishes.
        Thread t = new Thread(new Runnable() {
                
            @Override
            public void run() {
                
                // A new ApiManager per call is enough, since its only shared state is static.
                ApiManager manager = new ApiManager();
                try {
                    final User newUser = manager.getNewUser();
                    // Checked after the network call returns: if the activity began finishing in
                    // the meantime, neither callback runs and the result is lost.
                    if (!context.isFinishing()) {
                        // runOnUiThread queues the callback on the main thread, so code inside it
                        // may touch views directly.
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSingleResult(newUser);
                            }
                        });
                    }
                } catch (final Exception ex) {
                    if(!context.isFinishing()) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(ex);
                            }
                        });
                    }
                }
            }
        });
        
        t.start();
    }

    /**
     * Returns true while a connection is still being set up, so the online branch can still fail;
     * that failure goes to onError, not to the cache. A null active network means offline.
     */
    boolean isNetworkAvailable(Activity context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Lists albums; the ALBUMS cache key holds a single list shared by every caller.
     */
    public void getAlbums(final Activity context, final ManagerUICallback<Album> callback) {

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {

                ApiManager manager = new ApiManager();
                try {
                    List<Album> albums;
                    if(isNetworkAvailable(context)) {
                        albums = manager.getAlbums();
                        if(context != null) {
                            // Whatever the server gave is cached, including null: Gson writes the
                            // text null, and a later offline read parses it back to null. commit
                            // blocks this worker thread, not the UI thread.
                            SharedPreferences pref = context.getSharedPreferences("purchases", Context.MODE_PRIVATE);
                            Gson gson = new Gson();
                            String strAlbums = gson.toJson(albums);
                            pref.edit().putString("ALBUMS", strAlbums).commit();
                        }
                    } else {
                        SharedPreferences pref = context.getSharedPreferences("purchases", Context.MODE_PRIVATE);
                        // Null here means nothing has been cached yet, and the callback then gets
                        // a null list rather than an empty one.
                        String albumStr = pref.getString("ALBUMS", null);
                        Type listType = new TypeToken<List<Album>>(){}.getType();
                        albums = (albumStr != null) ? new Gson().fromJson(albumStr, listType) : null;
                    }
                    // Copied into a final local so the UI-thread Runnable can capture it; albums
                    // is assigned in two branches, so it is not effectively final.
                    final List<Album> finalAlbums = albums;
                    if (!context.isFinishing()) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onMultipleResult(finalAlbums);
                            }
                        });
                    }
                } catch (Exception ex) {
                    if(!context.isFinishing()) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // ex is effectively final, so the anonymous class may capture it
                                // even without the final modifier used in the other methods.
                                callback.onError(ex);
                            }
                        });
                    }
                }
            }
        });

        t.start();
    }

    /**
     * Same online/offline flow as getAlbums, under the CATEGORIES key.
     */
    public void getCategories(final Activity context, final ManagerUICallback<Category> callback) {

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {

                ApiManager manager = new ApiManager();
                try {
                    List<Category> categories;
                    if(isNetworkAvailable(context)) {
                        categories = manager.getCategories();
                        if(context != null) {
                            SharedPreferences pref = context.getSharedPreferences("purchases", Context.MODE_PRIVATE);
                            Gson gson = new Gson();
                            String strCategories = gson.toJson(categories);
                            pref.edit().putString("CATEGORIES", strCategories).commit();
                        }
                    } else {
                        SharedPreferences pref = context.getSharedPreferences("purchases", Context.MODE_PRIVATE);
                        String categoryStr = pref.getString("CATEGORIES", null);
                        Type listType = new TypeToken<List<Category>>(){}.getType();
                        categories = (categoryStr != null) ? new Gson().fromJson(categoryStr, listType) : null;
                    }
                    final List<Category> finalCategories = categories;
                    if (!context.isFinishing()) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onMultipleResult(finalCategories);
                            }
                        });
                    }
                } catch (Exception ex) {
                    if(!context.isFinishing()) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(ex);
                            }
                        });
                    }
                }
            }
        });

        t.start();
    }

    /**
     * Never cached and never checks connectivity: the rental goes straight to the server. If the
     * POST fails, onError fires, but ApiManager keeps the body, so a later
     * recallFailedPostRequests can still deliver it.
     */
    public void createRental(final Rental newRental, final Activity context, final ManagerUICallback<Rental> callback) {

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {

                ApiManager manager = new ApiManager();
                try {
                    final Rental rental = manager.createRental(newRental);
                    if(!context.isFinishing()) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Receives the rental parsed from the server's reply, a different
                                // object from newRental, or null on an empty reply.
                                callback.onSingleResult(rental);
                            }
                        });
                    }
                } catch (final Exception ex) {
                    if (!context.isFinishing()) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(ex);
                            }
                        });
                    }
                }
            }
        });

        t.start();
    }

    /**
     * Tracks are cached per album: album id 42 is stored under TRACKS-42, so each album's offline
     * list is kept apart.
     */
    public void getTracks(final String albumId, final Activity context, final ManagerUICallback<Track> callback) {

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {

                ApiManager manager = new ApiManager();
                try {
                    List<Track> tracks;
                    if(isNetworkAvailable(context)) {
                        tracks = manager.getTracks(albumId);
                        if(context != null) {
                            SharedPreferences pref = context.getSharedPreferences("purchases", Context.MODE_PRIVATE);
                            Gson gson = new Gson();
                            String strTracks = gson.toJson(tracks);
                            pref.edit().putString("TRACKS-" + albumId, strTracks).commit();
                        }
                    } else {
                        SharedPreferences pref = context.getSharedPreferences("purchases", Context.MODE_PRIVATE);
                        // Offline, an album never opened while online has no key and yields null.
                        String trackStr = pref.getString("TRACKS-" + albumId, null);
                        Type listType = new TypeToken<List<Track>>(){}.getType();
                        tracks = (trackStr != null) ? new Gson().fromJson(trackStr, listType) : null;
                    }
                    final List<Track> finalTracks = tracks;
                    if (!context.isFinishing()) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onMultipleResult(finalTracks);
                            }
                        });
                    }
                } catch (Exception ex) {
                    if(!context.isFinishing()) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(ex);
                            }
                        });
                    }
                }
            }
        });

        t.start();
    }

    /**
     * The RENTALS key does not include userId, so offline this returns the list last cached for
     * whichever user was fetched.
     */
    public void getUserRentals(final String userId, final Activity context, final ManagerUICallback<Rental> callback) {

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {

                ApiManager manager = new ApiManager();
                try {
                    List<Rental> rentals;
                    if(isNetworkAvailable(context)) {
                        rentals = manager.getUserRentals(userId);
                        // The cache is written with the default Gson, not the date pattern
                        // ApiManager uses to parse the reply, so any dates are stored in Gson's
                        // default text form and read back the same way.
                        SharedPreferences pref = context.getSharedPreferences("purchases", Context.MODE_PRIVATE);
                        Gson gson = new Gson();
                        String strRentals = gson.toJson(rentals);
                        pref.edit().putString("RENTALS", strRentals).commit();
                    } else {
                        SharedPreferences pref = context.getSharedPreferences("purchases", Context.MODE_PRIVATE);
                        String rentalsStr = pref.getString("RENTALS", null);
                        Type listType = new TypeToken<List<Rental>>(){}.getType();
                        rentals = (rentalsStr != null) ? new Gson().fromJson(rentalsStr, listType) : null;
                    }
                    final List<Rental> finalRentals = rentals;
                    if (!context.isFinishing()) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onMultipleResult(finalRentals);
                            }
                        });
                    }
                } catch (final Exception ex) {
                    if (context != null) {
                        if (!context.isFinishing()) {
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onError(ex);
                                }
                            });
                        }
                    }
                }
            }
        });

        t.start();
    }

    /**
     * The boolean from ApiManager is dropped: success means only that no exception was thrown, and
     * onSingleResult always receives null.
     */
    public void createDiscountCode(final String discountCode, final Activity context, final ManagerUICallback<String> callback) {

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {

                ApiManager manager = new ApiManager();
                try {
                    manager.createDiscountCode(discountCode);
                    if(!context.isFinishing()) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSingleResult(null);
                            }
                        });
                    }
                } catch (final Exception ex) {
                    if (!context.isFinishing()) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(ex);
                            }
                        });
                    }
                }
            }
        });

        t.start();
    }

    /**
     * Same completion rule as createDiscountCode; the code, user and album ids travel in the
     * request path.
     */
    public void redeemDiscountCode(final DiscountCode code, final String userId, final String albumId, final Activity context, final ManagerUICallback<String> callback) {

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {

                ApiManager manager = new ApiManager();
                try {
                    manager.redeemDiscountCode(code, userId, albumId);
                    if(!context.isFinishing()) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSingleResult(null);
                            }
                        });
                    }
                } catch (final Exception ex) {
                    if (!context.isFinishing()) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(ex);
                            }
                        });
                    }
                }
            }
        });

        t.start();
    }

    /**
     * Looks up one code online only; onSingleResult gets the first match, or null when the server
     * returns none.
     */
    public void getDiscount(final String discCode, final Activity context, final ManagerUICallback<DiscountCode> callback) {

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {

                ApiManager manager = new ApiManager();
                try {
                    final DiscountCode discountCode = manager.getDiscountCode(discCode);
                    if(!context.isFinishing()) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSingleResult(discountCode);
                            }
                        });
                    }
                } catch (final Exception ex) {
                    if (!context.isFinishing()) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(ex);
                            }
                        });
                    }
                }
            }
        });

        t.start();
    }

    /**
     * Same cache flow as getAlbums, under one DISCCODES key that ignores objectId, so offline
     * reads return the last list cached for any id.
     */
    public void getDiscountsForUser(final String objectId, final Activity context, final ManagerUICallback<DiscountCode> callback) {

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {

                ApiManager manager = new ApiManager();
                try {
                    List<DiscountCode> discCodes;
                    if(isNetworkAvailable(context)) {
                        discCodes = manager.getDiscountCodesForUser(objectId);
                        if(context != null) {
                            SharedPreferences pref = context.getSharedPreferences("purchases", Context.MODE_PRIVATE);
                            Gson gson = new Gson();
                            String strDiscountCodes = gson.toJson(discCodes);
                            pref.edit().putString("DISCCODES", strDiscountCodes).commit();
                        }
                    } else {
                        SharedPreferences pref = context.getSharedPreferences("purchases", Context.MODE_PRIVATE);
                        String discountCodesStr = pref.getString("DISCCODES", null);
                        Type listType = new TypeToken<List<DiscountCode>>(){}.getType();
                        discCodes = (discountCodesStr != null) ? new Gson().fromJson(discountCodesStr, listType) : null;
                    }
                    final List<DiscountCode> finalCodes = discCodes;
                    if (!context.isFinishing()) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onMultipleResult(finalCodes);
                            }
                        });
                    }
                } catch (final Exception ex) {
                    if (context != null) {
                        if (!context.isFinishing()) {
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onError(ex);
                                }
                            });
                        }
                    }
                }
            }
        });

        t.start();
    }
}
