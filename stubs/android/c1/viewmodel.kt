// Stand-in for androidx.lifecycle's minified ViewModelProviderImpl.
package c1

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.reflect.KClass

class d_2(
    private val store: ViewModelStore,
    private val factory: ViewModelProvider.Factory,
    private val extras: CreationExtras,
) {
    // The ViewModel kept in the store under key, else a new one from the factory, then kept.
    @Suppress("UNCHECKED_CAST")
    fun <T : ViewModel> n(modelClass: KClass<T>, key: String): T =
        (store[key] ?: factory.create(modelClass.java, extras).also { store.put(key, it) }) as T
}
