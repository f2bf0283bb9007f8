/*
 * A service worker client that adds no behaviour of its own and leaves request handling to the
 * platform default.
 */
package sk.telvotec.auth.ui

import android.webkit.ServiceWorkerClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

class AuthenticationServiceWorkerClient: ServiceWorkerClient() {

    /**
     * The default returns null, so the request loads normally.
     */
    override fun shouldInterceptRequest(request: WebResourceRequest?): WebResourceResponse? {
        return super.shouldInterceptRequest(request)
    }

}
