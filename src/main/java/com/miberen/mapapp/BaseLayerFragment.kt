/*
 * Gives map layer fragments a common base: onCreate reads the map view id from the arguments, and
 * each instance holds a typed value and its own panel settings. Subclasses must call setActivity
 * before dismissLayerToggle can work, since that method posts a delayed removal of the fragment
 * tagged "layerToggle" through that activity.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import R.ActivityChecks

abstract class BaseLayerFragment<T> : Fragment() {

    val settings = LayerPanel.Settings()

    /**
     * Stays 0 when there are no arguments or the "mapview_id" key is absent.
     */
    protected var mapViewId: Int = 0

    protected var value: T? = null

    private var activity: FragmentActivity? = null

    open fun onReset() {}

    abstract fun refresh()

    /**
     * Delayed removal of the layer toggle fragment from the activity.
     *
     */
    fun dismissLayerToggle() {
        // Returns silently when setActivity was never called or was given null.
        val act = activity ?: return
        val rootView = act.findViewById<ViewGroup>(android.R.id.content)
        rootView.postDelayed({
            // The activity is checked again when the runnable fires, since it may have finished
            // during the 300 ms delay.
            if (ActivityChecks.isUsable(act)) {
                val fragMgr = act.supportFragmentManager
                val f = fragMgr.findFragmentByTag("layerToggle")
                // Only a fragment that is added and visible is removed, and
                // commitAllowingStateLoss lets this go through even after the activity state was
                // saved.
                if (f != null && f.isAdded && f.isVisible)
                    fragMgr.beginTransaction().remove(f).commitAllowingStateLoss()
            }
        }, 300L)
    }

    /**
     * Needs to be called in order to enable the 'dismissLayerToggle' method to work.
     */
    protected fun setActivity(fragmentActivity: FragmentActivity?) {
        this.activity = fragmentActivity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.also {
            mapViewId = it.getInt("mapview_id", 0)
        }
    }
}
