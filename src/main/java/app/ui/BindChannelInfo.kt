/*
 * Fills a guide row header: the channel name with its number, then the channel logo, then the
 * row's programmes through fragment.bindPrograms. The logo comes from the entity, or else from
 * CacheRegistry for the row id, or else from channelData.logoUrl. A resolved path is loaded with
 * Glide and recorded in the registry if that row has no logo there yet. Views are touched
 * directly, so callers must be on the main thread.
 */
package app.ui

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.bumptech.glide.Glide
import com.oscar.flix.R
import com.albevo.wave_iptv.ChaineTVEntity
import com.albevo.wave_iptv.EpgFragment
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun BindChannelInfo(
    channelEntity: Ref.ObjectRef<ChaineTVEntity?>,
    channelNameView: TextView?,
    channelName: String,
    currentRowId: String,
    channelData: ProgramEntry,
    fragment: EpgFragment,
    logoProgramGuide: ImageView?,
    progressBarProgram: ProgressBar,
    containerAnimate: View,
    chaineTv: TextView,
) {
    var displayName = ""
    // The number is shown only when it is positive. For example, channel "Sports" with number 5
    // shows "Sports • 5"; 0 or null shows just "Sports".
    val rawNumero: String? = channelEntity.element?.number?.takeIf { it > 0 }?.toString()

    if (rawNumero != null && rawNumero.isNotEmpty()) {
        displayName = " • $rawNumero"
    }

    channelNameView?.text = channelName + displayName
    // An empty channel name hides the view entirely.
    channelNameView?.visibility = View.VISIBLE.takeIf { channelName.length > 0 } ?: View.GONE

    var logoPath = channelEntity.element?.logo

    if (logoPath.isNullOrEmpty()) {
        logoPath = CacheRegistry.getLogo(currentRowId) ?: channelData.logoUrl
    }

    if (logoPath != null) {
        Glide.with(fragment.requireContext())
            .load(logoPath)
            .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
            .placeholder(R.drawable.programguide_icon_placeholder)
            .error(R.drawable.programguide_icon_placeholder)
            .listener(LogoLoadListener(logoProgramGuide, 0))
            .into(logoProgramGuide!!)
        // Checking first avoids switching to the IO dispatcher when the row already has a cached
        // logo.
        if (CacheRegistry.logos[currentRowId] == null) {
            withContext(Dispatchers.IO) {
                CacheRegistry.putIfMissing(currentRowId, logoPath)
            }
        }
    } else {
        logoProgramGuide?.visibility = View.GONE
    }

    // Programmes are bound whether or not a logo was found.
    fragment.bindPrograms(
        channelData,
        progressBarProgram,
        containerAnimate,
        chaineTv
    )
}
