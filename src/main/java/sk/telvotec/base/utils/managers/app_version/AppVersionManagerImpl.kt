/*
 * Classifies how the installed version name differs from the one saved in preferences and returns
 * one of the companion codes. getAppVersionChangeType reports a new installation while the
 * first-run flag is set. Otherwise it splits both names on dots and hands them to compareVersions,
 * which compares the major, minor and patch parts in that order. setFirstRunEnded and
 * updateLastStoredAppVersion write the state that the next check reads. The check must therefore
 * run before updateLastStoredAppVersion, because afterwards both names match and the result is
 * APP_VERSION_NO_CHANGE.
 */
package sk.telvotec.base.utils.managers.app_version

import android.content.Context
import android.text.TextUtils
import sk.telvotec.base.utils.common.AppUtils
import sk.telvotec.base.utils.managers.preferences.Preferences
import timber.log.Timber

class AppVersionManagerImpl(
    private val context: Context,
    private val preferences: Preferences
) : AppVersionManager {

    val isAppFirstRun: Boolean
        get() = preferences.isAppFirstRun()

    val lastAppVersionName: String
        get() = preferences.loadLastAppVersionName()

    override fun setFirstRunEnded() {
        preferences.saveAppFirstRunEnded()
    }

    override fun updateLastStoredAppVersion() {
        preferences.saveLastAppVersionName(AppUtils.getAppVersionName(context))
    }

    override fun getAppVersionChangeType(): Int {
        return when {
            // The first-run flag takes precedence over any stored name, so a fresh install never
            // reaches the comparison.
            isAppFirstRun -> APP_VERSION_CHANGE_NEW_INSTALLATION
            else -> {
                val currentAppVersion = AppUtils.getAppVersionName(context)
                val lastAppVersion = lastAppVersionName

                when {
                    // An empty stored name, as before updateLastStoredAppVersion has ever been
                    // called, gives APP_VERSION_CHECK_ERROR rather than a change.
                    TextUtils.isEmpty(currentAppVersion) || TextUtils.isEmpty(lastAppVersion) -> APP_VERSION_CHECK_ERROR
                    currentAppVersion == lastAppVersion -> APP_VERSION_NO_CHANGE
                    else -> {
                        // The regex is an escaped dot, so "1.4.2" splits into ["1", "4", "2"].
                        val currentVersion = currentAppVersion.split("\\.".toRegex()).toTypedArray()
                        val lastVersion = lastAppVersion.split("\\.".toRegex()).toTypedArray()

                        // At least a major and a minor part are required; "2" against "1.9" gives
                        // APP_VERSION_CHECK_ERROR.
                        if (currentVersion.size >= 2 && lastVersion.size >= 2) {
                            compareVersions(currentVersion, lastVersion)
                        } else {
                            APP_VERSION_CHECK_ERROR
                        }
                    }
                }
            }

        }
    }

    /**
     * Examples: "2.0" after "1.9.3" gives MAJOR, and "1.4" after "1.3.7" gives MINOR. "1.4.1"
     * after "1.4" gives PATCH. A non-numeric part logs the error and gives APP_VERSION_CHECK_ERROR.
     */
    fun compareVersions(currentVersion: Array<String>, lastVersion: Array<String>): Int {

        try {
            val changedMajor = Integer.parseInt(currentVersion[VERSION_INDEX_MAJOR]) > Integer.parseInt(lastVersion[VERSION_INDEX_MAJOR])
            val sameMajor = Integer.parseInt(currentVersion[VERSION_INDEX_MAJOR]) == Integer.parseInt(lastVersion[VERSION_INDEX_MAJOR])
            // A minor change counts only with equal majors, so "1.9" after "2.0" is neither a
            // major nor a minor change.
            val changedMinor = Integer.parseInt(currentVersion[VERSION_INDEX_MINOR]) > Integer.parseInt(lastVersion[VERSION_INDEX_MINOR]) && sameMajor

            if (changedMajor) {
                return APP_VERSION_CHANGE_MAJOR
            }

            if (changedMinor) {
                return APP_VERSION_CHANGE_MINOR
            }

            if (currentVersion.size == 3 && lastVersion.size == 3) {
                val changedPatch = Integer.parseInt(currentVersion[VERSION_INDEX_PATCH]) > Integer.parseInt(lastVersion[VERSION_INDEX_PATCH])

                if (changedPatch) {
                    return APP_VERSION_CHANGE_PATCH
                }
            } else if (currentVersion.size == 3 && lastVersion.size == 2) {
                return APP_VERSION_CHANGE_PATCH
            }
        } catch (ex: NumberFormatException) {
            Timber.e(ex)
            return APP_VERSION_CHECK_ERROR
        }
        // Reached when no part grew, for example "1.3" after "1.4" or "1.4.2" after "1.4.5".
        return APP_VERSION_NO_CHANGE
    }

    companion object {

        const val VERSION_INDEX_MAJOR = 0
        const val VERSION_INDEX_MINOR = 1
        const val VERSION_INDEX_PATCH = 2

        /**
         * Negative codes mark no change or an error, and positive codes mark a kind of change.
         */
        const val APP_VERSION_NO_CHANGE = -1
        const val APP_VERSION_CHECK_ERROR = -2

        /**
         * Returned when the application runs for the first time after installation.
         */
        const val APP_VERSION_CHANGE_NEW_INSTALLATION = 1

        /**
         * Returned when the MAJOR version has changed.
         */
        const val APP_VERSION_CHANGE_MAJOR = 2

        /**
         * Returned when the MINOR version has changed.
         */
        const val APP_VERSION_CHANGE_MINOR = 3

        /**
         * Returned when the PATCH version has changed.
         */
        const val APP_VERSION_CHANGE_PATCH = 4
    }
}
