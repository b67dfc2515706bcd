// Moved from src/main/java/app/ui/LeanbackAnimatorListener.java: the default kind of onAnimationEnd and
// onAnimationStart, leanback PlaybackSupportFragment's fade listener reading package-private members
// (mBgAlpha as y, getVerticalGridView() as l()); nothing in the app creates that kind.
            default:
                PlaybackSupportFragment playbackSupportFragment = (PlaybackSupportFragment) this.target;
                // Child layout animation, switched off at start, is switched back on at the end
                // only when y is positive.
                if (playbackSupportFragment.y <= 0) {
                    VerticalGridView gridView = playbackSupportFragment.l();
                    if (gridView != null && gridView.getSelectedPosition() == 0) {
                        androidx.leanback.widget.w0_2 rowViewHolder = (androidx.leanback.widget.w0_2) gridView.I(0);
                    }
                } else if (playbackSupportFragment.l() != null) {
                    playbackSupportFragment.l().setAnimateChildLayout(true);
                }
                return;
            default:
                PlaybackSupportFragment playbackSupportFragment = (PlaybackSupportFragment) this.target;
                // Child layout animation of the grid is switched off while the animation runs.
                // This is skipped if l() returns null.
                if (playbackSupportFragment.l() != null) {
                    playbackSupportFragment.l().setAnimateChildLayout(false);
                    return;
                }
                return;
