/*
 * OkHttp cookie jar that links two calls by URL path suffix, holding one shared cookie list.
 */
package sk.telvotec.core.utils.common

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

// Keeps the cookies received from "readData" and sends them only with "getResult".
class SessionCookieJar : CookieJar {

    var cookies: List<Cookie>? = null

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        if (url.encodedPath.endsWith("getResult") && cookies != null) {
            return cookies!!
        }
        return emptyList()
    }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        if (url.encodedPath.endsWith("readData")) {
            // Stored as a copy; each readData response replaces the earlier cookies, even when its
            // list is empty.
            this.cookies = ArrayList(cookies)
        }
    }
}
