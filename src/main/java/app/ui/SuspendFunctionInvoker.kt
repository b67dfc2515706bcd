/*
 * Wraps a plain function as a suspend coroutine block, ignoring the scope.
 */
package app.ui

class SuspendFunctionInvoker(@JvmField val function: () -> Any?) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {

    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        function()
    }
}
