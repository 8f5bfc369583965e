package R

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import res.AnimationResources

/**
 * Animations for views.
 */
object ViewAnimator2 {

    /*
        Fade
     */

    /**
     * Show the given view with a fade in animation.
     *
     * @param context The context for loading the animation resources.
     * @param v The view handler to animate.
     */
    fun fadeIn(context: Context?, v: View) {
        // A missing context or an already visible view is a no-op. Visibility is set after
        // starting, so the view appears and fades in.
        if (context == null || v.visibility == View.VISIBLE) {
            return
        }

        val anim = AnimationUtils.loadAnimation(context, AnimationResources.fadeIn)
        v.startAnimation(anim)
        v.visibility = View.VISIBLE
    }

    /**
     * Fade out the given view and remove it from its parent when the animation has finished.
     *
     * @param context The context for loading the animation resources.
     * @param parent The parent view.
     * @param v The view handler to animate.
     */
    fun fadeOutAndRemove(context: Context?, parent: ViewGroup, v: View) {
        if (context == null) {
            return
        }

        val anim = AnimationUtils.loadAnimation(context, AnimationResources.fadeOut)
        // The view stays attached until the listener removes it at the end of the animation.
        anim.setAnimationListener(RemoveViewOnEndListener(v, parent))
        v.startAnimation(anim)
    }

    /**
     * Hide the given view with a fade out animation.
     *
     * @param context The context for loading the animation resources.
     * @param view The view handler to animate.
     * @return A boolean value that is `true` if the fade out was started and `false` if not.
     */
    fun fadeOut(context: Context?, view: View?, callback: ((Boolean) -> Unit)? = null): Boolean {
        // The early returns never invoke the callback. A view that is not shown is hidden at once,
        // without animation.
        if (context == null || view == null) {
            return false
        } else if (view.visibility == View.GONE) {
            return false
        } else if (!view.isShown) {
            view.visibility = View.GONE
            return false
        } else if (view.tag != null && view.tag == "inFadeOut") {
            return false
        }

        // Set a tag to be able to protect the fade out animation
        // against multiple calls
        view.tag = "inFadeOut"

        // The view stays visible while fading. GONE is set only when the animation ends.
        val anim = AnimationUtils.loadAnimation(context, AnimationResources.fadeOut)
        anim.setAnimationListener(FadeOutEndListener(view, callback))
        view.startAnimation(anim)

        return true
    }

    /**
     * Animation after fade out.
     *
     * @param view The view handler that is animated.
     * @param callback Optional callback.
     */
    class FadeOutEndListener(
        private val view: View,
        private val callback: ((Boolean) -> Unit)?
    ) :
        Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {}

        override fun onAnimationEnd(animation: Animation) {
            // Clearing the tag lets a later fadeOut run again. The callback is only ever invoked
            // with true.
            view.tag = null
            view.visibility = View.GONE

            callback?.invoke(true)
        }

        override fun onAnimationRepeat(animation: Animation) {}
    }

    /*
        Animation (generic)
     */

    /**
     * Animation loading helper.
     *
     * @param ctx The context to use
     * @param animId The animation id.
     * @return The created and initialised [Animation] instance.
     */
    fun loadAnimation(ctx: Context, animId: Int): Animation {
        return AnimationUtils.loadAnimation(ctx, animId)
    }

    /*
        Slide
     */

    /**
     * Abstraction for the direction of a slide animation.
     */
    enum class SlideDirection {
        Top, Bottom, Left, Right
    }

    /**
     * Slide in the given view from the given direction.
     *
     * @param ctx The context for loading the animation resources.
     * @param v The view handler to animate.
     * @param positoinInfo Enum for the slide in direction.
     */
    fun slideIn(
        ctx: Context,
        v: View, positoinInfo: SlideDirection
    ) {
        // A visible view gets no animation.
        if (v.visibility == View.VISIBLE) {
            v.visibility = View.VISIBLE
            return
        }

        // Bottom is handled by the else branch.
        val resId = when (positoinInfo) {
            SlideDirection.Left -> AnimationResources.slideInLeft
            SlideDirection.Right -> AnimationResources.slideInRight
            SlideDirection.Top -> AnimationResources.slideInTop
            else -> AnimationResources.slideInBottom
        }

        val anim = AnimationUtils.loadAnimation(ctx, resId)
        v.startAnimation(anim)
        v.visibility = View.VISIBLE
    }

    /**
     * Slide out the given view toward the given direction.
     *
     * @param ctx The context for loading the animation resources.
     * @param v The view handler to animate.
     * @param positoinInfo Enum for the slide out direction.
     */
    fun slideOut(
        ctx: Context,
        v: View,
        positoinInfo: SlideDirection
    ) {
        // isShown is false when the view or an ancestor is not visible, or the view is detached.
        // Such a view is hidden immediately.
        if (!v.isShown) {
            v.visibility = View.GONE
            return
        }

        val resId = when (positoinInfo) {
            SlideDirection.Left -> AnimationResources.slideOutLeft
            SlideDirection.Right -> AnimationResources.slideOutRight
            SlideDirection.Top -> AnimationResources.slideOutTop
            else -> AnimationResources.slideOutBottom
        }

        val anim = AnimationUtils.loadAnimation(ctx, resId)
        // The view keeps its visibility until the animation ends.
        anim.setAnimationListener(HideViewOnEndListener(v))
        v.startAnimation(anim)
    }

    /**
     * Animation after slided out.
     *
     * @param view The view handler that is animated.
     */
    class HideViewOnEndListener(private val view: View) :
        Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {
            // Left empty on purpose.
        }

        override fun onAnimationEnd(animation: Animation) {
            view.visibility = View.GONE
        }

        override fun onAnimationRepeat(animation: Animation) {
            // Left empty on purpose.
        }
    }

    /**
     * Remove the given view handler after the animation has finished.
     *
     * @param view The view handler to animate.
     * @param parent The parent view.
     */
    class RemoveViewOnEndListener(
        private val view: View,
        private val parent: ViewGroup
    ) :
        Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {
            // Left empty on purpose.
        }

        override fun onAnimationEnd(animation: Animation) {
            // The view is set to GONE before removal, so it does not reappear if removal is
            // deferred.
            view.visibility = View.GONE
            parent.removeView(view)
        }

        override fun onAnimationRepeat(animation: Animation) {
            // Left empty on purpose.
        }
    }

    /*
        Circular animations (expand/collaps).
     */

    /**
     * Animate the given view to have a circular hide transition.
     *
     * @param v The view handler to animate.
     */
    fun hideCircular(v: View) {
        // Only a VISIBLE view animates. INVISIBLE and GONE views are left unchanged.
        when (v.visibility) {
            View.VISIBLE -> {
                animateCircularHide(v)
            }
        }
    }

    /**
     * Animate the given view to have a circular show transition.
     *
     * @param v The view handler to animate.
     */
    fun showCircular(v: View) {
        // Any state other than VISIBLE, INVISIBLE or GONE, gets the reveal.
        when (v.visibility) {
            View.VISIBLE -> {
                return
            }
        }

        animateCircularShow(v)
    }

    /**
     * Hide view with circular transition/animation.
     */
    private fun animateCircularHide(view: View) {
        // get the center for the clipping circle
        val cx = view.width / 2
        val cy = view.height / 2

        // get the start radius for the clipping circle
        val dest = view.width.toFloat()

        // create the animator for this view (the final radius is zero)
        val anim = ViewAnimationUtils.createCircularReveal(view, cx, cy, dest, 0f)

        // make the view hidden when the animation is done
        anim.addListener(HideAfterRevealListener(view))

        // start the animation
        anim.start()
    }

    /**
     * Hides the given view after the circular reveal animation has ended.
     *
     * @param view The view handler to animate.
     */
    class HideAfterRevealListener(private val view: View) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            super.onAnimationEnd(animation)

            // INVISIBLE keeps the view's layout space, unlike the fade and slide helpers, which
            // use GONE.
            view.visibility = View.INVISIBLE
        }
    }

    /**
     * Show view with circular transition/animation.
     */
    private fun animateCircularShow(view: View) {
        // A circular reveal needs an attached view. A detached view keeps its current visibility.
        if (!view.isAttachedToWindow) {
            return
        }

        try {
            // get the center for the clipping circle
            val cx = view.width / 2
            val cy = view.height / 2

            // get the final radius for the clipping circle
            val finalRadius = Math.max(view.width, view.height).toFloat()

            // create the animator for this view (the start radius is zero)
            val anim = ViewAnimationUtils.createCircularReveal(view, cx, cy, 0f, finalRadius)

            // make the view visible and start the animation
            view.visibility = View.VISIBLE
            anim.start()
        } catch (e: Exception) {
            // A failure is only logged. The view may already be VISIBLE at that point.
            AppLog.logError(e)
        }
    }
}
