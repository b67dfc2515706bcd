// Library cases taken out of androidx/media3/exoplayer/audio/d_2.java: they call members that the published libraries do not have
// (obfuscated, private or synthetic ones) or libraries that are not on the class path.
// Kept verbatim, out of the build (see README, "Sources left out of the build").
// --- first commit, lines 27-34 ---
    public d_2(AudioRendererEventListener.EventDispatcher target, int channelId, long rangeStart, long rangeEnd) {
        this.kind = 0;
        this.target = target;
        this.channelId = channelId;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
    }

// --- first commit, lines 51-53 ---
            case 0:
                AudioRendererEventListener.EventDispatcher.b((AudioRendererEventListener.EventDispatcher) target, this.channelId, this.rangeStart, this.rangeEnd);
                return;
