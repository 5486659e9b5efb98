/*
 * Pairs a rented album with its rental date; both default to null.
 */
package com.cyvoza.model

import java.util.Date

data class AlbumRental(
    var album: Album? = null,
    var dateRented: Date? = null)
