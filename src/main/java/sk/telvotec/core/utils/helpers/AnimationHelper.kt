/*
 * Plays a shake animation on views, optionally calling back once it ends. One Animation instance
 * is loaded at construction and shared by all calls. A listener set by the callback variant
 * therefore stays attached until it fires once or removeAnimation clears it. A plain shakeView
 * started meanwhile would still trigger that callback.
 */
package sk.telvotec.core.utils.helpers

import android.content.Context
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import sk.telvotec.core.R

class AnimationHelper(context: Context) {
    private var shakeAnimation: Animation = AnimationUtils.loadAnimation(context, R.anim.shake)

    fun removeAnimation() {
        shakeAnimation.setAnimationListener (null)
    }

    fun shakeView(view: View){
        view.startAnimation(shakeAnimation)
    }

    fun shakeView(view: View, onAnimationEnd: () -> Unit){
        shakeAnimation.setAnimationListener (object: Animation.AnimationListener{
            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                onAnimationEnd.invoke()
                shakeAnimation.setAnimationListener (null)
            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        })
        view.startAnimation(shakeAnimation)
    }
}
