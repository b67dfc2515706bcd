/*
 * Adapts a Toolbar to action-bar style display options held in displayOptions. Bits 0x1 and 0x2
 * choose the logo, 0x4 shows the navigation icon and its description, 0x8 shows title and
 * subtitle, and 0x10 attaches the custom view. The constructor copies the toolbar's current title,
 * subtitle and icon, then either reads action-bar style attributes and applies them through
 * setDisplayOptions or just picks default bits. setDisplayOptions pushes only the changed bits to
 * the toolbar, calling updateLogo and updateNavigationDescription as needed.
 */
package app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import com.oscar.flix.R;

import app.res.Styleables;
import app.ui.DataHolder;
import app.view.ViewSupport;

public final class ToolbarWrapper implements ToolbarWidget {
    public ActionMenuController listener;
    public View customView;
    public int displayOptions;
    public CharSequence navigationDescription;
    public Drawable navigationIcon;
    public CharSequence subtitle;
    public CharSequence title;
    public boolean hasTitle;
    public Drawable defaultLogo;
    public Drawable defaultNavigationIcon;
    public Drawable logo;
    public int navigationDescriptionRes;
    public boolean titleSet;
    public final Toolbar toolbar;
    public Window.Callback windowCallback;

    public ToolbarWrapper(Toolbar id, boolean z) {
        navigationDescriptionRes = 0;
        toolbar = id;
        title = id.getTitle();
        subtitle = id.getSubtitle();
        hasTitle = title != null;
        navigationIcon = id.getNavigationIcon();
        // The attribute array is released after both branches, so every read from it must stay
        // before that release.
        final DataHolder obtainWithStyle = DataHolder.fromAttributesWithStyle(id.getContext(), null, Styleables.ACTION_BAR, R.attr.actionBarStyle);
        defaultNavigationIcon = obtainWithStyle.getDrawable(15);
        // Here displayOptions is still 0, so the title, subtitle, logo and icon steps below only
        // store values; where they touch the toolbar it gets no title, a null logo and a null
        // icon. The setDisplayOptions call further down sees every set bit as changed and pushes
        // them all.
        if (z) {
            final TypedArray first = (TypedArray) obtainWithStyle.first;
            final CharSequence text = first.getText(27);
            if (!TextUtils.isEmpty(text)) {
                this.hasTitle = true;
                this.title = text;
                if ((this.displayOptions & 0x8) != 0x0) {
                    this.toolbar.setTitle(text);
                    if (this.hasTitle) {
                        ViewSupport.setViewTitle(this.toolbar.getRootView(), text);
                    }
                }
            }
            final CharSequence text2 = first.getText(25);
            if (!TextUtils.isEmpty(text2)) {
                this.subtitle = text2;
                if ((this.displayOptions & 0x8) != 0x0) {
                    this.toolbar.setSubtitle(text2);
                }
            }
            final Drawable drawable = obtainWithStyle.getDrawable(20);
            if (drawable != null) {
                this.logo = drawable;
                this.updateLogo();
            }
            final Drawable drawable2 = obtainWithStyle.getDrawable(17);
            if (drawable2 != null) {
                this.defaultLogo = drawable2;
                this.updateLogo();
            }
            if (this.navigationIcon == null) {
                final Drawable defaultNavigationIcon = this.defaultNavigationIcon;
                if (defaultNavigationIcon != null) {
                    this.navigationIcon = defaultNavigationIcon;
                    final int displayOptions = this.displayOptions;
                    if ((displayOptions & 4) != 0x0) {
                        this.toolbar.setNavigationIcon(defaultNavigationIcon);
                    }
                    else {
                        this.toolbar.setNavigationIcon(null);
                    }
                }
            }
            // Example: a styled value of 0x1A against the old 0 changes bits 0x2, 0x8 and 0x10, so
            // the logo is refreshed and the title and subtitle are set; customView is still null,
            // so nothing is added yet.
            this.setDisplayOptions(first.getInt(10, 0));
            // If 0x10 is already on, the inflated view is added directly; otherwise the
            // setDisplayOptions call below sees 0x10 change and adds it, so it is attached once
            // either way.
            final int resourceId = first.getResourceId(9, 0);
            if (resourceId != 0) {
                final View view = LayoutInflater.from(this.toolbar.getContext()).inflate(resourceId, this.toolbar, false);
                final View customView = this.customView;
                if (customView != null && (this.displayOptions & 0x10) != 0x0) {
                    this.toolbar.removeView(customView);
                }
                this.customView = view;
                if (this.customView != null && (this.displayOptions & 0x10) != 0x0) {
                    this.toolbar.addView(this.customView);
                }
                this.setDisplayOptions(this.displayOptions | 0x10);
            }
            // Height is overridden only for a positive value; 0 is the default when the attribute
            // is absent.
            final int layoutDimension = first.getLayoutDimension(13, 0);
            if (layoutDimension > 0) {
                final ViewGroup.LayoutParams layoutParams = this.toolbar.getLayoutParams();
                layoutParams.height = layoutDimension;
                this.toolbar.setLayoutParams(layoutParams);
            }
            // -1 marks an absent inset; when at least one is given, the missing one becomes 0, so
            // 16 and absent give (16, 0).
            final int dimensionPixelOffset = first.getDimensionPixelOffset(7, -1);
            final int dimensionPixelOffset2 = first.getDimensionPixelOffset(3, -1);
            if (dimensionPixelOffset >= 0 || dimensionPixelOffset2 >= 0) {
                final Toolbar toolbar = this.toolbar;
                final int max = Math.max(dimensionPixelOffset, 0);
                final int max2 = Math.max(dimensionPixelOffset2, 0);
                toolbar.d();
                toolbar.w.a(max, max2);
            }
            // Both text appearance ids below are stored on the toolbar and applied at once to the
            // matching text view field when it is non-null.
            final int resourceId2 = first.getResourceId(28, 0);
            if (resourceId2 != 0) {
                final Toolbar toolbar2 = this.toolbar;
                final Context context = toolbar2.getContext();
                toolbar2.o_3 = resourceId2;
                final AppCompatTextView titleView = toolbar2.b;
                if (titleView != null) {
                    titleView.setTextAppearance(context, resourceId2);
                }
            }
            final int resourceId3 = first.getResourceId(26, 0);
            if (resourceId3 != 0) {
                final Toolbar toolbar3 = this.toolbar;
                final Context context = toolbar3.getContext();
                toolbar3.p = resourceId3;
                final AppCompatTextView subtitleView = toolbar3.c;
                if (subtitleView != null) {
                    subtitleView.setTextAppearance(context, resourceId3);
                }
            }
            final int resourceId4 = first.getResourceId(22, 0);
            if (resourceId4 != 0) {
                this.toolbar.setPopupTheme(resourceId4);
            }
        }
        else {
            // Without styling the options are 11 (0x8|0x2|0x1). A toolbar with a navigation icon
            // gets 15, adding 0x4, and that icon becomes the default. The field is assigned
            // directly, so nothing is pushed to the toolbar.
            int displayOptions2 = 11;
            if (this.toolbar.getNavigationIcon() != null) {
                displayOptions2 = 15;
                this.defaultNavigationIcon = this.toolbar.getNavigationIcon();
            }
            this.displayOptions = displayOptions2;
        }
        obtainWithStyle.releaseTypedArray();
        // navigationDescriptionRes is still 0 here, so this runs for any non-zero string id. The
        // default text is loaded only when the toolbar has no description, and it reaches the
        // toolbar only if bit 0x4 is on.
        if (R.string.abc_action_bar_up_description != this.navigationDescriptionRes) {
            this.navigationDescriptionRes = R.string.abc_action_bar_up_description;
            if (TextUtils.isEmpty(this.toolbar.getNavigationContentDescription())) {
                this.setNavigationDescriptionRes(this.navigationDescriptionRes);
            }
        }
        // The description the toolbar ends up with is cached back, replacing any text loaded
        // above.
        this.navigationDescription = this.toolbar.getNavigationContentDescription();
        this.toolbar.setNavigationOnClickListener(new NavigationClickListener(this));
    }

    /**
     * With 0x2 off there is no logo. 0x2 with 0x1 prefers logo and falls back to defaultLogo when
     * it is null, and 0x2 alone uses defaultLogo.
     */
    public final void updateLogo() {
        Drawable logo = null;
        if ((this.displayOptions & 0x2) != 0x0) {
            if ((this.displayOptions & 0x1) != 0x0) {
                final Drawable logo2 = this.logo;
                logo = logo2;
                if (logo2 == null) {
                    logo = this.defaultLogo;
                }
            }
            else {
                logo = this.defaultLogo;
            }
        }
        this.toolbar.setLogo(logo);
    }

    public final void setDisplayOptions(final int displayOptions) {
        // XOR of old and new options gives the changed bits. Going from 11 to 15 yields 4, so only
        // the navigation step runs, setting the icon to navigationIcon or, if that is null,
        // defaultNavigationIcon.
        final int displayOptions2 = this.displayOptions ^ displayOptions;
        this.displayOptions = displayOptions;
        if (displayOptions2 != 0) {
            if ((displayOptions2 & 0x4) != 0x0) {
                if ((displayOptions & 0x4) != 0x0) {
                    this.updateNavigationDescription();
                }
                if ((this.displayOptions & 0x4) != 0x0) {
                    final Toolbar toolbar = this.toolbar;
                    Drawable drawable;
                    if (this.navigationIcon != null) {
                        drawable = this.navigationIcon;
                    }
                    else {
                        drawable = this.defaultNavigationIcon;
                    }
                    toolbar.setNavigationIcon(drawable);
                }
                else {
                    this.toolbar.setNavigationIcon(null);
                }
            }
            // A change in either logo bit refreshes the logo.
            if ((displayOptions2 & 0x3) != 0x0) {
                this.updateLogo();
            }
            if ((displayOptions2 & 0x8) != 0x0) {
                if ((displayOptions & 0x8) != 0x0) {
                    this.toolbar.setTitle(this.title);
                    this.toolbar.setSubtitle(this.subtitle);
                }
                else {
                    this.toolbar.setTitle(null);
                    this.toolbar.setSubtitle(null);
                }
            }
            // With a null custom view this is skipped, so toggling 0x10 before a view exists
            // attaches nothing.
            if ((displayOptions2 & 0x10) != 0x0 && this.customView != null) {
                if ((displayOptions & 0x10) != 0x0) {
                    this.toolbar.addView(this.customView);
                }
                else {
                    this.toolbar.removeView(this.customView);
                }
            }
        }
    }

    public final void setNavigationDescriptionRes(final int navigationDescriptionRes) {
        CharSequence string;
        // A 0 id clears the text; updateNavigationDescription then falls back to the stored
        // resource id.
        if (navigationDescriptionRes == 0) {
            string = null;
        }
        else {
            string = this.toolbar.getContext().getString(navigationDescriptionRes);
        }
        this.navigationDescription = string;
        this.updateNavigationDescription();
    }

    public final void updateNavigationDescription() {
        // With 0x4 off the toolbar is left untouched. With it on, an empty or null text falls back
        // to navigationDescriptionRes; otherwise the text is used.
        if ((this.displayOptions & 0x4) != 0x0) {
            if (TextUtils.isEmpty(this.navigationDescription)) {
                this.toolbar.setNavigationContentDescription(this.navigationDescriptionRes);
            }
            else {
                this.toolbar.setNavigationContentDescription(this.navigationDescription);
            }
        }
    }
}
