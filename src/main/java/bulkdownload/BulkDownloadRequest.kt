package bulkdownload

/**
 * A request to see the map downloads (BulkDownloadProgressFragmentActivity).
 */
interface BulkDownloadRequest {
    interface Listener {
        fun onBulkDownloadRequested()
    }
}
