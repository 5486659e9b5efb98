/*
 * Shows the store page for one album and lets the user buy it, rent it, redeem a code for it or
 * play it. Construction arguments are read in onCreate, where the Album is also looked up in
 * MainData. onViewCreated then fills the views and wires the buttons to initiatePurchase, the code
 * dialog or playClicked. updateDataSet sets prices, labels and button visibility from the
 * inherited mRentedSkus and mPurchasedSkus and from BillingManager inventory, and
 * notifyDataSetChanged runs it on the UI thread. The album must be set in onCreate before
 * onViewCreated uses it, and updateDataSet does nothing until setViewPointers has bound the views.
 */
package com.cyvoza.app;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;
import com.cyvoza.api.MainData;
import com.cyvoza.api.ManagerUICallback;
import com.cyvoza.api.UserManager;
import com.cyvoza.exception.InsufficientSpaceException;
import com.cyvoza.helpers.FileDownloader;
import com.cyvoza.model.Album;
import com.cyvoza.model.DiscountCode;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AlbumStoreFragment extends TLPurchaseFragment  {
	/**
	 * Returned by getIdTag and used as the log tag for price-parsing errors.
	 */
	private static final String TAG = "ALBUMSTOREFRAGMENT";
	/**
	 * Bundle keys written by getInstance and read back in onCreate.
	 */
	public static final String ALBUM_ID_KEY = "album_id_key";
	public static final String RUNTIME_KEY = "RUNTIME_key";
	public static final String TRACKS_KEY = "TRACKS_key";
	public static final String DESCRIPTION_KEY = "DESCRIPTION_key";
	String albumId;
	String runtime;
	String tracks;
	String description;
	/**
	 * Set in onCreate and dereferenced without a null check by onViewCreated, playClicked and
	 * updateDataSet.
	 */
	Album album;
	private TextView textAlbumname;
	private TextView textCategory;
	private ImageView image;
	private TextView rentalPrice;
	private Button rentButton;
	private Button playRentalButton;
	private Button buyButton;
	private Button playButton;
	private TextView textRuntime;
	private TextView textTracks;
	private WebView textWebView;
	private TextView textDescription;
	private TextView label2Week;
	private View layoutSpacer;
	private TextView textUnlimited;
	private View imageNavigationBar;
	private TextView redeem;
	private Button codeButton;
	private View spacerButton;
	private View spacerButton2;
	private TextView albumPrice;


	/**
	 * Puts the four values in the fragment arguments rather than in fields, because the framework
	 * restores arguments when it recreates the fragment.
	 */
	public static final AlbumStoreFragment getInstance(String id, String runtime, String tracks, String description) {
		Bundle args = new Bundle();
		args.putString(ALBUM_ID_KEY, id);
		args.putString(RUNTIME_KEY, runtime);
		args.putString(TRACKS_KEY, tracks);
		args.putString(DESCRIPTION_KEY, description);
		AlbumStoreFragment fragment = new AlbumStoreFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Fragments need a public no-argument constructor so the framework can recreate them; the
	 * layout id is handed to the superclass.
	 */
	public AlbumStoreFragment(){
		super(R.layout.fragment_album_store);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Missing keys fall back to null for the id, "Unknown" for runtime and tracks, and an
		// empty description.
		albumId = getArguments().getString(ALBUM_ID_KEY, null);
		runtime = getArguments().getString(RUNTIME_KEY, "Unknown");
		tracks = getArguments().getString(TRACKS_KEY, "Unknown");
		description = getArguments().getString(DESCRIPTION_KEY, "");
		album = MainData.getInstance().getAlbumforId(albumId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public List<String> getScreenSKUs() {
		// Returns every SKU from getAllSKUs, not just this album's SKUs.
		return getAllSKUs();
	}

	@Override
	public String getIdTag() {
		return TAG;
	}

	/**
	 * Caches the views that updateDataSet works on; updateDataSet checks textAlbumname for null to
	 * learn whether this has run yet.
	 */
	public void setViewPointers(View v){
		textAlbumname = v.findViewById(R.id.textTitle);
		textCategory = v.findViewById(R.id.textCategoryDetail);
		image = v.findViewById(R.id.imageAlbum);
		rentalPrice = v.findViewById(R.id.rentalPrice);
		albumPrice = v.findViewById(R.id.albumPrice);
		buyButton = v.findViewById(R.id.buyButton);
		rentButton = v.findViewById(R.id.rentButton);
		playButton = v.findViewById(R.id.playButton);
		playRentalButton = v.findViewById(R.id.playRentalButton);
		textRuntime = v.findViewById(R.id.textRuntime);
		textTracks = v.findViewById(R.id.textTracks);
		textDescription = v.findViewById(R.id.textDescription);
		label2Week = v.findViewById(R.id.label2Week);
		layoutSpacer = v.findViewById(R.id.layoutSpacer);
		imageNavigationBar = v.findViewById(R.id.imageNavigationBar);
		redeem = v.findViewById(R.id.redeem);
		codeButton = v.findViewById(R.id.codeButton);
		spacerButton = v.findViewById(R.id.spacerButton);
		spacerButton2 = v.findViewById(R.id.spacerButton2);
		textUnlimited = v.findViewById(R.id.unlimitedText);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		ViewGroup headerGroup = v.findViewById(R.id.header);
		mainActivity.setupHeader(headerGroup, false);

		setViewPointers(v);
		// Populate the Album Data...
		textAlbumname.setText(album.getName());
		// updateDataSet sets the same " Series" text again once inventory is loaded.
		textCategory.setText(album.getCategory() + " Series");
		textTracks.setText("Number of Tracks: " + tracks);
		// An HTML description on the album is preferred over the plain description argument.
		if (album.hasHtmlDescription()) {
			textDescription.setText(Html.fromHtml(album.getHtmlDescription()));
		} else {
			textDescription.setText(description);
		}
		textRuntime.setText("Run Time: " + runtime);

		// With no artwork URL, the image keeps whatever the layout gives it.
		if (album.getArtworkUrl() != null) {
			Picasso.with(getActivity())
					.load(album.getArtworkUrl())
					.placeholder(R.drawable.album_placeholder)
					.into(image);
		}

		buyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// The storage check comes first; if space is short, a toast is shown and no
					// purchase starts.
					FileDownloader.verifyStorageSize(getActivity());
				} catch (InsufficientSpaceException exp) {
					Toast.makeText(getActivity(), R.string.no_space, Toast.LENGTH_LONG).show();
					return;
				}

				// A null albums path means there is nowhere to store files, so a different toast
				// is shown.
				if  (FileDownloader.getAlbumsPath(getActivity()) == null) {
					Toast.makeText(getActivity(), R.string.no_sdcard, Toast.LENGTH_LONG).show();
				} else {
					/** TODO: Check if this user has rented for another tier */
					String sku = album.getSku().toLowerCase();
					boolean result = mRentedSkus.get(sku.toLowerCase() + "r") != null;
					if (result == false) {
						result = mRentedSkus.get(sku.toLowerCase() + "d") != null;
						if (result == false) {
							result = mRentedSkus.get(sku.toLowerCase()) != null;
							if (result == false) {
								initiatePurchase(album, false, true, false);
							} else {
								initiatePurchase(album, false, true, true);
							}
						} else {
							initiatePurchase(album, false, true, true);
						}
					} else {
						initiatePurchase(album, false, true, true);
					}
				}
			}
		});

		codeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(getString(R.string.enterCodeMessage))
						.setTitle(getString(R.string.code_uppercase));

				View dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_code, null);
				final EditText codeEditText = dialogLayout.findViewById(R.id.codeEditText);
				builder.setView(dialogLayout);
				builder.setPositiveButton(getString(R.string.redeem), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String code = codeEditText.getText().toString();
						// Two steps: look the code up, then redeem it for the current user's
						// object id and this album's SKU; only a successful redeem starts the
						// purchase, with all three flags false.
						final UserManager manager = new UserManager();
						manager.getDiscount(code, getActivity(), new ManagerUICallback<DiscountCode>() {
							@Override
							public void onSingleResult(DiscountCode discountCode) {
								// A null discount code ends the flow with no message.
								if (discountCode != null) {
									if (!discountCode.isRedeemed()) {
										manager.redeemDiscountCode(discountCode, MainData.getInstance().currentUser.getObjectId(), album.getSku(), getActivity(), new ManagerUICallback<String>() {
											@Override
											public void onSingleResult(String s) {
												initiatePurchase(album, false, false, false);
											}

											@Override
											public void onError(Exception e) {
												Log.i("Redeem Code", "Error finding discounts: " + e.getMessage(), e);
												Toast.makeText(getActivity(), getString(R.string.redeemErrorMessage), Toast.LENGTH_LONG).show();
											}
										});
									} else {
										// An already redeemed code shows the same error toast as a
										// failed lookup.
										Toast.makeText(getActivity(), getString(R.string.redeemErrorMessage), Toast.LENGTH_LONG).show();
									}
								}
							}

							@Override
							public void onError(Exception e) {
								Log.i("Redeem Code", "Error finding discounts: " + e.getMessage(), e);
								Toast.makeText(getActivity(), getString(R.string.redeemErrorMessage), Toast.LENGTH_LONG).show();
							}
						});
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

				AlertDialog dialog = builder.create();
				// Lets the dialog window resize when the keyboard opens; the window exists once
				// create() has run.
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				dialog.show();

			}
		});

		rentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Renting always passes true as the second flag; the buy path passes false.
				initiatePurchase(album, true, true, false);
			}
		});

		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				playClicked();
			}
		});

		// Both play buttons run the same code whether the album was bought or rented.
		playRentalButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				playClicked();
			}
		});

		// Called last, so views and listeners are in place before the superclass runs.
		super.onViewCreated(v, savedInstanceState);
	}

	/**
	 * Sends an analytics "Listen" event with the album name, then hands the album object id to
	 * MainActivity; the cast requires mainActivity to be a MainActivity.
	 */
	void playClicked() {
		// Track album listen
		Tracker t = getTracker();
		t.send(new HitBuilders.EventBuilder()
				.setCategory("Album")
				.setAction("Listen")
				.set("albumname", album.getName())
				.build());
		String albumId = album.getObjectId();
		MainActivity activity = (MainActivity) mainActivity;
		activity.jumpToAlbumInMyMusic(albumId);
	}


	void updateDataSet() {
		// Check for 2-week loaner...
		if (textAlbumname == null) {
			return;
		}
		String sku = this.album.getSku().toLowerCase();
		Date rentedDate = null;
		boolean hasRented = false;
		// Rental keys are tried in the order "r", "d", then bare SKU; hasRented turns true on the
		// first hit, and result holds that key's dates.
		List<Date> result = mRentedSkus.get(sku.toLowerCase() + "r");
		if (result == null) {
			result = mRentedSkus.get(sku.toLowerCase() + "d");
			if (result == null) {
				result = mRentedSkus.get(sku.toLowerCase());
				if (result != null) {
					hasRented = true;
				}
			} else {
				hasRented = true;
			}
		} else {
			hasRented = true;
		}

		if (result != null) {
			// Sorts ascending in place in the shared map's list, so get(0) is the earliest rental
			// date.
			Collections.sort(result, new Comparator<Date>() {
				@Override
				public int compare(Date date, Date t1) {
					return date.compareTo(t1);
				}
			});
			rentedDate = result.get(0);

		}

		boolean withinTwoWeek = false;
		if (BillingManager.getInstance().getInventoryDetails() != null) {
			if (rentedDate != null) {
				// 14 days in milliseconds is 1,209,600,000, which still fits in an int; the rental
				// counts as active until rentedDate plus that span.
				Date noRented2WeekDate = new Date(rentedDate.getTime() + 1000 * 60 * 60 * 24 * 14);
				withinTwoWeek = (new Date()).before(noRented2WeekDate);
			}

			SkuDetails rentalDetails = findDetailsinList(BillingManager.getInstance().getInventoryDetails(), sku.toLowerCase()+"r");
			SkuDetails pdetails;
			// Once the album has been rented, the buy price comes from the "d" product instead of
			// the bare SKU.
			if (hasRented) {
				pdetails = findDetailsinList(BillingManager.getInstance().getInventoryDetails(), sku.toLowerCase() + "d");

			} else {
				pdetails = findDetailsinList(BillingManager.getInstance().getInventoryDetails(), sku.toLowerCase());
			}
			if (pdetails != null) {
				String name= pdetails.getTitle();
				// Removes this parenthetical from the store title before it is shown.
				name = name.replace("(Therapeutic Listening)", "");
				textAlbumname.setText(name);
				textCategory.setText(album.getCategory() + " Series");
				if (hasRented) {
					String discountedPrice = pdetails.getPrice();
					// The plain price is shown when it contains "-" or when there is no rental
					// product to compare it with.
					if (discountedPrice.contains("-") || rentalDetails == null) {
						buyButton.setText(pdetails.getPrice());
					} else {
						try {
							// Prices are parsed as currency in the default locale; a parse failure
							// falls back to the plain price in the catch.
							float purchaseValue = NumberFormat.getCurrencyInstance().parse(pdetails.getPrice()).floatValue();
							float originalPrice = NumberFormat.getCurrencyInstance().parse(rentalDetails.getPrice()).floatValue();
							float discountValue = 0.0F;
							// If the title lacks "discount", the struck price is the "d" price and
							// the bold price is "d" minus rental. With "d" $9.99 and rental $4.99,
							// that gives $9.99 struck and $5.00 bold. Otherwise the bold price is
							// the "d" price and the struck price is rental plus 0.01 plus "d":
							// 4.99 + 0.01 + 9.99 = $14.99.
							if (!textAlbumname.getText().toString().toLowerCase().contains("discount")) {
								discountValue = purchaseValue - originalPrice;
							} else {
								discountValue = purchaseValue;
								purchaseValue = originalPrice + 0.01F + purchaseValue;
							}
							NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(Locale.getDefault());

							String price = "<i><s><font color=#999999>" + currencyFormat.format(purchaseValue) + "</i></s></font>";
							price += "   <b>" + currencyFormat.format(discountValue) + "</b>";
							buyButton.setText(Html.fromHtml(price));
						} catch (Exception e) {
							Log.e(TAG, e.getMessage(), e);
							buyButton.setText(pdetails.getPrice());
						}
					}
				} else {
					buyButton.setText(pdetails.getPrice());
				}
			}

			// With no rental product, the rent button, its price and the two-week label are
			// hidden, and layoutSpacer is shown instead.
			if (rentalDetails != null) {
				rentButton.setText(rentalDetails.getPrice());
				rentButton.setVisibility(View.VISIBLE);
				rentalPrice.setVisibility(View.VISIBLE);
			} else {
				rentButton.setText("");
				rentButton.setVisibility(View.GONE);
				rentalPrice.setVisibility(View.GONE);
				label2Week.setVisibility(View.GONE);
				spacerButton2.setVisibility(View.GONE);
				layoutSpacer.setVisibility(View.VISIBLE);
			}

			// During the active rental window, the rent button is replaced by the rental play
			// button.
			if (withinTwoWeek) {
				rentalPrice.setText(R.string.rented);
				rentButton.setVisibility(View.GONE);
				playRentalButton.setVisibility(View.VISIBLE);
			}
		} else {
			// Inventory is not loaded yet; the "--.--" placeholder contains "-", so the later
			// re-pricing block skips it.
			textAlbumname.setText(R.string.getting_info);
			textCategory.setText("");
			buyButton.setText("--.--");
			withinTwoWeek = false;
		}

		// Check for Purchase Permissions...
		boolean canPlayProduct = mPurchasedSkus.contains(sku.toLowerCase());
		if (!canPlayProduct) {
			canPlayProduct = mPurchasedSkus.contains(sku.toLowerCase()+"d");
			if (!canPlayProduct) {
				canPlayProduct = mPurchasedSkus.contains(sku.toUpperCase());
				if (!canPlayProduct) {
					canPlayProduct = mPurchasedSkus.contains(sku.toUpperCase()+"D");
				}
			}
		}

		if (canPlayProduct) {
			buyButton.setVisibility(View.GONE);
			rentButton.setVisibility(View.GONE);
			// While a rental is still active, the main play button is not shown here and the
			// purchased label is cleared.
			if (!withinTwoWeek) {
				playButton.setVisibility(View.VISIBLE);
				albumPrice.setText(R.string.purchased);
				textUnlimited.setVisibility(View.GONE);
				label2Week.setVisibility(View.GONE);
			} else {
				albumPrice.setText("");
			}
			rentalPrice.setVisibility(View.GONE);
			codeButton.setVisibility(View.GONE);
			redeem.setVisibility(View.GONE);
			spacerButton2.setVisibility(View.GONE);
			spacerButton.setVisibility(View.GONE);
			textUnlimited.setVisibility(View.GONE);
			label2Week.setVisibility(View.GONE);
		}

		Log.d("RENTED DATE", sku + " " + rentedDate + " rented skus size " + mRentedSkus.size());
		// Applies only when the earliest rental date is in the future; prices are read back from
		// the button texts set above.
		if (rentedDate != null && (new Date()).before(rentedDate)) {
			rentButton.setVisibility(View.GONE);
			playRentalButton.setVisibility(View.VISIBLE);
			rentalPrice.setText(R.string.rented);
			SimpleDateFormat dt = new SimpleDateFormat("MM/dd/yyyy");
			Date noRentDate = new Date(rentedDate.getTime() + (14 * 24 * 60 * 60 * 1000)); // Rented Date plus 2 weeks

			String albumBuyPrice = buyButton.getText().toString();
			if (!albumBuyPrice.contains("-")) {
				// Removes "$" from the button text before Float.valueOf, so only that symbol is
				// stripped.
				float purchaseValue = Float.valueOf(albumBuyPrice.replace("$", ""));
				float originalPrice = Float.valueOf(rentButton.getText().toString().replace("$", ""));
				float discountValue = 0.0F;
				if (!textAlbumname.getText().toString().toLowerCase().contains("discount")) {
					discountValue = purchaseValue - originalPrice;
				} else {
					discountValue = purchaseValue;
					purchaseValue = originalPrice + 0.01F + purchaseValue;
				}
				// The literal dollar sign and two decimals turn 5.0 into "$5.00".
				DecimalFormat currencyFormat = new DecimalFormat("'$'0.00");

				String price = "<i><s>" + currencyFormat.format(purchaseValue) + "</i></s>";
				price += "   <b>" + currencyFormat.format(discountValue) + "</b>";
				buyButton.setText(Html.fromHtml(price));
			}
		}
	}

	@Override
	void notifyDataSetChanged () {
		// When the fragment is detached, getActivity is null and the update is skipped; otherwise
		// updateDataSet is posted to the UI thread, since it touches views.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateDataSet();
				}
			});
		}
	}
}
