// Stand-ins for minified androidx.emoji2 loader parts that AppPrefs uses.
package q0

import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor

// A ThreadFactory whose threads carry the given name.
class a_2(private val name: String) : ThreadFactory {
    override fun newThread(runnable: Runnable): Thread = Thread(runnable, name)
}

// MetadataRepoLoaderCallback: b() is told why loading failed.
abstract class d_2 {
    abstract fun b(throwable: Throwable)
}

// MetadataRepoLoader.
interface j_2 {
    fun b(callback: d_2)
}

// The loading task, run on the executor's thread. No emoji font provider is on this host, so
// loading ends by telling the callback so; the executor is shut down either way.
class m_2(loader: j_2, private val callback: d_2, private val executor: ThreadPoolExecutor) : Runnable {
    override fun run() {
        try {
            callback.b(IllegalStateException("No emoji font provider"))
        } finally {
            executor.shutdown()
        }
    }
}
