// Moved from src/main/java/com/albevo/wave_iptv/AutoScrollTextView.java: an unused read of ViewCompat's
// private view-property-animator map (v0.t0_2.a, the minified ViewCompat) and its import, in updateScrollingState().
import v0.t0_2;
        WeakHashMap viewMap = t0_2.a;
