package app.concurrent

import java.util.concurrent.ThreadFactory

/** Thread factory of the hot-swap probe's single worker (HotSwapProbe): one daemon thread. */
class ConnectionTestTask : ThreadFactory {
    override fun newThread(runnable: Runnable): Thread =
        Thread(runnable, "HotSwapProbe").apply { isDaemon = true }
}
