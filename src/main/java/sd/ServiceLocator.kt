package sd

import android.content.Context
import dagger.hilt.android.internal.Contexts
import dagger.hilt.internal.GeneratedComponentManager

/** Reaches the application's component (app.ui.DependencyProvider) from any context. */
object ServiceLocator {
    @JvmStatic
    fun fromContext(context: Context): Any =
        (Contexts.getApplication(context) as GeneratedComponentManager<*>).generatedComponent()!!
}
