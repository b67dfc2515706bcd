// Library cases taken out of app/customgroups/ViewLayoutListener.java: appcompat menu popup (kinds 5, 6), AppCompatSpinner
// drop-down (7, 8) and NavigationView inset (default) layout callbacks, through obfuscated or package-private members
// the published libraries do not expose (n.*, o.*, v0.t0_2, v7.*, app.widget.v1_2, getInternalPopup). No app code creates these kinds.
// Kept verbatim, out of the build (see README, "Sources left out of the build").
// --- first commit, line 25 ---
import app.widget.v1_2;
// --- first commit, lines 188-310 ---
            case 5 -> {
                // Case 5 acts only when b() on the popup returns true and the a.B flag of its
                // first entry in k is false; an empty list or a true flag returns with no change.
                n.e_2 menuPopup = (n.e_2) obj;
                if (menuPopup.b()) {
                    ArrayList arrayList = menuPopup.k;
                    if (arrayList.size() > 0 && !((n.d_2) arrayList.get(0)).a.B) {
                        // A missing or hidden view in r dismisses the whole popup instead of
                        // calling c() on each entry's a.
                        View view2 = menuPopup.r;
                        if (view2 == null || !view2.isShown()) {
                            menuPopup.dismiss();
                            return;
                        }
                        Iterator it = arrayList.iterator();
                        while (it.hasNext()) {
                            ((n.d_2) it.next()).a.c();
                        }
                        return;
                    }
                    return;
                }
                return;
            }
            case 6 -> {
                // Case 6 applies the case 5 rule to a single list in k: it dismisses when view p
                // is null or not shown, otherwise calls c() on k, and does nothing when b() is
                // false or k.B is true.
                n.c0_2 popup = (n.c0_2) obj;
                if (popup.b()) {
                    v1_2 listPopupBase = popup.k;
                    if (!listPopupBase.B) {
                        View view3 = popup.p;
                        if (view3 == null || !view3.isShown()) {
                            popup.dismiss();
                            return;
                        } else {
                            listPopupBase.c();
                            return;
                        }
                    }
                    return;
                }
                return;
            }
            case 7 -> {
                AppCompatSpinner appCompatSpinner = (AppCompatSpinner) obj;
                // l(...) runs only while the internal popup's b() is false; the observer is then
                // passed with this listener to o.y_2.a, and a null observer skips that call.
                if (!appCompatSpinner.getInternalPopup().b()) {
                    appCompatSpinner.f.l(o.z_2.b(appCompatSpinner), o.z_2.a(appCompatSpinner));
                }
                ViewTreeObserver viewTreeObserver = appCompatSpinner.getViewTreeObserver();
                if (viewTreeObserver != null) {
                    o.y_2.a(viewTreeObserver, this);
                    return;
                }
                return;
            }
            case 8 -> {
                o.e0_2 dropdownPopup = (o.e0_2) obj;
                View view4 = dropdownPopup.J;
                dropdownPopup.getClass();
                WeakHashMap weakHashMap = v0.t0_2.a;
                // getGlobalVisibleRect fills H and returns false when no part of J is visible, so
                // a detached or fully hidden anchor dismisses the popup; otherwise q() runs before
                // c().
                if (!view4.isAttachedToWindow() || !view4.getGlobalVisibleRect(dropdownPopup.H)) {
                    dropdownPopup.dismiss();
                    return;
                } else {
                    dropdownPopup.q();
                    dropdownPopup.c();
                    return;
                }
            }
            default -> {
                NavigationView navigationView = (NavigationView) obj;
                // The reused array o receives the screen position, with x in location[0] and y in
                // location[1], so a y of 0 means the view starts at the top of the screen.
                int[] location = navigationView.o;
                navigationView.getLocationOnScreen(location);
                boolean atTop = location[1] == 0;
                v7.s_2 presenter = navigationView.l;
                // Padding is rewritten only when the top state changes; for example, A going from
                // false to true sets the top padding to C when b has no children, or to 0
                // otherwise, and the bottom padding is kept.
                if (presenter.A != atTop) {
                    presenter.A = atTop;
                    int topPadding = 0;
                    if (presenter.b.getChildCount() <= 0 && presenter.A) {
                        topPadding = presenter.C;
                    }
                    View view5 = presenter.a;
                    view5.setPadding(0, topPadding, 0, view5.getPaddingBottom());
                }
                navigationView.setDrawTopInsetForeground(atTop && navigationView.r);
                int left = location[0];
                // The left inset is drawn at x 0, or when the view sits exactly its width off the
                // left edge, such as width 300 at x -300.
                navigationView.setDrawLeftInsetForeground(left == 0 || navigationView.getWidth() + left == 0);
                Context context = navigationView.getContext();
                Activity activity;
                // Walk up the context wrappers to find the hosting activity
                while (true) {
                    // A context that is not a ContextWrapper ends the walk with null, which leaves
                    // the bottom and right inset flags unchanged.
                    if (!(context instanceof ContextWrapper)) {
                        activity = null;
                        break;
                    }
                    if (context instanceof Activity) {
                        activity = (Activity) context;
                        break;
                    }
                    context = ((ContextWrapper) context).getBaseContext();
                }
                if (activity != null) {
                    Rect windowBounds = v7.b0_2.f(activity);
                    // The bottom edge matches the window when, say, window height 1920 minus view
                    // height 1800 equals y 120; a nav bar colour with alpha 0 counts as not
                    // visible.
                    boolean atBottom = windowBounds.height() - navigationView.getHeight() == location[1];
                    boolean navBarVisible = Color.alpha(activity.getWindow().getNavigationBarColor()) != 0;
                    navigationView.setDrawBottomInsetForeground(atBottom && navBarVisible && navigationView.s);
                    // Width 1080 with x 780 and view width 300 puts the right edge on the window
                    // edge; x equal to the window width also counts.
                    navigationView.setDrawRightInsetForeground(windowBounds.width() - location[0] == navigationView.getWidth() || windowBounds.width() == location[0]);
                    return;
                }
                return;
            }
