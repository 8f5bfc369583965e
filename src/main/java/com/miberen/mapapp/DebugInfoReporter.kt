/*
 * Builds a plain-text debug report and shows it in a DebugInfoFragment. It reads every primitive
 * boolean field of ReleaseConstants by reflection, names the target market, then lists each
 * FEATURE_-prefixed field of MapInitializer with the feature manager's description of its int
 * value. The text reaches the fragment under the "msg" argument key before launch.
 */
package com.miberen.mapapp

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import dialogs.DebugInfoFragment
import R.AppLog
import R.FragmentLauncher

object DebugInfoReporter {

    fun showDebugInfo(activity: AppCompatActivity) {
        val fragment = DebugInfoFragment()
        val msg = StringBuilder()

        msg.append("ReleaseConstants:\n")
        for (field in ReleaseConstants::class.java.declaredFields) {
            try {
                // Only primitive boolean fields are read; getBoolean(null) reads them as static
                // fields, and an access failure is logged and that field skipped.
                if (field.type === Boolean::class.javaPrimitiveType) {
                    msg.append(field.name).append(":\t").append(field.getBoolean(null)).append("\n")
                }
            } catch (e: IllegalAccessException) {
                AppLog.logErrorTagged(e)
            }

        }
        msg.append("Target Market: ")
        // Markets other than these two append nothing, leaving the label empty.
        when (ReleaseConstants.targetMarket) {
            TargetMarket.AMAZON -> msg.append("AMAZON")
            TargetMarket.GOOGLE -> msg.append("Google")
            else -> {}
        }
        msg.append("\n\n")

        msg.append("FeatureManager:\n")
        val tm = AppContext.from(activity).mapInitializer(activity.application)
        val app = activity.application
        val featureManager = tm.getFeatureManager(app)
        for (f in MapInitializer::class.java.declaredFields) {
            try {
                f.type
                val name = f.name
                if (name.startsWith("FEATURE_")) {
                    // getInt(null) reads the field as a static int; any exception, such as for a
                    // field of another type, is logged and the loop moves on.
                    msg.append(name).append(": ").append(featureManager.describeFeature(activity, f.getInt(null))).append("\n")
                }
            } catch (e: Exception) {
                AppLog.logErrorTagged(e)
            }

        }
        msg.append("\n")

        val args = Bundle()
        args.putString("msg", msg.toString())
        fragment.arguments = args

        FragmentLauncher.launch(activity, fragment)
    }


}
