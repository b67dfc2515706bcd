// Library cases taken out of androidx/media3/exoplayer/audio/DispatchRunnable.kt: they call members that the published libraries do not have
// (obfuscated, private or synthetic ones) or libraries that are not on the class path.
// Kept verbatim, out of the build (see README, "Sources left out of the build").
// --- first commit, lines 70-72 ---
            0 -> {
                AudioRendererEventListener.EventDispatcher.j(this.target as AudioRendererEventListener.EventDispatcher, this.id)
            }
// --- first commit, lines 103-110 ---
            }
            3 -> {
                val behavior = this.target as SideSheetBehavior<*>
                // If get() returns null, there is no sheet view and the state change is skipped.
                val sheetView = behavior.s.get() as View?
                if (sheetView != null) {
                    behavior.z(this.id, sheetView, false)
                }
// --- moved by finisher: case 8 (nothing creates kind 8): a partial rebind through app.ui.GridChannelAdapter, an adapter that exists nowhere ---
import app.ui.GridChannelAdapter
            8 -> {
                // A non-null payload lets the adapter rebind only part of the item at this
                // position.
                val payload = ChannelUpdatePayload()
                (this.target as GridChannelAdapter).notifyItemChanged(this.id, payload)
            }
