package app.ui

import kotlinx.coroutines.CoroutineScope

/** Suspend block that simply runs [function]. */
class FunctionInvokeSuspendLambda(val function: () -> Unit) : suspend (CoroutineScope) -> Unit {
    /**
     * Calls function directly. The scope is ignored and nothing suspends.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        function()
    }
}
