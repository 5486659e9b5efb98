/*
 * Shows a store list of albums, lets the user buy or rent each one through Google Play billing,
 * and records the result locally and on the server. When the view is created, rentals from
 * MainData and owned items from the billing query and the "com.cyvoza.app.Billing" preferences
 * fill mPurchasedSkus and mRentedSkus. The SKU details for the screen are then fetched and cached
 * in inventoryDetails, and the subclass is told to redraw. Each album has three SKU variants: the
 * base SKU, one ending in "r" for a rental and one ending in "d" for a discounted buy.
 * AlbumRentalAdapter reads these shared sets on every row to choose between the buy, rent and play
 * buttons. A completed purchase updates the sets, starts the download, can issue a free-album code
 * and can prompt the user to rate the app.
 */
package com.cyvoza.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.analytics.HitBuilders;
import com.squareup.picasso.Picasso;
import com.cyvoza.api.MainData;
import com.cyvoza.api.ManagerUICallback;
import com.cyvoza.api.UserManager;
import com.cyvoza.exception.InsufficientSpaceException;
import com.cyvoza.helpers.FileDownloader;
import com.cyvoza.model.Album;
import com.cyvoza.model.AlbumRental;
import com.cyvoza.model.Rental;
import com.cyvoza.model.Track;
import com.cyvoza.util.DateUtil;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public abstract class TLPurchaseFragment extends BaseFragment {

    /**
     * Owned SKUs from the preferences file and from Play, so it mixes lowercase keys with
     * uppercase ones; hasPurchased checks both cases for that reason.
     */
    protected Set<String> mPurchasedSkus = new HashSet<>();
    /**
     * Maps a lowercase SKU, usually with an "r" suffix, to every date it was rented; a SKU rented
     * several times has several dates, and the adapter shows the latest.
     */
    protected HashMap<String, List<Date>> mRentedSkus = new HashMap<>();
    /**
     * Every category seen across calls to getAlbumAdapter; the set form keeps each name once in
     * the category spinner.
     */
    protected Set<String> categories = new HashSet();
    protected ArrayAdapter<String> categoryAdapter;
    /**
     * Set when a button on the rate dialog has already saved the user's choice, so the dismiss
     * listener doesn't overwrite it.
     */
    private boolean rateDialogDismissed;
    private static final String TAG = "TLPURCHASE";
    private Integer downloadCounter = 0;

    /**
     * Cached details from the last successful catalogDetails call; it stays null until then, and
     * hasDiscount and purchaseDetails change behaviour on that.
     */
    protected List<SkuDetails> inventoryDetails;

    public TLPurchaseFragment(int layout) {
        super(layout);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The progress dialog is only dismissed later, in the billing callback.
        rateDialogDismissed = false;
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.loading));

        // Groups the server-side rental records by lowercase SKU, appending each creation date to
        // any list already stored under that SKU.
        if (MainData.getInstance().getRentalList() != null) {
            for (Rental rental : MainData.getInstance().getRentalList()) {
                String sku = rental.getSku().toLowerCase();
                List<Date> dates = mRentedSkus.get(sku);
                if (dates == null) {
                    dates = new ArrayList<>();
                }
                dates.add(rental.getCreationDate());
                mRentedSkus.put(sku, dates);
            }
        }

        showBillingFragmentQueryInventory(dialog);
    }

    /**
     * Implemented by the subclass to redraw its album list once prices or ownership change.
     */
    abstract void notifyDataSetChanged();

    /**
     * Supplies the SKUs whose details this screen needs; catalogDetails fetches them after the
     * inventory query.
     */
    abstract List<String> getScreenSKUs();

    /**
     * Expands each album SKU into three entries, for example "abc" into "abc", "abcr" and "abcd";
     * an empty list is returned when MainData holds no albums.
     */
    public List<String> getAllSKUs() {
        List<Album> albumArrayList = MainData.getInstance().getAlbumList();
        List<String> skus = new ArrayList<>();
        if (albumArrayList != null) {
            for (Album album : albumArrayList) {
                String sku = album.getSku().toLowerCase();
                skus.add(sku);
                skus.add(sku + "r");
                skus.add(sku + "d");
            }
        }
        return skus;
    }

    /**
     * Any rental date recorded under the SKU with "r", with "d" or with no suffix makes the album
     * eligible for the discounted price. Once inventory details are loaded, eligibility also
     * requires that the "d" product exists in the store; otherwise the answer is false. Before the
     * details load, only the rental records decide.
     */
    public Boolean hasDiscount(String sku) {
        List<Date> discountRentedDate = mRentedSkus.get(sku.toLowerCase() + "r");
        List<Date> legacyRentedDate = mRentedSkus.get(sku.toLowerCase() + "d");
        List<Date> rentedDate = mRentedSkus.get(sku.toLowerCase());
        boolean hasDiscount = discountRentedDate != null;

        if (!hasDiscount) {
            hasDiscount = legacyRentedDate != null ? true : hasDiscount;
            hasDiscount = rentedDate != null ? true : hasDiscount;
        }

        if (inventoryDetails != null) {
            SkuDetails detailImmediate = findDetailsinList(inventoryDetails, sku.toLowerCase() + "d");
            if (detailImmediate == null) {
                hasDiscount = false;
            }
        }

        return hasDiscount;
    }

    /**
     * Simple method to check if an album is listed in the purchased records.
     *
     * @param sku a String
     * @return Boolean
     */
    public Boolean hasPurchased(String sku) {

        // Tries four spellings, lowercase and uppercase, each with and without the discount
        // suffix, so a discounted buy also counts as owning the album.
        boolean hasPurchas = mPurchasedSkus.contains(sku.toLowerCase());

        if (!hasPurchas) {
            hasPurchas = mPurchasedSkus.contains(sku.toLowerCase() + "d");
            if (!hasPurchas) {
                hasPurchas = mPurchasedSkus.contains(sku.toUpperCase());
            }
            if (!hasPurchas) {
                hasPurchas = mPurchasedSkus.contains(sku.toUpperCase() + "D");
            }
        }

        return hasPurchas;
    }

    /**
     * Fills the cell with the pricing and name details, querying them first if they are not known yet.
     * @param sku a String
     * @param cellView A View
     */
    public void purchaseDetails(final String sku, final View cellView) {
        // The base SKU is passed as given while the rental and discount variants are lowercased.
        List<String> details = new ArrayList<>();
        details.add(sku);
        details.add(sku.toLowerCase() + "r");
        details.add(sku.toLowerCase() + "d");

        // When the cached inventory already holds the base SKU, the cell is filled at once;
        // otherwise a fresh query is made for just these three SKUs.
        if (inventoryDetails != null) {
            SkuDetails detailImmediate = findDetailsinList(inventoryDetails, sku.toLowerCase());
            if (detailImmediate != null) {
                setDetails(sku, inventoryDetails, cellView);
                return;
            }
        }

        // The callback fills the cell only on an OK response; on failure the cell keeps the
        // placeholder text set by getView.
        BillingManager.getInstance().albumDetails(details, (billingResult, skuDetails) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                setDetails(sku, skuDetails, cellView);
            }
        });
    }

    /**
     * Finds the details for a SKU in a list.
     *
     * @param skuDetails A List of SkuDetails,
     * @param sku A String.
     * @return SkuDetails, or null if the SKU is not in the list
     */
    public SkuDetails findDetailsinList(List<SkuDetails> skuDetails, String sku) {
        // Matching uses exact, case-sensitive equality, so callers lowercase the SKU first. The
        // list must not be null.
        for (SkuDetails details : skuDetails) {
            if (details.getSku().equals(sku))
                return details;
        }

        return null;
    }

    /**
     * Shows the title, description and prices of an album on its cell.
     *
     * @param sku a String
     * @param skuDetails a List of SkuDetails
     * @param cellView a View
     */
    public void setDetails(final String sku, final List<SkuDetails> skuDetails, View cellView) {
        // The discount product replaces the base product only when the user qualifies and the "d"
        // product is present in the list. For example, a user with a rental record for "abc" sees
        // the price of "abcd" on the buy button.
        SkuDetails rentDetail = findDetailsinList(skuDetails, sku.toLowerCase() + "r");
        SkuDetails itemDetail;
        if (hasDiscount(sku) && findDetailsinList(skuDetails, sku.toLowerCase() + "d") != null) {
            itemDetail = findDetailsinList(skuDetails, sku.toLowerCase() + "d");
        } else {
            itemDetail = findDetailsinList(skuDetails, sku.toLowerCase());
        }
        TextView titleView = cellView.findViewById(R.id.albumName);
        TextView descriptionView = cellView.findViewById(R.id.albumDescription);
        TextView rentPriceView = cellView.findViewById(R.id.rentalPrice);
        Button buyButton = cellView.findViewById(R.id.buyButton);
        Button rentButton = cellView.findViewById(R.id.rentButton);

        if (itemDetail != null) {
            // Strips that suffix from the store title before it is shown.
            titleView.setText(itemDetail.getTitle().replace("(Therapeutic Listening)", ""));
            descriptionView.setText(itemDetail.getDescription());
            buyButton.setText(itemDetail.getPrice());
        }
        // Albums with no rental product in the list have the rent button and its label hidden, and
        // the button text is cleared.
        if (rentDetail != null) {

            rentButton.setText(rentDetail.getPrice());
            rentButton.setVisibility(View.VISIBLE);
            rentPriceView.setVisibility(View.VISIBLE);

        } else {
            // The text is cleared as well because getView later reads the rent button text as the
            // rental price.
            rentButton.setText("");
            rentButton.setVisibility(View.GONE);
            rentPriceView.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the details both in the BillingManager and in this fragment, then asks for a redraw.
     * Rows drawn again then find the base SKU in inventoryDetails and skip a query of their own.
     */
    public void catalogDetails(List<String> skuList) {
        BillingManager.getInstance().albumDetails(skuList, (billingResult, skuDetails) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                BillingManager.getInstance().setInventoryDetails(skuDetails);
                inventoryDetails = skuDetails;
                notifyDataSetChanged();
            }
        });
    }

    public void showBillingFragmentQueryInventory(ProgressDialog progressDialog) {

        // The response handler merges two sources of ownership before loading prices: preference
        // keys saved as true by completePurchase, and the purchases Play returns.
        PurchasesResponseListener purchasesResponseListener = (billingResult, purchases) -> {
            progressDialog.dismiss();
            BillingResult finalBillingResult = billingResult;

            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // Every key stored with the value true counts as owned, so this file only ever
                // marks SKUs as owned, never clears them.
                SharedPreferences prefs = getActivity().getSharedPreferences("com.cyvoza.app.Billing", Context.MODE_PRIVATE);

                Map<String,?> keys = prefs.getAll();

                for (Map.Entry<String,?> entry : keys.entrySet()) {
                    Boolean val = prefs.getBoolean(entry.getKey(), false);
                    if (val)
                        mPurchasedSkus.add(entry.getKey());
                }

                if (purchases != null) {
                    for (Purchase purchase : purchases) {
                        List<String> skuList = purchase.getSkus();
                        for (String purchasedSKU : skuList) {
                            // SKUs from Play are uppercased before they are stored, so this set
                            // ends up with uppercase entries alongside the lowercase ones from
                            // preferences.
                            purchasedSKU = purchasedSKU.toUpperCase();

                            // A SKU of at least five characters ending in "r" is treated as a
                            // rental, and its purchase time is recorded as a rental date under the
                            // lowercase key.
                            if (purchasedSKU.length() >= 5 && purchasedSKU.toLowerCase().endsWith("r")) {
                                List<Date> rentalDates = mRentedSkus.get(purchasedSKU);
                                if (rentalDates == null) {
                                    rentalDates = new ArrayList<>();
                                }
                                rentalDates.add(new Date(purchase.getPurchaseTime()));
                                mRentedSkus.put(purchasedSKU.toLowerCase(), rentalDates);
                            }

                            mPurchasedSkus.add(purchasedSKU);
                        }
                    }
                }
                // Prices are requested only after ownership is known, so the redraw that follows
                // shows both together.
                catalogDetails(getScreenSKUs());

            } else {
                // The listener may run off the main thread and after the fragment is detached, so
                // the toast is posted to the UI thread only while an activity is still attached.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Falls back to a generic initialise-error string when there is no
                            // billing result.
                            String message = finalBillingResult != null ? finalBillingResult.getDebugMessage() : getString(R.string.googlePlay_initialize_error);
                            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }

        };

        BillingManager.getInstance().queryInventoryAsync(true, purchasesResponseListener);

        waitABit();
    }

    /**
     * Blocks the calling thread for 200 ms; an interrupt ends the wait early and is ignored.
     */
    public void waitABit() {

        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {

        }
    }

    /**
     * Builds the store SKU from the flags and sends the user through the confirmation dialogs.
     * With purchase set to false, the album is granted through completePurchase without contacting
     * billing. Albums in the "Modulated" category (exact match) or "Fine Tuning" (any case) first
     * need a training code that passes verifyCode.
     */
    protected void initiatePurchase(final Album album, final boolean showRental, final boolean purchase, final boolean showDiscount) {

        if (album.getCategory().equals("Modulated") || album.getCategory().equalsIgnoreCase("Fine Tuning")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.disclaimer);
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View input = inflater.inflate(R.layout.dialog_training_code, null);
            final EditText codeEditText = input.findViewById(R.id.codeEditText);

            builder.setView(input);
            builder.setPositiveButton(R.string.agree_purchase, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String code = codeEditText.getText().toString();
                    // A wrong code offers "Try Again", which calls this method again and reopens
                    // the code dialog with the same arguments.
                    if (!verifyCode(code)) {
                        new AlertDialog.Builder(getActivity()).setMessage("Incorrect code. Please try again.").setPositiveButton("Try Again", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                initiatePurchase(album, showRental, purchase, showDiscount);
                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();

                        return;
                    }

                    // Suffixes are added in order, so the SKU ends with "r" for a rental or "d"
                    // for a discount. purchaseAlbum never sets both flags, because it clears the
                    // discount flag for rentals.
                    String sku = album.getSku().toLowerCase();

                    if (showRental)
                        sku += "r";

                    if (showDiscount)
                        sku += "d";

                    if (showRental) {
                        final String SKU = sku;
                        new AlertDialog.Builder(getActivity()).setMessage(R.string.discount_album_message).setPositiveButton("Continue with Rental", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface rentalDialog, int which) {

                                // Here dialog is the code dialog captured from the outer click, so
                                // it is closed after the billing result arrives or right after the
                                // album is granted.
                                if (purchase) {
                                    BillingManager.getInstance().purchaseAlbum(SKU, success -> {
                                        if (success) {
                                            completePurchase(album, showRental);
                                        }
                                        if (dialog != null) {
                                            dialog.dismiss();
                                        }
                                    });
                                } else {
                                    completePurchase(album, showRental);
                                    dialog.dismiss();
                                }
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                            }
                        }).show();
                    } else {
                        final String SKU = sku;
                        new AlertDialog.Builder(getActivity()).setMessage("Rented items are available for purchase with a discount equal to the rental price.").setPositiveButton("Continue", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface purchaseDialog, int which) {
                                if (purchase) {
                                    finishPurchase(purchase, SKU, album, showRental);
                                } else {
                                    completePurchase(album, showRental);
                                    dialog.dismiss();
                                }
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                            }
                        }).show();
                    }
                }
            });

			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

				}
			});

            AlertDialog alert = builder.create();

            alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); // keep the code field above the keyboard

            alert.show();
        } else {
            // Albums with no code requirement skip straight to billing when buying, and show one
            // confirmation first when renting.
            String sku = album.getSku().toLowerCase();
            if (showRental)
                sku += "r";

            if (showDiscount)
                sku += "d";

            if (showRental) {
                final String SKU = sku;
                new AlertDialog.Builder(getActivity()).setMessage("Rented items are available for purchase with a discount equal to the rental price.").setPositiveButton("Continue", (dialog, which) -> { finishPurchase(purchase, SKU, album, showRental); }).
                        setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss()).show();
            } else {
                finishPurchase(purchase, sku, album, showRental);
            }
        }
    }

    /**
     * Starts a billing flow for the given SKU and completes the purchase only when it succeeds;
     * with purchase set to false, it completes at once.
     */
    private void finishPurchase(boolean purchase, String SKU, Album album, boolean showRental) {
        if (purchase) {
            BillingManager.getInstance().purchaseAlbum(SKU, success -> {
                if (success) {
                    completePurchase(album, showRental);
                }
            });
        } else {
            completePurchase(album, showRental);
        }
    }

    /**
     * Accepts three formats. An "M" or "A" prefix (any case) followed by a number from 100 to
     * 100000, for example "A500". "AM" or "am" followed by a number in the same range, for example
     * "AM250": that one fails the single-letter parse on "M250" and reaches the second check. Or a
     * bare number from 1000 to 10000, for example "5000". Any other input, including an empty
     * string, returns false.
     */
    protected boolean verifyCode(String code) {
        if (code.startsWith("M") || code.startsWith("A") || code.startsWith("m") || code.startsWith("a")) {
            try {
                Integer i = Integer.parseInt(code.substring(1));
                return i >= 100 && i <= 100000;
            } catch (Exception ex) {
                // not this format, try the next one
            }
        }

        if (code.startsWith("AM") || code.startsWith("am")) {
            try {
                Integer i = Integer.parseInt(code.substring(2));
                return i >= 100 && i <= 100000;
            } catch (Exception ex) {
                // not this format, try the next one
            }
        }

        try {
            Integer i = Integer.parseInt(code);
            return i >= 1000 && i <= 10000;
        } catch (Exception ex) {
            return false;
        }
    }

  /**
   * Records a successful buy or rental locally and on the server, then starts the download and the
   * follow-up checks. For a rental, a Rental record is created for the current user, and "r" is
   * appended to the SKU, so the preference key and the rental-date key both end in "r". A plain
   * buy stores only the base SKU. The server call only logs its errors; the local state is updated
   * whatever it returns.
   */
  protected void completePurchase(final Album album, final boolean isRental) {
    String sku = album.getSku().toLowerCase();

    if (isRental) {
      Rental rental = new Rental();
      rental.setSku(sku + "r");
      rental.setTitle(album.getName());
      // Needs a logged-in currentUser in MainData.
      rental.setUser(MainData.getInstance().currentUser.getObjectId());

      UserManager userManager = new UserManager();
      userManager.createRental(rental, getActivity(), new ManagerUICallback<Rental>() {

        @Override
        public void onSingleResult(Rental item) {
        }

        @Override
        public void onError(Exception error) {
          Log.i("Create Rental", "Error creating rental: " + error.getMessage(), error);
        }
      });

      mPurchasedSkus.add(sku + "r");

      sku = sku.toLowerCase() + "r";

      List<Date> rentalDates = mRentedSkus.get(sku);
      if (rentalDates == null) {
        rentalDates = new ArrayList<>();
      }
      rentalDates.add(new Date());
      mRentedSkus.put(sku, rentalDates);
    } else {
      mPurchasedSkus.add(sku);
    }

    // Update purchased products list in the shared preferences
    SharedPreferences prefs = getActivity().getSharedPreferences("com.cyvoza.app.Billing", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    // The same preferences file is read back by showBillingFragmentQueryInventory, which keeps
    // ownership across restarts.
    editor.putBoolean(sku.toLowerCase(), true);
    editor.apply();

    notifyDataSetChanged();

    // getFileDownloader casts the host activity to MainActivity, so this fragment must be hosted
    // there.
    getFileDownloader().downloadAlbum(album);
    queryInventoryWithFreeCheck();

    SharedPreferences prefs2 = getActivity().getSharedPreferences("ratePrefs", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor2 = prefs2.edit();
    // A stored value of 0 means the rate prompt was never answered; the fixed sentinel value means
    // never ask again; any other value is the time of the last postponement. The prompt reappears
    // once three days have passed since that time, for example three days after the user taps
    // "Remind me Later".
    long rateMessageTimeStamp = prefs2.getLong("rateMessageTimeStamp", 0);
    if (rateMessageTimeStamp == 0 || (rateMessageTimeStamp != 999999999 && (System.currentTimeMillis() - rateMessageTimeStamp) >= TimeUnit.DAYS.toMillis(3))) {
      new AlertDialog.Builder(getActivity())
              .setTitle("Rate App")
              .setMessage("If you enjoy this app, please take a moment to rate it. Thank you!")
              .setPositiveButton("Rate Now", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  rateDialogDismissed = true;
                  editor2.putLong("rateMessageTimeStamp", 999999999);
                  editor2.apply();
                  // Opens the Play Store app and falls back to the web page when no app can handle
                  // the market link.
                  Uri uri = Uri.parse("market://details?id=" + getContext().getPackageName());
                  Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                  // Open the store in its own task without keeping it in the history
                  goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                          Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                          Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                  try {
                    startActivity(goToMarket);
                  } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getContext().getPackageName())));
                  }
                }
              })
              .setNegativeButton("Remind me Later", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  rateDialogDismissed = true;
                  editor2.putLong("rateMessageTimeStamp", System.currentTimeMillis());
                  editor2.apply();
                  dialog.dismiss();
                }
              })
              .setNeutralButton("Never Show Again", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  rateDialogDismissed = true;
                  editor2.putLong("rateMessageTimeStamp", 999999999);
                  editor2.apply();
                  dialog.dismiss();
                }
              })
              .show().setOnDismissListener(new DialogInterface.OnDismissListener() {
        // Runs after every close. A close without a button, such as the back key, counts as
        // "remind me later" and restarts the three-day wait.
        @Override
        public void onDismiss(DialogInterface dialog) {
          if (!rateDialogDismissed) {
            editor2.putLong("rateMessageTimeStamp", System.currentTimeMillis());
            editor2.apply();
          }
        }
      });
    }
  }
    
    /**
     * Counts today's purchases returned by Play, with "Modulated" albums counted separately. Four
     * or more Modulated albums, or more than six others, earn a free-album code at most once per
     * day. The code is saved in the "CODES" preferences under a key built from the deprecated Date
     * getters, where the month starts at 0 and the year counts from 1900. It is saved with a
     * synchronous commit before it is sent to the server, so a second purchase on the same day
     * finds the key and creates no new code.
     */
    public void queryInventoryWithFreeCheck() {
        BillingManager.getInstance().queryInventoryAsync(true, (billingResult, purchases) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                int newToday = 0;
                int newTodayM = 0;
                for (Purchase p : purchases) {
                    if (p != null) {
                        Date purchaseDate = new Date(p.getPurchaseTime());
                        boolean isSameDay = DateUtil.INSTANCE.isToday(purchaseDate);

                        if (isSameDay) {
                            // Only the first SKU of each purchase is used to find the album; an
                            // unknown SKU falls into the general count.
                            Album newAlbum = MainData.getInstance().getAlbumforSKU(p.getSkus().get(0));
                            if (newAlbum != null && newAlbum.getCategory().equals("Modulated")) {
                                newTodayM++;
                            } else {
                                newToday++;
                            }
                        }
                    }
                }

                if ((newTodayM >= 4 || newToday > 6) && getContext() != null) {
                    Date todayDate = new Date();
                    SharedPreferences preferences = getContext().getSharedPreferences("CODES", Context.MODE_PRIVATE);
                    String code = preferences.getString(todayDate.getMonth() + "-" + todayDate.getDate() + "-" + todayDate.getYear(), null);

                    if (code == null) {
                        UserManager um = new UserManager();
                        Date today1 = new Date();
                        UUID uuid = UUID.randomUUID();
                        // The code is built from the day of the week, the month and the year
                        // offset, then a fixed tag and the first four characters of a random UUID.
                        String codeStr = "" + today1.getDay() + today1.getMonth() + today1.getYear() + "-AN-" + uuid.toString().subSequence(0, 4);

                        SharedPreferences.Editor editor = getContext().getSharedPreferences("CODES", Context.MODE_PRIVATE).edit();
                        editor.putString(todayDate.getMonth() + "-" + todayDate.getDate() + "-" + todayDate.getYear(), codeStr);
                        editor.commit();

                        um.createDiscountCode(codeStr, getActivity(), new ManagerUICallback<String>() {

                            @Override
                            public void onSingleResult(String item) {
                                // The dialog shows the code only after the server accepts it; a
                                // server error is only logged.
                                android.app.AlertDialog.Builder codeDialog = new android.app.AlertDialog.Builder(getActivity());

                                codeDialog.setMessage(getString(R.string.free_album_message) + " " + codeStr).setPositiveButton(R.string.got_it, null);

                                android.app.AlertDialog codeAlert = codeDialog.create();

                                codeAlert.show();
                            }

                            @Override
                            public void onError(Exception error) {
                                Log.i("Create Rental", "Error creating rental: " + error.getMessage(), error);
                            }
                        });
                    }
                }
            }
        });
    }

    protected FileDownloader getFileDownloader() {
        return ((MainActivity)getActivity()).getFileDownloader();
    }

    /**
     * A null category, "All Categories" or "All" keeps the whole album list; any other value keeps
     * albums whose category equals it exactly. Each album is wrapped in an AlbumRental with only
     * the album set.
     */
    protected List<AlbumRental> getFilteredAlbumRentals(String category) {
        List<Album> newAlbumRentals = MainData.getInstance().getAlbumList();

        if (category != null && !"All Categories".equals(category) && !"All".equals(category)) {
            List<Album> filteredAlbumRentals = new ArrayList();

            for (Album a : newAlbumRentals) {
                if (category.equals(a.getCategory()))
                    filteredAlbumRentals.add(a);
            }

            newAlbumRentals = filteredAlbumRentals;
        }

        List<AlbumRental> albumRentals = new ArrayList<AlbumRental>();

        if (newAlbumRentals != null) {
            for (Album album : newAlbumRentals) {
                AlbumRental albumRental = new AlbumRental();
                albumRental.setAlbum(album);
                albumRentals.add(albumRental);
            }
        }

        return albumRentals;
    }

    /**
     * Also refreshes the shared category spinner adapter, which is created once and then reused.
     * It is cleared and refilled with the "all" label first, followed by every category collected
     * so far, in set order.
     */
    protected AlbumRentalAdapter getAlbumAdapter(String category) {
        List<AlbumRental> albumRentals = getFilteredAlbumRentals(category);
        AlbumRentalAdapter adapter = new AlbumRentalAdapter(getActivity(), 0, albumRentals);

        if (MainData.getInstance().getAlbumList() != null) {
            for (Album album : MainData.getInstance().getAlbumList()) {
                if (album.getCategory() != null)
                    categories.add(album.getCategory());
            }
        }

        if (categoryAdapter == null) {
            categoryAdapter = new ArrayAdapter<String>(getActivity(), R.layout.item_category_spinner) {
            };
        }

        categoryAdapter.clear();
        categoryAdapter.add(getString(R.string.category_all));
        categoryAdapter.addAll(categories);
        categoryAdapter.notifyDataSetChanged();
        return adapter;
    }

    /**
     * Builds a two-part price label: a grey, italic, struck-through "was" price followed by a bold
     * current price. Both inputs are parsed with the default currency format. In the usual case,
     * the rental price is subtracted from the buy price: "$10.00" and "$3.00" give "$10.00" struck
     * through and then "$7.00". In the legacy case, the buy price already includes the discount,
     * so the "was" price is rebuilt by adding the rental price plus one cent: "$10.00" and "$3.00"
     * give "$13.01" and then "$10.00". Text that can't be parsed is logged and yields an empty
     * label.
     */
    public SpannableString getBuySpannableText(String value, String deduction, boolean isLegacy) {

        try {
            Float buyprice = NumberFormat.getCurrencyInstance().parse(value).floatValue();
            Float buydiscountprice = buyprice;
            Float rentalprice = NumberFormat.getCurrencyInstance().parse(deduction).floatValue();

            if (!isLegacy) {
                buyprice -= rentalprice;
            } else {
                buydiscountprice += rentalprice + .01f;
            }

            NumberFormat defaultFormat = NumberFormat.getCurrencyInstance(Locale.getDefault());

            String first = defaultFormat.format(buydiscountprice);
            String second = " " + defaultFormat.format(buyprice);


            SpannableString coloredPricing = new SpannableString(first + second);
            coloredPricing.setSpan(new StyleSpan(Typeface.ITALIC), 0, first.length(), 0);
            coloredPricing.setSpan(new StrikethroughSpan(), 0, first.length(), 0);

            ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#999999"));
            coloredPricing.setSpan(fcs, 0, first.length(), 0);
            coloredPricing.setSpan(new StyleSpan(Typeface.BOLD), first.length(), coloredPricing.length(), 0);

            return coloredPricing;
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }

        return new SpannableString("");
    }

    /**
     * Logs a listen event to analytics, then opens the album screen for its object id.
     */
    public void playAlbum(final Album album) {
        HitBuilders.EventBuilder hitBuilder = new HitBuilders.EventBuilder().setCategory("Album").setAction("Listen");
        hitBuilder.set("albumname", album.getName());
        getTracker().send(hitBuilder.build());


        final String objectId = album.getObjectId();
        AlbumFragment frag = AlbumFragment.getInstance(objectId);

        mainActivity.addFragment(frag);

    }

    /**
     * A rental never uses the discounted SKU. Before any dialog appears, the method stops with a
     * toast if storage is short or there is no albums folder, so the download started by
     * completePurchase has space to land.
     */
    public void purchaseAlbum(final Album album, boolean isRental) {
        boolean isDiscount = hasDiscount(album.getSku().toLowerCase());

        if (isRental)
            isDiscount = false;

        HitBuilders.EventBuilder hitBuilder = new HitBuilders.EventBuilder().setCategory("Album").setAction("Purchase");
        hitBuilder.set("albumname", album.getName());
        getTracker().send(hitBuilder.build());
        try {
            FileDownloader.verifyStorageSize(getActivity());
        } catch (InsufficientSpaceException exc) {
            int duration = Toast.LENGTH_LONG;
            Toast.makeText(getActivity(), R.string.no_space, duration).show();
            return;
        }

        String albumsPath = FileDownloader.getAlbumsPath(getActivity());
        if (albumsPath == null) {
            int duration = Toast.LENGTH_LONG;
            Toast.makeText(getActivity(), R.string.no_sdcard, duration).show();
            return;
        } else {
            if (album != null) {
                initiatePurchase(album, isRental, true, isDiscount);
            }
        }
    }

    /**
     * Looks up the album's tracks first so the detail screen can show how many there are, or an
     * "unknown" label when the result is null. On error the method only logs and opens nothing.
     */
    public void showAlbumWithId(final Album album) {
        final String objectId = album.getObjectId();

        HitBuilders.EventBuilder hitBuilder = new HitBuilders.EventBuilder().setCategory("Album").setAction("More Information");
        hitBuilder.set("albumname", album.getName());
        getTracker().send(hitBuilder.build());

        UserManager um = new UserManager();
        um.getTracks(objectId, getActivity(), new ManagerUICallback<Track>() {
            @Override
            public void onMultipleResult(List<Track> results) {
                String numTracks = results != null ? "" + results.size() : getString(R.string.unknown);

                mainActivity.addFragment(AlbumStoreFragment.getInstance(objectId, album.getRuntime(), numTracks, album.getDescription()));
            }

            @Override
            public void onError(Exception error) {
                Log.i("Finding Tracks", "Error finding tracks: " + error.getMessage(), error);
            }
        });
    }

    /**
     * Each row reads the fragment's mPurchasedSkus, mRentedSkus and inventoryDetails, so
     * notifyDataSetChanged is the only way a row picks up new billing state.
     */
    class AlbumRentalAdapter extends ArrayAdapter<AlbumRental> {

        public AlbumRentalAdapter(Context context,
                                  int resource,
                                  List<AlbumRental> objects) {
            super(context, resource, objects);
        }

        /**
         * This method populates the cell with information about the album
         * and sets the functionality of the purchase buttons based on past rentals
         * and purchases.
         *
         * @param position An Integer
         * @param convertView A View
         * @param parent A ViewGroup
         * @return a View
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every button's visibility and text is reset below before the
            // state for this album is applied.
            final AlbumRental rental = getItem(position);
            boolean create = false;
            final Album album = (Album) rental.getAlbum();
            final String sku = album.getSku().toLowerCase();
            final String objectId = album.getObjectId();

            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.item_album, null);
                create = true;
            }

            convertView.setTag(album);

            ImageView artworkImage = convertView.findViewById(R.id.albumArtwork);
            // The placeholder is set only on a newly inflated view; a recycled view shows its old
            // image until Picasso replaces it.
            if (create) {
                artworkImage.setImageDrawable(getResources().getDrawable(R.drawable.album_placeholder));
            }
            if (album.getArtworkUrl() != null && convertView.getTag() == album) {
                Picasso.with(getActivity()).load(album.getArtworkUrl())
                        .placeholder(R.drawable.album_placeholder).into(artworkImage);
            }

            // set up text labels
            final TextView nameText = convertView.findViewById(R.id.albumName);
            nameText.setText(album.getName());

            TextView descriptionText = convertView.findViewById(R.id.albumDescription);
            if (album.getDescription() != null) {
                descriptionText.setVisibility(View.VISIBLE);
                descriptionText.setText(album.getDescription());
            } else {
                descriptionText.setVisibility(View.INVISIBLE);
                descriptionText.setText("");
            }
            final TextView rentalPriceLabel = convertView.findViewById(R.id.rentalPrice);
            final TextView priceLabel = convertView.findViewById(R.id.albumPrice);
            final TextView rentalDate = convertView.findViewById(R.id.textRentalPeriod);

            final Button buyButton = convertView.findViewById(R.id.buyButton);
            final Button rentalButton = convertView.findViewById(R.id.rentButton);
            final Button playButton = convertView.findViewById(R.id.playButton);
            final Button playRentalButton = convertView.findViewById(R.id.playRentalButton);
            View layoutRentalPeriodHeader = convertView.findViewById(R.id.layoutRentalPeriodHeader);
            final Album albumRef = album;

            buyButton.setVisibility(View.VISIBLE);
            rentalButton.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.GONE);
            playRentalButton.setVisibility(View.GONE);
            rentalPriceLabel.setText(R.string.rent);
            priceLabel.setText(R.string.buy);

            nameText.setText(R.string.getting_info);
            descriptionText.setText("");
            // The dashes mark a price that has not loaded; the discount step below skips any buy
            // text that still contains "-".
            buyButton.setText("--.--");

            // When the details are cached this fills the cell right away; otherwise it fills
            // later, from the billing callback.
            purchaseDetails(sku, convertView);

            // Owned albums show only the play button.
            if (hasPurchased(sku)) {
                buyButton.setVisibility(View.GONE);
                rentalButton.setVisibility(View.GONE);
                rentalPriceLabel.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
                buyButton.setText(R.string.play);
                priceLabel.setText(R.string.purchased);
            }

            // Looks for rental dates under the "r", "d" and bare SKU keys, in that order, and uses
            // the first list found.
            List<Date> rentedDate = mRentedSkus.get(sku.toLowerCase() + "r");
            if (rentedDate == null)
                rentedDate = mRentedSkus.get(sku.toLowerCase() + "d");
            if (rentedDate == null)
                rentedDate = mRentedSkus.get(sku.toLowerCase());
            Log.d("RENTED DATE", sku + " " + rentedDate + " rented skus size " + mRentedSkus.size());

            if (rentedDate != null) {
                String activityString = getString(R.string.rented);
                Date dateForRental = rental.getDateRented();

                // With no date on the row itself, the list is sorted newest first and the latest
                // rental is shown as "last rented". For example, rentals on day 2 and day 9 show
                // day 9.
                if (dateForRental == null) {
                    activityString = getString(R.string.lastRented);
                    Collections.sort(rentedDate, new Comparator<Date>() {
                        @Override
                        public int compare(Date o1, Date o2) {
                            return o2.compareTo(o1);
                        }
                    });
                    dateForRental = rentedDate.get(0);
                }

                // rentals last 14 days
                Date availableUntil = new Date(dateForRental.getTime() + TimeUnit.DAYS.toMillis(14));

                // The rental stays playable through the fourteenth day. A rental from day 9 is
                // available until day 23, and after that the rent button returns so the album can
                // be rented again.
                boolean beyondRental = new Date().after(availableUntil);

                if (!beyondRental) {
                    rentalPriceLabel.setText(R.string.rented);
                    rentalButton.setVisibility(View.GONE);
                    playRentalButton.setVisibility(View.VISIBLE);
                }

                String buyText = buyButton.getText().toString();

                // Shows the struck-through price only once a real price is on the button. An album
                // whose title contains "discount" is treated as the legacy form, whose store price
                // already has the rental deducted.
                if (!buyText.contains("-")) {
                    try {
                        String buyName = nameText.getText().toString().toLowerCase();
                        boolean isLegacy = buyName.contains("discount");
                        buyButton.setText(getBuySpannableText(buyText, rentalButton.getText().toString(), isLegacy));
                    } catch (Exception ex) {
                        Log.e(TAG, ex.getMessage(), ex);
                    }
                }

                // Ownership overrides every rental button, even while a rental period is still
                // active; the rental period header stays visible.
                if (hasPurchased(sku)) {
                    rentalPriceLabel.setVisibility(View.GONE);
                    rentalButton.setVisibility(View.GONE);
                    playRentalButton.setVisibility(View.GONE);
                    buyButton.setVisibility(View.GONE);
                }

                layoutRentalPeriodHeader.setVisibility(View.VISIBLE);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy");
                rentalDate.setText(activityString + " " + simpleDateFormat.format(dateForRental) + " - " + simpleDateFormat.format(availableUntil));


            } else {
                layoutRentalPeriodHeader.setVisibility(View.GONE);
            }

            // Tapping the artwork or the row opens the detail screen, the two buy buttons start
            // the purchase flows, and the two play buttons open the player.
            artworkImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAlbumWithId(albumRef);
                }
            });
            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    purchaseAlbum(albumRef, false);
                }
            });
            rentalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    purchaseAlbum(albumRef, true);
                }
            });
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playAlbum(albumRef);
                }
            });
            playRentalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playAlbum(albumRef);
                }
            });
            convertView.setOnClickListener(v -> showAlbumWithId(albumRef));

            return convertView;
        }

    }

}
