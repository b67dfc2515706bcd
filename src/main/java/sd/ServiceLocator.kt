package sd

import android.content.Context
import com.albevo.wave_iptv.Hilt_MyApplication
import dagger.hilt.android.internal.Contexts

/** Reaches the application's component (app.ui.DependencyProvider) from any context. */
object ServiceLocator {
    @JvmStatic
    fun fromContext(context: Context): Any =
        (Contexts.getApplication(context) as Hilt_MyApplication).generatedComponent()
}
