// Library cases taken out of androidx/media3/exoplayer/video/k_2.java: they call members that the published libraries do not have
// (obfuscated, private or synthetic ones) or libraries that are not on the class path.
// Kept verbatim, out of the build (see README, "Sources left out of the build").
// --- first commit, lines 81-83 ---
            case 0:
                VideoRendererEventListener.EventDispatcher.j((VideoRendererEventListener.EventDispatcher) target, extra, value);
                return;
