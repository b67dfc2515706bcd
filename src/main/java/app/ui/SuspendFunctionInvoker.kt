package app.ui

/**
 * The scope is ignored and the function's result is discarded.
 */
class SuspendFunctionInvoker(@JvmField val function: () -> Any?) : suspend (ad.f0_2) -> Unit {

    override suspend fun invoke(scope: ad.f0_2) {
        function()
    }
}
