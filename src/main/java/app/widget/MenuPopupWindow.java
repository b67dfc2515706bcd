/*
 * List popup for menus whose list view reports hover events back to this window. The window
 * forwards them to an optional listener adapter: entering an item posts a callback and leaving it
 * cancels callbacks. A static initialiser looks up PopupWindow's setTouchModal(boolean) by
 * reflection once per class load.
 */
package app.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.PopupWindow;

import androidx.appcompat.widget.MenuPopupWindow$MenuDropDownListView;

import app.listener.ListenerAdapter;
import app.menu.MenuEntry;
import app.menu.MenuModel;

import java.lang.reflect.Method;

public final class MenuPopupWindow extends ListPopupBase implements PopupCallback {
    /**
     * Null on API levels above 28, where no lookup is made, and when the method is not found; any
     * use must allow for null.
     */
    public static final Method setTouchModalMethod;
    /**
     * May be null, in which case hover events are ignored.
     */
    public ListenerAdapter listener;

    static {
        Method method = null;
        try {
            if (Build.VERSION.SDK_INT <= 28) {
                Class[] paramTypes = {boolean.class};
                method = PopupWindow.class.getDeclaredMethod("setTouchModal", paramTypes);
            }
        } catch (NoSuchMethodException unused) {
            Log.i("MenuPopupWindow", "Could not find method setTouchModal() on PopupWindow. Oh well.");
        }
        setTouchModalMethod = method;
    }

    public MenuPopupWindow(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    @Override
    public final PopupListView createListView(Context context, boolean z) {
        // Registering this window as the hover listener routes the list's hover enter and exit to
        // the two methods below.
        MenuPopupWindow$MenuDropDownListView menuPopupWindow$MenuDropDownListView = new MenuPopupWindow$MenuDropDownListView(context, z);
        menuPopupWindow$MenuDropDownListView.setHoverListener(this);
        return menuPopupWindow$MenuDropDownListView;
    }

    @Override
    public final void onItemHoverExit(MenuModel menu, MenuEntry item) {
        ListenerAdapter listenerAdapter = this.listener;
        if (listenerAdapter != null) {
            listenerAdapter.cancelCallbacks(menu, item);
        }
    }

    @Override
    public final void onItemHoverEnter(MenuModel menu, MenuEntry item) {
        ListenerAdapter listenerAdapter = this.listener;
        if (listenerAdapter != null) {
            listenerAdapter.postCallback(menu, item);
        }
    }
}
