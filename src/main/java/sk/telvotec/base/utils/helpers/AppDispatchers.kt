package sk.telvotec.base.utils.helpers

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers

/**
 * Wrapper for accessing Dispatchers.
 * Can be overriden for testing scenarios
 */
open class AppDispatchers {
    /**
     * Lazy, so each dispatcher is looked up only on first use. Subclasses can override any of
     * them.
     */
    open val MAIN by lazy { Dispatchers.Main as CoroutineContext }
    open val IO by lazy { Dispatchers.IO as CoroutineContext }
    open val DEFAULT by lazy { Dispatchers.Default as CoroutineContext }
}
