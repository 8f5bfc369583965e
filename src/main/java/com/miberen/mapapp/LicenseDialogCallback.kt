package com.miberen.mapapp

/**
 * Implemented by the activity that shows the [LicenseDialogFragment].
 */
interface LicenseDialogCallback {
    fun onLicenseAccepted()
    fun onLicenseClosed()
}
