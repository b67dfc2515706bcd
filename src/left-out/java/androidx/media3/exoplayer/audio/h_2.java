// Library cases taken out of androidx/media3/exoplayer/audio/h_2.java: they call members that the published libraries do not have
// (obfuscated, private or synthetic ones) or libraries that are not on the class path.
// Kept verbatim, out of the build (see README, "Sources left out of the build").
// --- first commit, lines 69-74 ---
            case 0:
                AudioRendererEventListener.EventDispatcher.l((AudioRendererEventListener.EventDispatcher) target, (String) payload, this.playlistId, this.userId);
                return;
            case 1:
                VideoRendererEventListener.EventDispatcher.a((VideoRendererEventListener.EventDispatcher) target, (String) payload, this.playlistId, this.userId);
                return;
