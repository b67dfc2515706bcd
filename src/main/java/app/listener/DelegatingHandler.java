package app.listener;

import android.content.Context;

import com.albevo.wave_iptv.EpgFragment;

import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;

import app.ui.DependencyProvider;
import app.util.PremiumActionListener;

/**
 * Hands a call on to the object it was built around; the kind says which role it plays.
 * Kind 12: the live guide's favourites, behind the premium gate. Kind 13: the search screen that
 * the search engine reports to. Kind 14: the application's component supplier. Kind 10: the
 * live player's favourites panel, slid in once premium access is granted.
 */
public final class DelegatingHandler implements PremiumActionListener, ComponentSupplier {
    public final Object delegate;
    public final int kind;

    public DelegatingHandler(Object delegate, int kind) {
        this.delegate = delegate;
        this.kind = kind;
    }

    public Object getHost() {
        return delegate;
    }

    @Override
    public void onActionClick() {
        if (kind == 12) {
            EpgFragment fragment = (EpgFragment) delegate;
            fragment.loadFavoriteChannels(fragment.getCurrentDate(), true);
        } else if (kind == 10) {
            app.ui.FavoritesPanelManager manager = (app.ui.FavoritesPanelManager) delegate;
            manager.getPanelView().startAnimation(manager.getShowAnimation());
            manager.scheduleRefresh();
        }
    }

    @Override
    public Object get() {
        return new DependencyProvider(new ApplicationContextModule((Context) delegate));
    }
}
