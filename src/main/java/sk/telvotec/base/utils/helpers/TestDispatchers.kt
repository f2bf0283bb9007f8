/*
 * Replaces the DEFAULT, MAIN and IO contexts of AppDispatchers with Dispatchers.Unconfined, so
 * coroutines run in the calling thread until their first suspension.
 */
package sk.telvotec.base.utils.helpers

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers

open class TestDispatchers: AppDispatchers() {
    override val DEFAULT: CoroutineContext by lazy { Dispatchers.Unconfined }
    override val MAIN: CoroutineContext by lazy { Dispatchers.Unconfined }
    override val IO: CoroutineContext by lazy { Dispatchers.Unconfined }
}
