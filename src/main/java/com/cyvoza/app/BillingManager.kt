/*
 * Keeps a single shared Play Billing client and records which album SKUs the user may use as
 * boolean flags in a private SharedPreferences file. initialize must run first to set the context
 * and the preferences; initialiseBilling then builds the client, connects, and on a successful
 * setup queries existing in-app purchases. The query results go through purchasesResponseListener
 * to updateRentals and updateFreeCodes, which consume rentals at least fourteen days old and write
 * flags from purchases and the user's discount codes. New purchases arrive in
 * purchasesUpdatedListener, which acknowledges them and notifies mAlbumBoughtListener. A lost
 * connection drops the client and starts a fresh connection.
 */
package com.cyvoza.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.widget.Toast
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.cyvoza.api.MainData
import com.cyvoza.api.ManagerUICallback
import com.cyvoza.api.UserManager
import com.cyvoza.listeners.OnAlbumBoughtListener
import com.cyvoza.model.DiscountCode
import com.cyvoza.model.Rental
import java.util.ArrayList
import java.util.Date
import java.util.Locale

class BillingManager {
    companion object {
        /**
         * Stays null until initialize runs, so getInstance returns null before that.
         */
        private var instance: BillingManager? = null
        @JvmStatic
        fun getInstance(): BillingManager? {
            return instance
        }
        private const val TAG = "BillingClientFragment"
        @JvmStatic
        fun initialize(activity: MainActivity) {
            // A second call replaces the previous instance. The activity is kept as the context,
            // which later code casts back to MainActivity.
            instance = BillingManager()
            getInstance()?.context = activity
            getInstance()?.preferences = activity.getSharedPreferences(BILLING_PREFERENCES, Context.MODE_PRIVATE)
        }
        const val BILLING_PREFERENCES = "com.cyvoza.app.Billing"
    }

    private var context: Context? = null
    private var billingClient: BillingClient? = null

    var inventoryDetails: List<SkuDetails>? = null
    /**
     * Becomes true only after setup reports OK and false again on disconnect; purchaseAlbum and
     * the query methods check it.
     */
    private var mBillingServiceReady = false
    private var preferences: SharedPreferences? = null
    /**
     * Set by purchaseAlbum and called after a successful purchase update.
     */
    var mAlbumBoughtListener: OnAlbumBoughtListener? = null

    /**
     * commit writes synchronously, so the flags are gone before this returns.
     */
    fun clearBillingPreferences() {
        preferences?.edit()?.clear()?.commit()
    }

    /**
     * Setting billingClient to null lets initialiseBilling get past its guard and build a new
     * client; no completion is passed on this reconnect.
     */
    fun doDisconnect() {
        mBillingServiceReady = false
        billingClient = null
        initialiseBilling()
    }

    private fun purchasesUpdatedListener() = PurchasesUpdatedListener { result: BillingResult, purchases: MutableList<Purchase>? ->
        if (billingClient == null) return@PurchasesUpdatedListener
        if (result.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // ignore.
        } else if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            // The debug message is appended directly after the localized error text.
            Toast.makeText(context, context?.getString(R.string.billingError).orEmpty() + result.debugMessage, Toast.LENGTH_LONG).show()
        } else {
            preferences?.edit()?.let {p ->
                purchases?.let {list ->
                    for (pur in list) {
                        // Purchases that are not yet PURCHASED, such as pending ones, are neither
                        // acknowledged nor flagged.
                        if (pur.purchaseState != Purchase.PurchaseState.PURCHASED) {
                            continue
                        }
                        // Acknowledgement is asynchronous, so the flags below are written whatever
                        // its outcome.
                        acknowledgePurchase(pur)

                        for (sku in pur.skus) {
                            // Keys here are the SKU uppercased with the default locale.
                            p.putBoolean(sku.uppercase(Locale.getDefault()), true)
                        }
                    }
                }
                p.commit()
            }
            // Runs for every OK result, whatever the states of the returned purchases.
            Toast.makeText(context, R.string.albumPurchased, Toast.LENGTH_LONG).show()
            mAlbumBoughtListener?.onAlbumBought(true)
        }
    }
    private fun acknowledgePurchase(purchase: Purchase) {
        // Already acknowledged purchases are skipped; a failed acknowledgement only shows a short
        // toast.
        if (!purchase.isAcknowledged) {
            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()

            billingClient?.acknowledgePurchase(acknowledgePurchaseParams)
            {result ->
                if(result.responseCode != BillingClient.BillingResponseCode.OK) {
                    Toast.makeText(context, "Purchase Failed to Acknowledge.", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun purchasesResponseListener() = PurchasesResponseListener { result: BillingResult, purchases:
        MutableList<Purchase> ->
        if (billingClient == null) return@PurchasesResponseListener
        // On OK both rentals and discount codes are refreshed; any other response code wipes every
        // stored flag.
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            updateRentals(purchases)
            updateFreeCodes()
        } else {
            clearBillingPreferences()
        }
    }

    fun initialiseBilling(completion: (() -> Unit)? = null) {
        // Returns at once when a client exists, and then completion is never invoked.
        if (billingClient != null) {
            return
        }
        // Without a context from initialize nothing is built or connected.
        context?.let { cont ->
            billingClient = BillingClient.newBuilder(cont).enablePendingPurchases()
                .setListener(purchasesUpdatedListener())
                .build()

            billingClient?.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        mBillingServiceReady = true
                        // The inventory query is asynchronous, so completion runs before its
                        // results arrive.
                        doQueryInventory()
                        completion?.invoke()
                    } else {
                        // A failed setup clears the flags, so nothing counts as owned.
                        clearBillingPreferences()
                        Log.e(TAG, "Problem setting up in-app billing: " + result.debugMessage)
                    }
                }
                override fun onBillingServiceDisconnected() {
                    doDisconnect()
                }
            })
        }
    }

    fun doQueryInventory() {
        billingClient?.queryPurchasesAsync(BillingClient.SkuType.INAPP, purchasesResponseListener())
    }

    fun updateRentals(purchases: List<Purchase>) {
        val userManager = UserManager()
        // With no current user nothing is fetched or written.
        val user = MainData.instance.currentUser ?: return
        userManager.getUserRentals(user.objectId, (context as MainActivity?), object : ManagerUICallback<Rental>() {
            override fun onMultipleResult(result: MutableList<Rental?>?) {
                if (context == null) return
                val expiredPurchases = java.util.ArrayList<Purchase>()
                // Holds the latest creation date per rental SKU; rentals of one SKU created on day
                // 1 and day 5 leave day 5.
                val skuDates = java.util.HashMap<String, Date?>()
                for (rental in result.orEmpty()) {
                    // A null rental or SKU is grouped under the empty-string key.
                    val sku: String = rental?.sku ?: ""
                    val creationDate: Date? = rental?.creationDate
                    // The null check covers both a SKU not seen yet and one stored with a null
                    // date.
                    if (skuDates[sku] == null) {
                        skuDates[sku] = creationDate
                    } else if (skuDates[sku]?.before(creationDate) == true) {
                        skuDates[sku] = creationDate
                    }
                }
                for (sku in skuDates.keys) {
                    val creationDate: Date? = skuDates[sku]
                    if(creationDate == null) {
                        continue
                    }
                    // Rentals expire 14 days after the latest rental of the same sku
                    if (Date().time - creationDate.time >= 14 * 24 * 60 * 60 * 1000) {
                        Log.d("RENTAL", "sku: $sku")
                        purchases.forEach { purchase ->
                            for (pSku in purchase.skus) {
                                // Matching ignores case; break stops checking that purchase's
                                // other SKUs once one matches.
                                if (sku.lowercase(Locale.getDefault()) == pSku.lowercase(Locale.getDefault())) {
                                    expiredPurchases.add(purchase)
                                    break
                                }
                            }
                        }
                    }
                }
                consumeExpired(expiredPurchases)
                // Flags are written for every PURCHASED purchase in the list, with lowercased
                // keys.
                preferences?.edit()?.let { p ->
                    purchases.let {list ->
                        for (pur in list) {
                            if (pur.purchaseState != Purchase.PurchaseState.PURCHASED) {
                                continue
                            }
                            for (sku in pur.skus) {
                                p.putBoolean(sku.lowercase(Locale.getDefault()), true)
                            }
                        }
                    }
                    p.commit()
                }
            }

            override fun onError(e: Exception) {
                Log.i("Load Rentals", "Error finding rentals: " + e.message, e)
            }
        })
    }

    /**
     * Shows the expiry dialog once for each consumption that succeeds.
     */
    private fun consumeResponseListener() = ConsumeResponseListener { result: BillingResult, _: String? ->
        if (result.responseCode == BillingClient.BillingResponseCode.OK && context != null) {
            val alert = AlertDialog.Builder(context)
            alert.setTitle(R.string.rentalsExpiredTitle)
            alert.setMessage(R.string.rentalsExpiredMessage)
            alert.show()
        }
    }

    /**
     * Each expired purchase is consumed by its own asynchronous call; nothing happens without a
     * client.
     */
    fun consumeExpired(expired: List<Purchase>) {
        if (expired.size > 0) {
            for (purchase in expired) {
                val purchaseToken: String = purchase.purchaseToken
                val consumeParams: ConsumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build()
                billingClient?.consumeAsync(consumeParams, consumeResponseListener())
            }
        }
    }

    fun updateFreeCodes() {
        val userManager = UserManager()
        val user = MainData.instance.currentUser ?: return
        // Callback results replace the flag file with the user's discount codes.
        userManager.getDiscountsForUser(user.objectId, (context as MainActivity?), object : ManagerUICallback<DiscountCode>() {
            override fun onMultipleResult(result: MutableList<DiscountCode>?) {
                context?.getSharedPreferences(BillingManager.BILLING_PREFERENCES, Context.MODE_PRIVATE)?.let { p ->
                    p.edit().let {
                        // Every key in the file is removed first, including flags written by the
                        // purchase and rental paths.
                        it.clear()
                        for (code in result.orEmpty()) {
                            // Codes with a null SKU are skipped; keys are lowercased.
                            code?.sku?.let { sku ->
                                it.putBoolean(sku.lowercase(Locale.getDefault()), true)
                            }
                        }
                        it.commit()
                    }
                }


            }

            override fun onError(e: Exception) {
                Log.i("Discount Codes", "Error finding discounts: " + e.message, e)
            }
        })
    }

    fun queryInventoryAsync(querySkuDetails: Boolean, listener: PurchasesResponseListener?) {
        // When not ready the listener is answered at once with an empty list and a result carrying
        // only a debug message.
        if(billingClient == null || !mBillingServiceReady) {
            if(listener != null) {
                val result: MutableList<Purchase> = ArrayList()
                val billingResult =  BillingResult.newBuilder()
                    .setDebugMessage("Billing not intialized.")
                    .build()

                listener.onQueryPurchasesResponse(billingResult, result)
            }
            return
        } else {
            // With a null listener no query is sent.
            listener?.let { l ->
                billingClient?.queryPurchasesAsync(BillingClient.SkuType.INAPP, l)
            }
        }
    }

    fun queryInventory(listener: PurchasesResponseListener?) {
        if (billingClient == null || !mBillingServiceReady) {
            // Blocks the calling thread for two seconds once to give the connection time, and
            // interruptions are ignored.
            try {
                Thread.sleep(2000)
            } catch (ex: Exception) {
            }
        }
        // The readiness check is repeated after the wait; if still not ready the listener gets an
        // empty list.
        if(billingClient == null || !mBillingServiceReady) {
            val result =  BillingResult.newBuilder()
                            .setDebugMessage("Billing not intialized.")
                            .build()
            listener?.onQueryPurchasesResponse(result, ArrayList<Purchase>())
            return
        } else {
            listener?.let { l ->
                billingClient?.queryPurchasesAsync(BillingClient.SkuType.INAPP, l)
            }
        }
    }

    fun purchaseAlbum(sku: String, listener: OnAlbumBoughtListener?) {
        // Without a ready connection only the toast appears and the listener is not stored.
        if (!mBillingServiceReady) {
            Toast.makeText(context, R.string.accountRequiredToast, Toast.LENGTH_LONG).show()
            return
        }
        this.mAlbumBoughtListener = listener
        val skuList: MutableList<String> = java.util.ArrayList()
        skuList.add(sku)
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
        billingClient?.querySkuDetailsAsync(params.build())
        { result, skuDetailsList ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                // Only the first details entry is looked at, because the loop always breaks after
                // one pass.
                for (details in skuDetailsList.orEmpty()) {
                    if(details != null) {
                        val flowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(details)
                                .build()
                        // A null context ends the loop without launching the flow.
                        val activity: MainActivity = context as MainActivity? ?: break
                        billingClient?.launchBillingFlow(activity, flowParams)
                    }
                    break
                }
            }
        }
    }

    fun albumDetails(skuList: MutableList<String?>?, listener: SkuDetailsResponseListener?) {
        // When not ready this returns without ever calling the listener.
        if (billingClient == null || !mBillingServiceReady) {
            return
        }
        val params = SkuDetailsParams.newBuilder()
        // A null SKU list is sent as an empty list.
        params.setSkusList(skuList.orEmpty()).setType(BillingClient.SkuType.INAPP)
        listener?.let { l ->
            billingClient?.querySkuDetailsAsync(params.build(), l)
        }
    }
}
