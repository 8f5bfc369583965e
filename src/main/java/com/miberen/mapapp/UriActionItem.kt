/*
 * Base for MapInitializer items whose subclasses open a Uri, either directly or for a result under
 * a request code. The title depends only on isActive and switches between the active and inactive
 * labels.
 */
package com.miberen.mapapp

import res.StringRes
import android.content.Context
import android.net.Uri
import androidx.fragment.app.FragmentActivity

internal abstract class UriActionItem
protected constructor(id: Int, localTitleResId: Int, localSummaryResId: Int) :
    MapInitializer(id, localTitleResId, localSummaryResId) {

    abstract fun openUri(activity: FragmentActivity, uri: Uri)

    abstract fun openForResult(activity: FragmentActivity, requestCode: Int, uri: Uri)

    // Subclasses may override this; the result ignores the title id given to the constructor.
    open fun localTitle(ctx: Context): String {
        val dlg = isActive(ctx)
        if (dlg) {
            return ctx.getString(StringRes.labelActive)
        }

        return ctx.getString(StringRes.labelInactive)
    }
}
