/*
 * Keeps app-wide catalog and session state in one shared instance that is created on first access,
 * and answers album lookups over that state. Assigning a category list sorts it by sort order.
 * Album lookups scan the album list in order and treat a null list as empty. Rental lookups turn a
 * map of rental SKUs to due dates into album-rental entries ordered by date.
 */
package com.cyvoza.api

import com.cyvoza.model.Album
import com.cyvoza.model.AlbumRental
import com.cyvoza.model.Category
import com.cyvoza.model.Rental
import com.cyvoza.model.User
import java.util.Collections
import java.util.Date
import java.util.HashMap
import java.util.Locale

class MainData {
    @JvmField
    var currentUser: User? = null
    var loadCompleted = true
    /**
     * The setter sorts the given list object itself, in place. A null assignment is ignored, so
     * the previous list stays. Every category needs a non-null sortOrder, or the comparator
     * throws.
     */
    var categoryList: List<Category>? = null
        set(list) {
            if (list == null) return
            Collections.sort(
                list
            ) { lhs: Category, rhs: Category ->
                lhs.sortOrder!!.compareTo(
                    rhs.sortOrder!!
                )
            }
            field = list
        }
    var rentalList: List<Rental>? = null
    var albumList: List<Album>? = null
    fun getAlbumsForSkus(purchasedSkus: Set<String>): List<Album> {
        val albums: MutableList<Album> = ArrayList()
        for (album in albumList ?: emptyList()) {
            // A match is on the SKU as stored or its default-locale lowercase form, so a set
            // holding "abc" matches an album SKU "ABC".
            if (purchasedSkus.contains(album.sku) || purchasedSkus.contains(
                    album.sku.lowercase(
                        Locale.getDefault()
                    )
                )
            ) albums.add(
                album
            )
        }
        return albums
    }

    fun getAlbumsForRentals(rentalSkus: HashMap<String, List<Date>>): List<AlbumRental> {
        val albums: MutableList<AlbumRental> = ArrayList()
        if (albumList != null) {
            // One entry is added per due date, so a key with two dates gives two entries for the
            // same album. Keys must be at least one character long for the substring below;
            // "album1x" matches album SKU "ALBUM1".
            for (sku in rentalSkus.keys) {
                for (dueDate in rentalSkus[sku] ?: emptyList()) {
                    for (album in albumList ?: emptyList()) {
                        // the rental SKU is the album SKU plus one trailing character
                        val skuLocal = sku.substring(0, sku.length - 1)
                        if (skuLocal.equals(album.sku, ignoreCase = true)) {
                            val a = AlbumRental()
                            a.album = album
                            a.dateRented = dueDate
                            albums.add(a)
                        }
                    }
                }
            }
        }
        // Entries with no rental date sort as if rented now, and the list is ordered from earliest
        // to latest.
        val date = Date()
        albums.sortWith { lhs, rhs ->
            val dateleft = if (lhs.dateRented != null) lhs.dateRented as Date else date
            val dateright = if (rhs.dateRented != null) rhs.dateRented as Date else date
            dateleft.compareTo(dateright)
        }
        return albums
    }

    fun getAlbumforId(objectId: String): Album? {
        for (album in albumList ?: emptyList()) {
            if (objectId == album.objectId) return album
        }
        return null
    }

    fun getAlbumforSKU(sku: String): Album? {
        for (album in albumList ?: emptyList()) {
            if (sku == album.sku) return album
        }
        return null
    }

    companion object {
        private var mInstance: MainData? = null

        @JvmStatic
        val instance: MainData
            /**
             * Synchronized, so concurrent first calls create only one instance.
             */
            @Synchronized get() {
                if (mInstance == null) {
                    mInstance = MainData()
                }
                return mInstance as MainData
            }
    }
}
