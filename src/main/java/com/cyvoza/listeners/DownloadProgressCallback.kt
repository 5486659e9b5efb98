/*
 * Reports download progress as bytes received so far against total bytes.
 */
package com.cyvoza.listeners

interface DownloadProgressCallback {
    fun downloadProgress(downloadedBytes: Long, totalBytes: Long)
}
