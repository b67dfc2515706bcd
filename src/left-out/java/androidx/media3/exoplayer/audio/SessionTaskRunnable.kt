// Library cases taken out of androidx/media3/exoplayer/audio/SessionTaskRunnable.kt: they call members that the published libraries do not have
// (obfuscated, private or synthetic ones) or libraries that are not on the class path.
// Kept verbatim, out of the build (see README, "Sources left out of the build").
// --- first commit, lines 55-62 ---
            0 -> {
                AudioRendererEventListener.EventDispatcher.e(target as AudioRendererEventListener.EventDispatcher, requestId)
            }
            
            1 -> {
                PreloadMediaSource.e(target as PreloadMediaSource, requestId)
            }
            
