/*
 * Holds app-wide helpers for finding an exception's innermost cause, reading the installed version
 * name, switching a context's locale and mailing an error report. Both report entry points build
 * the same plain ACTION_SEND through createMailIntent, with the package name and version in the
 * subject, and hand it to startMailChooser, which wraps it in a chooser. The file variant first
 * turns the file into a content URI and adds a read grant.
 */
package sk.telvotec.base.utils.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import androidx.core.content.FileProvider
import java.io.File
import java.util.Locale
import sk.telvotec.base.utils.helpers.getPackageInfoCompat

object AppUtils {

    /**
     * The innermost cause of the chain; the throwable itself when it has no cause.
     */
    fun getRootCause(throwable: Throwable): Throwable {
        var rootCause = throwable
        // Follows the cause links one at a time, so for A caused by B, where B has no cause, the
        // result is B.
        while (rootCause.cause != null && rootCause.cause !== rootCause) {
            rootCause = rootCause.cause!!
        }
        return rootCause
    }

    fun getAppVersionName(context: Context): String {
        // Falls back to an empty string when the package info has no versionName, so the mail
        // subject never shows null.
        return context.packageManager.getPackageInfoCompat(context.packageName).versionName ?: ""
    }

    /**
     * Returns a context whose resources use the given locale; it is also made the default locale.
     */
    fun setLocale(context: Context, locale: Locale): Context {
        // This changes the process-wide default, so later Locale.getDefault() callers see it as
        // well, not only the returned context.
        Locale.setDefault(locale)
        // Works on a copy so the passed context's own configuration is left untouched.
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        configuration.setLayoutDirection(locale)
        // Callers must use the returned context, because the passed one keeps its old locale.
        return context.createConfigurationContext(configuration)
    }

    /**
     * Lets the user send the message by mail, with an app chosen from the chooser.
     */
    fun sendMailErrorReportToDeveloper(context: Context, message: String) {
        startMailChooser(context, createMailIntent(context, message))
    }

    /**
     * Same, with the file attached. The file is shared through the app's FileProvider
     * (authority "<packageName>.fileprovider").
     */
    fun sendMailErrorReportToDeveloper(context: Context, message: String, file: File) {
        // getUriForFile throws if the file lies outside the paths the provider is set up to share.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
        startMailChooser(context, createMailIntent(context, message).apply {
            putExtra(Intent.EXTRA_STREAM, uri)
            // Without this grant the receiving mail app could not read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        })
    }

    private fun createMailIntent(context: Context, message: String) = Intent(Intent.ACTION_SEND).apply {
        // The rfc822 type limits the chooser to apps that handle mail.
        type = "message/rfc822"
        putExtra(Intent.EXTRA_SUBJECT, "Error report ${context.packageName} ${getAppVersionName(context)}")
        putExtra(Intent.EXTRA_TEXT, message)
    }

    private fun startMailChooser(context: Context, intent: Intent) {
        context.startActivity(Intent.createChooser(intent, null).apply {
            // Outside an activity the chooser needs a task of its own.
            if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        })
    }
}
