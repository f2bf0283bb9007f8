/*
 * Helps with files the app shares, opens and downloads. It can write text to a file in the
 * external cache, find extensions and MIME types from a Uri or a name, and save an HTTP response
 * body in the app's external downloads folder. Uri-based lookups branch on the scheme: content
 * Uris ask the ContentResolver for the type, and other Uris parse the Uri string with MimeTypeMap.
 * The download is streamed in 4096-byte chunks, and the first byte decides its extension. An I/O
 * failure during the download gives an empty path instead of an exception.
 */
package sk.telvotec.base.utils.common

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.MimeTypeMap
import okhttp3.ResponseBody
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.PrintWriter
import java.util.Locale

object FileUtils {

    /**
     * Create a temporary file with the given text in the external app cache for text file sharing.
     */
    @Throws(IOException::class)
    fun createTempSharedTextFile(context: Context, content: String, fileName: String): File {
        // createTempFile adds a random part and, because the suffix is null, ".tmp" to fileName,
        // which must be at least three characters long; if externalCacheDir is null, the system
        // temp directory is used.
        val tempFile = File.createTempFile(fileName, null, context.externalCacheDir)

        // close flushes PrintWriter's buffer, so the text is on disk before the file is returned.
        PrintWriter(tempFile).apply {
            write(content)
            close()
        }

        return tempFile
    }

    fun getFileExtension(context: Context, fileUri: Uri): String? {
        // A content Uri may carry no extension, so the provider's MIME type is mapped back to one;
        // the result is null when the provider or the map knows no type.
        return if (ContentResolver.SCHEME_CONTENT == fileUri.scheme) {
            val cr = context.contentResolver
            val mime = MimeTypeMap.getSingleton()
            mime.getExtensionFromMimeType(cr.getType(fileUri))
        } else {
            MimeTypeMap.getFileExtensionFromUrl(fileUri.toString())
        }
    }

    /**
     * Takes the text after the last dot, e.g. "docs/report.v2.pdf" gives "pdf", but "a.b/file"
     * gives "b/file"; a path with no dot makes lastIndexOf return -1, and substring then throws.
     */
    fun getFileExtension(path: String): String {
        return path
            .substring(path.lastIndexOf(".")) // get last dot position and using it to get the file extension
            .replace(".", "")
    }

    fun getFileMimeType(context: Context, fileUri: Uri): String? {
        return if (ContentResolver.SCHEME_CONTENT == fileUri.scheme) {
            val cr = context.contentResolver
            cr.getType(fileUri)
        } else {
            val fileExtension = MimeTypeMap.getFileExtensionFromUrl(fileUri.toString())
            // Lowercasing with Locale.ROOT makes "PDF" match "pdf" whatever the device language.
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.lowercase(Locale.ROOT))
        }
    }

    fun getFileMimeType(name: String?): String? {
        // The extension is looked up exactly as extracted, without the lowercasing used for Uris.
        val fileExtension = MimeTypeMap.getFileExtensionFromUrl(name)
        return if (fileExtension != null) {
            val mime = MimeTypeMap.getSingleton()
            mime.getMimeTypeFromExtension(fileExtension)
        } else {
            null
        }
    }

    fun getMimeType(name: String?): String? {
        // Does the same lookup as getFileMimeType(String).
        val fileExtension = MimeTypeMap.getFileExtensionFromUrl(name)
        return if (fileExtension != null) {
            val mime = MimeTypeMap.getSingleton()
            mime.getMimeTypeFromExtension(fileExtension)
        } else {
            null
        }
    }

    fun saveDownloadedFile(context: Context, body: ResponseBody): String {
        try {
            val folder = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            // The millisecond timestamp keeps apart the names of downloads saved at different
            // moments.
            val fileName = "document-${System.currentTimeMillis()}"

            var inputStream: InputStream? = null
            var outputStream: OutputStream? = null
            var documentFile: File? = null

            inputStream = body.byteStream()
            val fileReader = ByteArray(4096)

            try {
                while (true) {
                    val read = inputStream.read(fileReader)

                    if (read == -1) {
                        break
                    }

                    // The file is created only when the first chunk arrives, so an empty body
                    // creates no file and the method returns an empty string.
                    if (documentFile == null) {
                        // PDF documents start with '%', anything else is stored as XML
                        val extension = if (fileReader[0] == '%'.code.toByte()) ".pdf" else ".xml"
                        documentFile = File(folder, fileName + extension)
                        outputStream = FileOutputStream(documentFile)
                    }

                    // Only the bytes read are written, since the last chunk is usually shorter
                    // than 4096.
                    outputStream?.write(fileReader, 0, read)
                }

                outputStream?.flush()

            } catch (e: IOException) {
                e.printStackTrace()
                // Clearing the reference makes a failed transfer return an empty string.
                documentFile = null
            } finally {
                // Closing in finally releases both streams whether the copy succeeds or fails; an
                // IOException from close goes to the outer catch, which also returns an empty
                // string.
                inputStream?.close()
                outputStream?.close()
            }
            return documentFile?.path ?: ""
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return ""
    }


}
