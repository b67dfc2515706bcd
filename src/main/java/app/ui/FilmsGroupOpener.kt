package app.ui

import android.content.Intent
import com.albevo.wave_iptv.EpgFragment
import com.albevo.wave_iptv.FilmsActivity
import com.albevo.wave_iptv.entity.GroupEntity

/**
 * Opens the Films screen (FilmsActivity). When [group] is set, it is passed as the initial group
 * with the films content type. No-op when the fragment has no context.
 */
class FilmsGroupOpener(private val fragment: EpgFragment, private val group: GroupEntity?) {
    operator fun invoke() {
        // A detached fragment has no context, so nothing is started.
        val ctx = fragment.context ?: return
        val intent = Intent(ctx, FilmsActivity::class.java)
        // Without a group, no extras are sent. The group travels by originalName, not by id.
        group?.let {
            intent.putExtra("initialGroup", it.originalName)
            intent.putExtra("initialContentType", "films")
        }
        fragment.startActivity(intent)
    }
    // Usage: FilmsGroupOpener(fragment, group)()
}
