/*
 * Base screen that owns one content fragment under a fixed tag, reads its parameters lazily from
 * the intent extras and sends system back to backPressed. onCreate adds the fragment synchronously
 * before calling onViewReady, so subclasses can use fragment there. While resumed, the activity
 * listens to the accelerometer and calls onShakeDetected for strong shakes, at most once a second.
 * It can also recolour the system bars.
 */
package sk.telvotec.base.base.activity

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.annotation.ColorInt
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment
import sk.telvotec.base.utils.helpers.getExtra
import kotlin.math.sqrt

/**
 * Hosts one content fragment as the whole content view. The parameters come from the Intent that
 * the activity's createIntent built with putExtra.
 */
abstract class BaseActivity<PARAMETERS : AndroidParameters, out FRAGMENT : Fragment> : AppCompatActivity(),
    SensorEventListener {

    /**
     * Null when the Intent carries no parameters.
     */
    val parameters: PARAMETERS? by lazy { intent.extras?.getExtra<PARAMETERS>() }

    /**
     * The fragment made by createContentFragment. After a recreation it is the one restored by the
     * FragmentManager.
     */
    @Suppress("UNCHECKED_CAST")
    val fragment: FRAGMENT
        get() = supportFragmentManager.findFragmentByTag(CONTENT_FRAGMENT_TAG) as FRAGMENT

    private var sensorManager: SensorManager? = null
    /**
     * Starts at zero, so the first shake always clears the one-second interval.
     */
    private var lastShakeTime = 0L

    abstract fun createContentFragment(): FRAGMENT

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A restored instance already holds its fragment, so a new one is only made on first start.
        if (supportFragmentManager.findFragmentByTag(CONTENT_FRAGMENT_TAG) == null) {
            // commitNow adds the fragment before onCreate goes on, so fragment returns it by the
            // time onViewReady runs.
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, createContentFragment(), CONTENT_FRAGMENT_TAG)
                .commitNow()
        }
        // The callback is bound to this activity's lifecycle and goes with it. Subclasses change
        // what back does by overriding backPressed.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                backPressed()
            }
        })
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager?
        onViewReady()
    }

    open fun onViewReady() {
    }

    /**
     * Called on system back.
     */
    open fun backPressed() {
        finish()
    }

    override fun onResume() {
        super.onResume()
        // Listening only between onResume and onPause limits shakes to the visible screen. A
        // device without an accelerometer gets no listener.
        sensorManager?.let {
            it.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let { sensor ->
                it.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI)
            }
        }
    }

    override fun onPause() {
        sensorManager?.unregisterListener(this)
        super.onPause()
    }

    /**
     * Colours the status and navigation bars. A dark theme gets light bar icons.
     */
    fun changeSystemBarColors(@ColorInt color: Int, darkTheme: Boolean) {
        window.statusBarColor = color
        window.navigationBarColor = color
        WindowInsetsControllerCompat(window, window.decorView).apply {
            // A dark theme sets both flags to false, so the bars draw light icons.
            isAppearanceLightStatusBars = !darkTheme
            isAppearanceLightNavigationBars = !darkTheme
        }
    }

    open fun onShakeDetected() {
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Each axis is converted to multiples of gravity. An event with fewer than three values
        // throws on the destructuring.
        val (x, y, z) = event.values.map { it / SensorManager.GRAVITY_EARTH }
        // A shake is an acceleration well over gravity; one report per second at most.
        if (sqrt(x * x + y * y + z * z) > SHAKE_THRESHOLD_GRAVITY) {
            val now = System.currentTimeMillis()
            // A reading of (40, 0, 0) m/s² is about 4.08 g and is reported. The same reading 500
            // ms later is not reported, since 500 is not over 1000.
            if (now - lastShakeTime > SHAKE_INTERVAL_MS) {
                lastShakeTime = now
                onShakeDetected()
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    companion object {
        const val CONTENT_FRAGMENT_TAG = "CONTENT_FRAGMENT"
        private const val SHAKE_THRESHOLD_GRAVITY = 2.7f
        private const val SHAKE_INTERVAL_MS = 1000L
    }
}
