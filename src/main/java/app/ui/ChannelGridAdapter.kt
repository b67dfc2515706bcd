package app.ui

import com.albevo.wave_iptv.FilmsActivity

/**
 * Cards of the films screen shown beside the details panel. In detail mode the arrows move through
 * the details instead of the rows; LEFT hands over to the side panel's controller.
 */
class ChannelGridAdapter(
    @JvmField val activity: FilmsActivity,
    items: ArrayList<Any?>?,
    kind: Int,
) : EntityList(activity, activity, items, kind) {

    @JvmField var detailMode = false
    @JvmField var panelController: PanelController? = null

    /** The side panel of the films screen; [host] runs its transitions. */
    class PanelController(@JvmField val host: FilmsActivity)
}
