package app.sheet;

import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.sidesheet.SideSheetBehavior;

import sd.l_2;

/**
 * Mode 0 works from the left with leftMargin and getRight; every other mode mirrors it on the
 * right with rightMargin and getLeft.
 */
public final class SideSheetOffsetHelper extends l_2 {
    public final int mode;
    public final SideSheetBehavior behavior;

    public SideSheetOffsetHelper(SideSheetBehavior behavior, int mode) {
        super();
        this.mode = mode;
        this.behavior = behavior;
    }

    @Override
    public final int A() {
        switch (this.mode) {
            case 0: {
                SideSheetBehavior b = this.behavior;
                // Clamped so a negative sum yields 0.
                return Math.max(0, b.q + b.r);
            }
            default:
                SideSheetBehavior b = this.behavior;
                return Math.max(0, b.p - b.o - b.r);
        }
    }

    @Override
    public final int B() {
        switch (this.mode) {
            case 0: {
                SideSheetBehavior b = this.behavior;
                return (-b.o) - b.r;
            }
            default:
                return this.behavior.p;
        }
    }

    @Override
    public final int C() {
        switch (this.mode) {
            case 0:
                return behavior.r;
            default:
                return behavior.p;
        }
    }

    @Override
    public final int D() {
        switch (this.mode) {
            case 0:
                return -behavior.o;
            default:
                // Reuses A(), so both values share the same clamping.
                return A();
        }
    }

    @Override
    public final int E(View child) {
        switch (this.mode) {
            case 0:
                return child.getRight() + behavior.r;
            default:
                return child.getLeft() - behavior.r;
        }
    }

    @Override
    public final int F(CoordinatorLayout parent) {
        switch (this.mode) {
            case 0:
                return parent.getLeft();
            default:
                return parent.getRight();
        }
    }

    @Override
    public final int G() {
        switch (this.mode) {
            case 0:
                return 1;
            default:
                return 0;
        }
    }

    @Override
    public final boolean H(float xVelocity) {
        switch (this.mode) {
            case 0:
                return xVelocity > 0.0f;
            default:
                return xVelocity < 0.0f;
        }
    }

    @Override
    public final boolean I(View child) {
        switch (this.mode) {
            case 0:
                // Integer division: A()=300 and B()=-100 give a threshold of 200.
                return child.getRight() < (A() - B()) / 2;
            default:
                // Integer average: p=1000 and A()=700 give 850.
                return child.getLeft() > (this.behavior.p + A()) / 2;
        }
    }

    @Override
    public final boolean J(float xVelocity, float yVelocity) {
        switch (this.mode) {
            case 0:
                if (Math.abs(xVelocity) > Math.abs(yVelocity)) {
                    float absVelocity = Math.abs(xVelocity);
                    SideSheetBehavior b = this.behavior;
                    // Throws NullPointerException if behavior is null; the result itself is
                    // unused.
                    b.getClass();
                    // Horizontal speed must be strictly larger than vertical speed and above 500;
                    // both modes test the same condition.
                    if (absVelocity > 500) {
                        return true;
                    }
                }
                return false;
            default:
                if (Math.abs(xVelocity) > Math.abs(yVelocity)) {
                    float absVelocity = Math.abs(xVelocity);
                    SideSheetBehavior b = this.behavior;
                    b.getClass();
                    if (absVelocity > 500) {
                        return true;
                    }
                }
                return false;
        }
    }

    @Override
    public final boolean T(View child, float velocity) {
        switch (this.mode) {
            case 0: {
                float left = child.getLeft();
                SideSheetBehavior b = this.behavior;
                // The edge is shifted by velocity times n: left=10, velocity=-20, n=0.5 gives 0,
                // which is not above 0.5.
                float effectiveLeft = Math.abs((velocity * b.n) + left);
                b.getClass();
                return effectiveLeft > 0.5f;
            }
            default: {
                float right = child.getRight();
                SideSheetBehavior b = this.behavior;
                float effectiveLeft = Math.abs((velocity * b.n) + right);
                b.getClass();
                return effectiveLeft > 0.5f;
            }
        }
    }

    @Override
    public final void V(ViewGroup.MarginLayoutParams params, int distance) {
        switch (this.mode) {
            case 0:
                params.leftMargin = distance;
                return;
            default:
                params.rightMargin = distance;
                return;
        }
    }

    @Override
    public final void W(ViewGroup.MarginLayoutParams params, int left, int distance) {
        switch (this.mode) {
            case 0:
                // The margin is written only when left is at most p; otherwise params keep their
                // old value.
                if (left <= behavior.p) {
                    params.leftMargin = distance;
                }
                return;
            default:
                SideSheetBehavior b = this.behavior;
                if (left <= b.p) {
                    // This mode ignores distance: p=1080 and left=780 give a margin of 300.
                    params.rightMargin = b.p - left;
                }
                return;
        }
    }

    @Override
    public final int b(ViewGroup.MarginLayoutParams params) {
        switch (this.mode) {
            case 0:
                return params.leftMargin;
            default:
                return params.rightMargin;
        }
    }

    @Override
    public final float d(int left) {
        switch (this.mode) {
            case 0: {
                float innerLeft = B();
                // Gives 0 at left=B() and 1 at left=A(); if the two are equal, float division
                // yields infinity or NaN instead of throwing.
                return (left - innerLeft) / (A() - innerLeft);
            }
            default:
                float innerRight = this.behavior.p;
                // Gives 0 at left=p and 1 at left=A().
                return (innerRight - left) / (innerRight - A());
        }
    }

    @Override
    public final int z(ViewGroup.MarginLayoutParams params) {
        switch (this.mode) {
            case 0:
                return params.leftMargin;
            default:
                return params.rightMargin;
        }
    }
}
