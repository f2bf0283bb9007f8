/*
 * Backs Kotlin delegated properties with a Bundle, using the property name as the key. Reads go
 * through getAndCache, which keeps the first non-null value it finds, and writes update both that
 * cache and the Bundle. The three subclasses differ only in how a missing value is returned.
 */
package sk.telvotec.base.utils.helpers

import android.os.Bundle
import android.os.Parcelable
import java.io.Serializable
import kotlin.reflect.KProperty

/**
 * Simple delegate to save/restore data from/to bundles.
 *
 * Inject [Bundle] with function and that's all!
 */
open class InstanceStateProvider<T>(val args: Bundle) {
    /**
     * While this is null, every read goes back to the Bundle, so a missing key is looked up again
     * on each access.
     */
    var cache: T? = null

    fun getAndCache(key: String): T? {
        if (cache == null) {
            cache = args[key] as T?
        }

        return cache
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        cache = value

        // Order matters: String comes before Serializable and Bundle before Parcelable, so they
        // get their specific put calls. Any other type, such as Boolean, only updates the cache.
        when {
            value == null -> args.remove(property.name)
            value is Int -> args.putInt(property.name, value)
            value is Long -> args.putLong(property.name, value)
            value is Float -> args.putFloat(property.name, value)
            value is String -> args.putString(property.name, value)
            value is Bundle -> args.putBundle(property.name, value)
            value is Serializable -> args.putSerializable(property.name, value)
            value is Parcelable -> args.putParcelable(property.name, value)
        }
    }

    /** For nullable properties */
    class Nullable<T>(savable: Bundle) : InstanceStateProvider<T>(savable) {
        operator fun getValue(thisRef: Any?, property: KProperty<*>): T? {
            return getAndCache(property.name)
        }
    }

    /** For properties that must not be null */
    class NotNull<T>(savable: Bundle) : InstanceStateProvider<T>(savable) {
        operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
            // Throws NullPointerException when the key is absent and nothing has been set.
            return getAndCache(property.name)!!
        }
    }

    /** For properties which can not use elvis operator */
    class NotNullWithDefault<T>(savable: Bundle, val defaultValue: T) :
        InstanceStateProvider<T>(savable) {
        operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
            // The default is returned but never cached or written to the Bundle.
            return getAndCache(property.name) ?: defaultValue
        }
    }
}
