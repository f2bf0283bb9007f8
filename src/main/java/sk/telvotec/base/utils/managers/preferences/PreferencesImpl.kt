/*
 * Stores app state in Android SharedPreferences through small typed get and put helpers that take
 * the target store as a parameter. Two stores are built lazily: the default shared preferences,
 * which every Preferences override here uses, and an encrypted store whose keys and values are
 * protected by a keystore-backed master key. The overrides map first run, last version name and
 * selected locale onto fixed keys, with defaults that stand for unset values: first run reads true
 * and strings read empty.
 */
package sk.telvotec.base.utils.managers.preferences

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.Locale

class PreferencesImpl(private val context: Context) : Preferences {

    val default: SharedPreferences by lazy { PreferenceManager.getDefaultSharedPreferences(context) }
    /**
     * The master key and the encrypted file are built only on first access, so any keystore
     * failure surfaces there and not at construction.
     */
    val secured: SharedPreferences by lazy {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        EncryptedSharedPreferences.create(
            context,
            FILE_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    fun getBoolean(preferences: SharedPreferences, key: String, defaultValue: Boolean = false): Boolean {
        return preferences.getBoolean(key, defaultValue)
    }

    fun getInt(preferences: SharedPreferences, key: String, defaultValue: Int = 0): Int {
        return preferences.getInt(key, defaultValue)
    }

    fun getString(preferences: SharedPreferences, key: String, defaultValue: String = ""): String {
        // The elvis operator maps a null result to defaultValue, so callers always get a non-null
        // String.
        return preferences.getString(key, defaultValue) ?: defaultValue
    }

    fun putBoolean(preferences: SharedPreferences, key: String, value: Boolean) {
        // The KTX edit block applies changes without commit by default, so reads see the new value
        // at once while the disk write may finish later.
        preferences.edit { putBoolean(key, value) }
    }

    fun putInt(preferences: SharedPreferences, key: String, value: Int) {
        preferences.edit { putInt(key, value) }
    }

    fun putString(preferences: SharedPreferences, key: String, value: String) {
        preferences.edit { putString(key, value) }
    }

    /**
     * Defaults to true when the key was never written, so a fresh install reads as a first run
     * until saveAppFirstRunEnded is called.
     */
    override fun isAppFirstRun(): Boolean = getBoolean(default, IS_FIRST_RUN, true)

    override fun saveAppFirstRunEnded() {
        putBoolean(default, IS_FIRST_RUN, false)
    }

    override fun loadLastAppVersionName(): String {
        return getString(default, LAST_APP_VERSION_NAME)
    }

    override fun saveLastAppVersionName(appVersionName: String) {
        putString(default, LAST_APP_VERSION_NAME, appVersionName)
    }

    override fun getSelectedLocale(): Locale? {
        val locale = getString(default, SELECTED_LOCALE)
        // The stored code becomes a language-only Locale, so "sk" gives Locale("sk"), and an empty
        // or missing value means no selection and returns null.
        return if (TextUtils.isEmpty(locale)) null else Locale(locale)
    }

    override fun setSelectedLocale(localeCode: String) {
        putString(default, SELECTED_LOCALE, localeCode)
    }

    companion object {
        /**
         * File name of the encrypted store built in secured.
         */
        const val FILE_NAME = "eid_secured_preferences"

        const val IS_FIRST_RUN = "eid_is_first_run"
        const val LAST_APP_VERSION_NAME = "eid_last_app_version_name"
        const val SELECTED_LOCALE = "eid_selected_locale"
    }
}
