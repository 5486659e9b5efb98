/*
 * Notifies a listener with one flag telling whether an album was bought.
 */
package com.cyvoza.listeners

interface OnAlbumBoughtListener {
  fun onAlbumBought(albumBought: Boolean)
}
