/*
 * Builds a drop-down popup of custom groups under an anchor view: a header with the title, then
 * one focusable row per group inside a scroll view. Choosing a row closes the popup and passes
 * that GroupEntity to onChosen. Every close, by choice or otherwise, runs onDismiss when one is
 * given. The popup is returned so the caller can close it itself.
 */
package popup;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.albevo.wave_iptv.entity.GroupEntity;
import com.oscar.flix.R;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Popup next to a poster listing the custom groups an item can be added to; choosing one hands
 * the group to onChosen, and closing the popup runs onDismiss.
 */
public final class GroupPickerPopup {
    private GroupPickerPopup() {
    }

    public static PopupWindow show(Activity activity, View anchor, String title, List groups,
                                   Function1 onChosen, Function0<Unit> onDismiss) {
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(ContextCompat.getColor(activity, R.color.films_drawer_background));
        TextView header = new TextView(activity);
        header.setText(title);
        header.setTextColor(ContextCompat.getColor(activity, R.color.white));
        header.setPadding(24, 16, 24, 16);
        list.addView(header);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(list);
        // The last argument makes the popup focusable, so key presses and focus go to its rows
        // instead of the screen behind.
        PopupWindow popup = new PopupWindow(scroll, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(activity, R.color.films_drawer_background)));
        View first = null;
        for (Object o : groups) {
            // The list is raw; each element must be a GroupEntity or the cast throws.
            GroupEntity group = (GroupEntity) o;
            TextView row = new TextView(activity);
            // A renamed group shows its custom name, otherwise its original name.
            row.setText(group.getCustomName() != null ? group.getCustomName() : group.getOriginalName());
            row.setTextColor(ContextCompat.getColor(activity, R.color.white));
            row.setPadding(24, 16, 24, 16);
            row.setFocusable(true);
            row.setBackgroundResource(R.drawable.static_menu_item_selector);
            row.setOnClickListener(v -> {
                popup.dismiss();
                onChosen.invoke(group);
            });
            list.addView(row);
            if (first == null) first = row;
        }
        popup.setOnDismissListener(() -> {
            if (onDismiss != null) onDismiss.invoke();
        });
        popup.showAsDropDown(anchor);
        // Focus goes to the first row so a remote can move through the list at once. With no
        // groups only the header shows and nothing takes focus.
        if (first != null) first.requestFocus();
        return popup;
    }
}
