package sk.telvotec.base.utils.helpers

import android.animation.Animator
import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.viewpager2.widget.ViewPager2
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sk.telvotec.base.base.activity.AndroidParameters

/**
 * Main extension functions for managing fragments and activities
 */

/* PACKAGE MANAGER */

fun PackageManager.getPackageInfoCompat(packageName: String, flags: Int = 0): PackageInfo =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // From Android 13 the int-flags overload is deprecated in favour of PackageInfoFlags.
        getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
    } else {
        getPackageInfo(packageName, flags)
    }

// These are used for extras definition
const val PARAMETERS_EXTRA_KEY = "PARAMETERS_EXTRA_KEY"

/* EXTRAS */
fun <PARAMETERS : AndroidParameters> Intent.putExtra(parameters: PARAMETERS) {
    // Every call uses the same key, so an Intent holds at most one parameters object.
    this.putExtra(PARAMETERS_EXTRA_KEY, parameters)
}

fun <PARAMETERS : AndroidParameters> Bundle.getExtra(): PARAMETERS? {
    // Returns null when the key is absent.
    return this.getParcelable(PARAMETERS_EXTRA_KEY)
}

/**
 * SHOW/GET FRAGMENT
 */

fun FragmentActivity.showFragment(@IdRes containerId: Int, fragment: Fragment, tag: String) {
    // Uses add, so fragments already in the container stay. The commit runs asynchronously.
    supportFragmentManager.beginTransaction().add(containerId, fragment, tag).commit()
}

fun FragmentActivity.getFragment(tag: String): Fragment? {
    return supportFragmentManager.findFragmentByTag(tag)
}

/**
 * Extension method for converting byte array to hex encoded string
 */
fun ByteArray.toHexEncodedString(): String {
    val result = StringBuffer()
    for (b in this) {
        // Infix calls run left to right: (b and 0xf0) ushr 4 gives the high nibble, and the mask
        // drops the sign bits from toInt(). Example: 0xA7 gives "A7".
        result.append((HEX_ARRAY[b.toInt() and 0xf0 ushr 4]))
        result.append((HEX_ARRAY[b.toInt() and 0x0f]))
    }
    return result.toString()
}


fun ByteArray.toHexEncodedStringFormatted(): String {
    val sb = StringBuffer()
    for (b in this) {
        sb.append((HEX_ARRAY[b.toInt() and 0xf0 ushr 4]))
        sb.append((HEX_ARRAY[b.toInt() and 0x0f]))
        // A space follows every byte, including the last: [0x01, 0xFF] gives "01 FF ".
        sb.append(" ")
    }
    return sb.toString()
}

fun String.decodeHex(): ByteArray {
    // Every byte needs two digits. Otherwise this throws IllegalStateException.
    check(length % 2 == 0) { "Must have an even length" }

    return chunked(2)
        .map { it.toInt(16).toByte() }
        .toByteArray()
}

/**
 * Runs the task on the main thread after the given delay.
 */
fun executeWithDelay(delayMillis: Long, task: () -> Unit) {
    val handler = Handler(Looper.getMainLooper())
    // Always runs on the main thread, whatever thread calls it. Nothing is returned that could
    // remove the task.
    handler.postDelayed({
        task()
    }, delayMillis)
}

/**
 * Alternative to LiveData.observe(lifecycleOwner, Observer<T> {}).
 * One-liner to subscribe to LiveData.
 */
fun <T> LiveData<T>.subscribe(lifecycleOwner: LifecycleOwner, onDataReceived: (T) -> Unit) {
    this.observe(lifecycleOwner) {
        onDataReceived(it)
    }
}

/**
 * One-liner to run coroutine, has default param to run on main thread.
 */
fun ViewModel.launch(coroutineContext: CoroutineContext = AppDispatchers().MAIN, block: suspend CoroutineScope.() -> Unit) =
    viewModelScope.launch(coroutineContext) {
        block()
    }

/**
 * Clickable listener one-liner
 */
fun View.onClick(onClick: () -> Unit) {
    this.setOnClickListener { onClick() }
}

/**
 * Extension function that sets start drawable to TextView
 */
fun TextView.setStartDrawable(drawableId: Int) {
    // Start is left in LTR and right in RTL. Zero leaves the other sides empty.
    setCompoundDrawablesRelativeWithIntrinsicBounds(drawableId, 0, 0, 0)
}

/**
 * Extension function that slowly swipes [ViewPager2].
 * @param item next page.
 * @param duration swipe duration (ms).
 * @param interpolator animation interpolator.
 * @param pageWidth pixel width of one page.
 */
fun ViewPager2.setCurrentItem(
    item: Int,
    duration: Long,
    interpolator: TimeInterpolator = AccelerateDecelerateInterpolator(),
    pageWidth: Int = width
) {
    // Signed distance, so paging back is negative. Example: width 1080, moving from page 2 to 0
    // gives -2160 px.
    val pxToDrag: Int = pageWidth * (item - currentItem)
    ValueAnimator.ofInt(0, pxToDrag).apply {
        var previousValue = 0

        addUpdateListener {
            val currentValue = it.animatedValue as Int
            // fakeDragBy takes offsets relative to the last call, so only the change since the
            // previous frame is passed. It is negated because dragging left moves forward.
            val currentPxToDrag: Float = (currentValue - previousValue).toFloat()
            fakeDragBy(-currentPxToDrag)
            previousValue = currentValue
        }

        addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                // fakeDragBy only works during a fake drag, so the drag starts before the first
                // update and ends after the last one.
                beginFakeDrag()
            }

            override fun onAnimationEnd(animation: Animator) {
                endFakeDrag()
            }

            override fun onAnimationCancel(animation: Animator) { /* Ignored */
            }

            override fun onAnimationRepeat(animation: Animator) { /* Ignored */
            }
        })

        setInterpolator(interpolator)
        setDuration(duration)
        start()
    }
}

/**
 * Constants
 */

const val HEX_ARRAY = "0123456789ABCDEF"

// Decodes hex encoded string to byte array
fun String.hexEncodedToByteArray(): ByteArray {
    val ret = ByteArray(length / 2)
    val hexArray = HEX_ARRAY.toCharArray()
    for (i in 0..length - 1 step 2) {
        // i shr 1 turns each pair start into a byte index. Example: "1F" or "1f" gives (1 shl 4) or
        // 15 = 0x1F.
        ret[i shr 1] = ((hexArray.indexOf(this[i].uppercaseChar()) shl 4) or hexArray.indexOf(this[i + 1].uppercaseChar())).toByte()
    }
    return ret
}

fun String.trimEndOfString(trimAfterChars: Int): String {
    var trimmedString = this
    // Keeps at most trimAfterChars characters. Shorter strings are returned unchanged.
    if (length >= trimAfterChars) {
        trimmedString = trimmedString.substring(0, trimAfterChars)
    }
    return trimmedString
}
