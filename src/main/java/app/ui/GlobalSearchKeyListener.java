/*
 * Handles D-pad and select keys for the global search screen, with the mode given at construction
 * choosing which view's behaviour applies. Mode 0 steers focus inside the results grid row by row,
 * mode 1 opens the keyboard from the search field, mode 3 starts voice search, and mode 2 and any
 * other value move focus down from a control into the first result. Each branch acts only on
 * ACTION_DOWN. The boolean it returns tells Android whether the key was consumed; false leaves the
 * platform's default focus search to move focus.
 */
package app.ui;

import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.media3.exoplayer.analytics.InlineHelpers;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.oscar.flix.R;
import com.albevo.wave_iptv.GlobalSearchActivity;

import app.text.LogMessageBuilder;

public final class GlobalSearchKeyListener implements View.OnKeyListener {

    /**
     * Selects the branch in onKey; every value other than 0, 1 and 3 gets the same
     * move-into-results behaviour.
     */
    public final int mode;
    public final GlobalSearchActivity activity;

    public GlobalSearchKeyListener(GlobalSearchActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent e) {
        // Defaults for the grid branch; result is what onKey returns after the switch, and handled
        // is only a scratch value copied into it.
        boolean handled = true;
        boolean result = false;
        GlobalSearchActivity activity = this.activity;

        switch (mode) {
            case 0: {
                // Only key-down events are handled here, so the matching key-up passes to the
                // system unconsumed.
                if (e.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                RecyclerView rv = activity.resultsRecycler;
                GridLayoutManager gridLayoutManager = (GridLayoutManager) rv.getLayoutManager();

                // Without a grid layout manager, or with a missing or empty adapter, there is
                // nothing to navigate, so the key is left to the system.
                if (gridLayoutManager == null) {
                    result = false;
                    Log.w("GlobalSearchActivity", "handleRecyclerViewKeyDown: LayoutManager/Adapter invalide ou vide.");
                } else if (rv.getAdapter() == null || rv.getAdapter().getItemCount() == 0) {
                    handled = false;
                    Log.w("GlobalSearchActivity", "handleRecyclerViewKeyDown: LayoutManager/Adapter invalide ou vide.");
                    result = handled;
                } else {
                    View focusedChild = rv.getFocusedChild();
                    // When the recycler itself holds focus but none of its children do, focus is
                    // first moved onto the first visible item's view, falling back to the layout
                    // manager's first attached child, so the navigation below has a current cell.
                    if (focusedChild == null && rv.hasFocus() && gridLayoutManager.getChildCount() > 0) {
                        int firstVisPos = gridLayoutManager.findFirstVisibleItemPosition();
                        if (firstVisPos != RecyclerView.NO_POSITION) {
                            RecyclerView.ViewHolder vh = rv.findViewHolderForAdapterPosition(firstVisPos);
                            if (vh != null) {
                                focusedChild = vh.itemView;
                            }
                        }
                        if (focusedChild == null) {
                            focusedChild = gridLayoutManager.getChildAt(0);
                        }
                        // If neither lookup finds a view, the key is not consumed.
                        if (focusedChild == null) {
                            handled = false;
                            result = handled;
                        } else {
                            focusedChild.requestFocus();
                        }
                    }

                    if (focusedChild == null) {
                        result = false;
                    } else {
                        // NO_POSITION means the focused view has no adapter position, so the key
                        // goes to the system.
                        int currentPos = rv.getChildAdapterPosition(focusedChild);
                        if (currentPos == RecyclerView.NO_POSITION) {
                            result = false;
                        } else {
                            // An item's row is its position divided by spanCount, so moving one
                            // row up or down changes the position by spanCount.
                            int spanCount = gridLayoutManager.getSpanCount();
                            int itemCount = rv.getAdapter().getItemCount();
                            // Key code 20 is KEYCODE_DPAD_DOWN and 19 below is KEYCODE_DPAD_UP.
                            if (keyCode == 20) {
                                int targetPos = currentPos + spanCount;
                                int lastVisPos = gridLayoutManager.findLastVisibleItemPosition();
                                // Compares the current row with the row of the last visible item.
                                // With spanCount 4, currentPos 5 and lastVisPos 11, the rows are 1
                                // and 2, so the move to target 9 stays in the visible area and is
                                // handled here.
                                boolean isLastVisibleRow = currentPos / spanCount >= lastVisPos / spanCount;
                                if (targetPos < itemCount && !isLastVisibleRow) {
                                    Log.d("GlobalSearchActivity", "handleRecyclerViewKeyDown (DOWN): Mouvement interne autoris\u00e9 vers pos ~" + targetPos);
                                    // findViewByPosition returns null for positions that are not
                                    // laid out, and then the key is returned unconsumed for the
                                    // system to handle.
                                    View nextView = gridLayoutManager.findViewByPosition(targetPos);
                                    if (nextView != null && nextView.isFocusable()) {
                                        nextView.requestFocus();
                                        Log.d("GlobalSearchActivity",
                                                "handleRecyclerViewKeyDown (DOWN): Focus manuel r\u00e9ussi sur pos: " + targetPos);
                                        result = true;
                                    } else {
                                        InlineHelpers.logWarning(targetPos,
                                                "handleRecyclerViewKeyDown (DOWN): Vue cible (",
                                                ") non trouv\u00e9e ou non focusable. Laisse syst\u00e8me g\u00e9rer.",
                                                "GlobalSearchActivity");
                                        result = false;
                                    }
                                } else if (targetPos >= itemCount) {
                                    int lastPos = itemCount - 1;
                                    if (currentPos < lastPos) {
                                        View lastView = gridLayoutManager.findViewByPosition(lastPos);
                                        if (lastView != null && lastView.isFocusable()) {
                                            lastView.requestFocus();
                                            Log.d("GlobalSearchActivity",
                                                    "handleRecyclerViewKeyDown (DOWN): Forc\u00e9 focus sur le dernier item (" + lastPos + ")");
                                            result = true;
                                        } else {
                                            Log.d("GlobalSearchActivity",
                                                    "handleRecyclerViewKeyDown (DOWN): Derni\u00e8re ligne ou cible hors limites. Blocage sortie.");
                                            // The key is consumed even though focus did not move,
                                            // which keeps focus inside the grid.
                                            result = true;
                                        }
                                    } else {
                                        Log.d("GlobalSearchActivity",
                                                "handleRecyclerViewKeyDown (DOWN): Derni\u00e8re ligne ou cible hors limites. Blocage sortie.");
                                        result = true;
                                    }
                                } else {
                                    // Reached when the target exists but the current row is the
                                    // last visible one; the key is consumed without moving focus.
                                    Log.d("GlobalSearchActivity",
                                            "handleRecyclerViewKeyDown (DOWN): Derni\u00e8re ligne ou cible hors limites. Blocage sortie.");
                                    result = true;
                                }
                            } else if (keyCode == 19) {
                                // Positions below spanCount are in the first row, so up leaves the
                                // grid. The exit target prefers the current mode button, then the
                                // selected filter button, then the view with id filterAll.
                                if (currentPos < spanCount) {
                                    LogMessageBuilder.logWrapped(currentPos,
                                            "handleRecyclerViewKeyDown (UP): Premi\u00e8re ligne d\u00e9tect\u00e9e (pos: ", "). Sortie vers les filtres.","GlobalSearchActivity");
                                    View exitViewDefault =
                                            activity.currentModeButton != null ? activity.currentModeButton : (
                                                    activity.selectedFilterButton != null ? activity.selectedFilterButton :
                                                            activity.findViewById(R.id.filterAll));
                                    exitViewDefault.requestFocus();
                                    result = true;
                                } else {
                                    Log.d("GlobalSearchActivity", "handleRecyclerViewKeyDown (UP): Mouvement interne autoris\u00e9.");
                                    // On any other row the system's focus search moves up within
                                    // the grid.
                                    result = false;
                                }
                            } else {
                                // Keys other than up and down are not consumed in the grid.
                                result = false;
                            }
                        }
                    }
                }
                break;
            }
            case 1: {
                // Every key-down on the search field is logged, whatever its code.
                if (e.getAction() == KeyEvent.ACTION_DOWN) {
                    LogMessageBuilder.log(keyCode, "EditText onKeyDown keyCode=", "GlobalSearchActivity");
                }

                if (e.getAction() == KeyEvent.ACTION_DOWN) {
                    // Only center and enter open the keyboard through the activity; every other
                    // key is returned unconsumed.
                    if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER) {
                        result = false;
                    } else {
                        Log.d("GlobalSearchActivity", "EditText DPAD_CENTER/ENTER d\u00e9tect\u00e9 -> showKeyboard");
                        activity.showKeyboard();
                        result = true;
                    }
                } else {
                    result = false;
                }
                break;
            }
            case 2: {
                // Down from this control moves focus into the results only when the recycler is
                // visible and holds at least one item; otherwise the key falls through to the
                // system.
                if (e.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    View resultsView = activity.resultsRecycler;
                    if (resultsView != null && resultsView.getVisibility() == View.VISIBLE && activity.resultsRecycler.getAdapter() != null && activity.resultsRecycler.getAdapter().getItemCount() > 0) {
                        RecyclerView.LayoutManager layoutManager = activity.resultsRecycler.getLayoutManager();
                        if (layoutManager == null) {
                            return false;
                        } else {
                            // Position 0 may not be laid out, and then the recycler itself is
                            // given focus instead; the key is consumed either way.
                            View firstChild = layoutManager.findViewByPosition(0);
                            if (firstChild != null) {
                                firstChild.requestFocus();
                                return true;
                            } else {
                                activity.resultsRecycler.requestFocus();
                                return true;
                            }
                        }
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
            case 3: {
                // Center or enter on key-down starts voice search through the activity and is
                // consumed.
                if (e.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                    activity.launchVoiceSearch();
                    result = true;
                } else {
                    result = false;
                }
                break;
            }
            default: {
                // Same move-into-results behaviour as mode 2.
                if (e.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    View resultsView = activity.resultsRecycler;
                    if (resultsView != null && resultsView.getVisibility() == View.VISIBLE && activity.resultsRecycler.getAdapter() != null && activity.resultsRecycler.getAdapter().getItemCount() > 0) {
                        RecyclerView.LayoutManager layoutManager = activity.resultsRecycler.getLayoutManager();
                        if (layoutManager == null) {
                            return false;
                        } else {
                            View firstChild = layoutManager.findViewByPosition(0);
                            if (firstChild != null) {
                                firstChild.requestFocus();
                                return true;
                            } else {
                                activity.resultsRecycler.requestFocus();
                                return true;
                            }
                        }
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        }

        return result;
    }
}
