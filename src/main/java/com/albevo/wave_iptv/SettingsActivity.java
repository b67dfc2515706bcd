/*
 * Runs the settings screen: a navigation drawer whose items swap fragments into the settings
 * container, with the toolbar title and the checked menu item kept in step through one string tag.
 * onCreate sets up the drawer and picks the first section, which is the OpenSubtitles page when
 * the launching intent asks for it, otherwise the general page, or on recreation the tag saved by
 * onSaveInstanceState. It then binds the update service and registers the playlist, billing and
 * back-stack observers. currentFragmentTag is the shared state: showSection compares against it,
 * onSectionShown rewrites it, and the restore branch of onCreate rebuilds the title and menu from
 * it. Update progress reaches the general page through onProgress and syncUpdateState, which also
 * mirrors the resolved state into SharedPreferences.
 */
package com.albevo.wave_iptv;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.os.d_2;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import androidx.room.Room;
import com.google.android.material.navigation.NavigationView;
import com.oscar.flix.R;
import com.albevo.wave_iptv.opensubtitles.ui.OpenSubtitlesSettingsFragment;
import com.albevo.wave_iptv.update.viewmodel.UpdateViewModel;

import app.text.LogMessageBuilder;

import app.customgroups.DismissClickListener;
import app.customgroups.FocusDispatcher;
import app.customgroups.FocusKeyListener;


import app.ui.DispatchRunnable;
import app.ui.KeyListener;
import app.ui.DispatchClickListener;
import app.ui.SettingsActionRunnable;
import app.ui.ActiveValueObserver;
import app.ui.PlaylistObserver2;
import ui.BackStackListener;
import ui.ServiceConnectionListener;

import app.epg.EpgRepositoryImpl;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;

import app.net.ApiCredentials;


import app.session.SessionManager2;
import app.billing.BillingManager;

import androidx.core.content.ContextCompat;

import androidx.room.RoomDatabase;

import update.ProgressListener;

/**
 * Registered as the drawer's item listener in onCreate, and removed from the update service's
 * listener list in onDestroy.
 */
public class SettingsActivity extends BaseActivity implements ProgressListener, NavigationView.OnNavigationItemSelectedListener {

    public static final int defaultIndex = 0;
    
    // Service pour surveiller les mises à jour
    public com.albevo.wave_iptv.UpdateService updateService;
    /**
     * onDestroy unbinds only while this is true and then clears it, so unbindService is called at
     * most once per flag.
     */
    public boolean serviceBound = false;
    /**
     * The same connection instance must be passed to bindService and to unbindService, so it is
     * created once and kept final.
     */
    public final ServiceConnectionListener serviceConnection = new ServiceConnectionListener(this, 0);

    /**
     * Returns the cached field while it is attached. Otherwise it looks up the "general" tag used
     * by onCreate and showSection. After recreation the field holds the new, unattached instance
     * made in onCreate, while the attached one is the instance the FragmentManager restored, so
     * the lookup re-caches that one. Returns null when neither is found or when any exception is
     * thrown.
     */
    public final PlaylistGeneralFragment getGeneralFragment() {
        try {
            if (playlistGeneralFragment != null && playlistGeneralFragment.isAdded()) {
                return playlistGeneralFragment;
            }
            // Fallback: rechercher par tag
            if (getSupportFragmentManager() != null) {
                androidx.fragment.app.Fragment f = getSupportFragmentManager().findFragmentByTag("general");
                if (f instanceof PlaylistGeneralFragment) {
                    playlistGeneralFragment = (PlaylistGeneralFragment) f;
                    return playlistGeneralFragment;
                }
            }
        } catch (Exception e) {
            // ignore
        }
        return null;
    }


    /**
     * Holds the BillingManager whose premiumActive and statusMessage are observed in onCreate. It
     * stays null when getInstance fails, and then the delayed sync in onCreate is not scheduled.
     */
    public BillingManager settingsViewModel;
    
    // ViewModel pour le service de mise à jour moderne
    public com.albevo.wave_iptv.update.viewmodel.UpdateViewModel updateViewModel;

    // Vues de la barre latérale
    public DrawerLayout drawerLayout;
    public NavigationView navigationView;
    public TextView toolbarTitle;
    public Toolbar toolbar;

    // Un fragment par section du menu

    public PlaylistGeneralFragment playlistGeneralFragment;
    public PlaylistSettingsFragment playlistSettingsFragment;
    public RemoteControlMappingFragment remoteControlMappingFragment;
    public AppVersionFragment appVersionFragment;

    // Playlist courante
    public ApiCredentials currentPlaylist;

    /**
     * Set in onCreate and used by showSection, openSubtitlesSettings and the tag lookups.
     */
    public FragmentManager fragmentManager;

    /**
     * One of "general", "settings", "version", "app_version", "group_management",
     * "group_visibility", "channel_visibility_management", "preferences",
     * "open_subtitles_settings", "remote_mapping" or "connection_test". It is null until onCreate
     * assigns it.
     */
    public String currentFragmentTag;

    /**
     * Decorates five drawer entries with the premium icon. Entries missing from the menu yield
     * null and are skipped by setPremiumTitle, and any exception is only logged.
     */
    public final void updatePremiumMenuBadges() {
        try {
            if (navigationView == null) return;
            MenuItem groups = navigationView.getMenu().findItem(R.id.nav_group_management);
            MenuItem visibleGroups = navigationView.getMenu().findItem(R.id.nav_group_visibility);
            MenuItem channels = navigationView.getMenu().findItem(R.id.nav_channel_visibility_management);
            MenuItem prefs = navigationView.getMenu().findItem(R.id.nav_preferences);
            MenuItem remote = navigationView.getMenu().findItem(R.id.nav_remote_mapping);

            setPremiumTitle(R.string.menu_gestion_des_groupes, groups);
            setPremiumTitle(R.string.menu_group_visibility, visibleGroups);
            setPremiumTitle(R.string.menu_gestion_des_chaines, channels);
            setPremiumTitle(R.string.menu_preferences, prefs);
            setPremiumTitle(R.string.menu_remote_mapping, remote);
        } catch (Exception e) {
            Log.e("FadeMove", "Erreur lors de la mise à jour des couronnes premium du menu", e);
        }
    }
    /**
     * Builds the title as the base string, a space, and one placeholder character carrying an
     * ImageSpan. The icon is 18 dp square, so a density of 2.0 gives 36 px and a density of 1.5
     * gives 27 px after rounding. When the drawable cannot be loaded, the title gets a plain " *"
     * suffix instead.
     */
    public final void setPremiumTitle(int titleRes, MenuItem item) {
        if (item == null) return;
        String base = getString(titleRes);
        android.graphics.drawable.Drawable icon = ContextCompat.getDrawable(this, R.drawable.ic_premium);
        if (icon == null) {
            item.setTitle(base + " *"); // fallback visible
            return;
        }
        // mutate() gives this drawable its own state, so the bounds and alpha set here do not leak
        // into other users of the same resource.
        android.graphics.drawable.Drawable d = icon.mutate();
        int sizePx = Math.round(18 * getResources().getDisplayMetrics().density);
        d.setBounds(0, 0, sizePx, sizePx);
        d.setAlpha(255);

        android.text.SpannableStringBuilder sb = new android.text.SpannableStringBuilder(base);
        sb.append(' ');
        int start = sb.length();
        // U+FFFC is the object replacement character. The span runs from start to the new length,
        // covering exactly that one character, which the image is drawn over.
        sb.append('\uFFFC');
        sb.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), start, sb.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        item.setTitle(sb);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_screen);

        RoomDatabase.Builder<AppDatabase> roomBuilder = Room.databaseBuilder(
            getApplicationContext(),
            AppDatabase.class,
            "iptv_database"
        );
        roomBuilder.allowMainThreadQueries();
        AppDatabase db = (AppDatabase) roomBuilder.build();
        
        // Tout le reste de l'initialisation
        navigationView = findViewById(R.id.nav_view);

        toolbar = findViewById(R.id.toolbar);

        // Récupérer la référence au TextView du titre
        toolbarTitle = findViewById(R.id.toolbarTitle);

        drawerLayout = findViewById(R.id.drawer_layout);

        // Configuration de la toolbar comme ActionBar
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            // The built-in title is hidden because the separate toolbarTitle TextView shows the
            // section name.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // Écoute de la sélection des éléments du menu
        navigationView.setNavigationItemSelectedListener(this);
        
        // Nettoyage des séparateurs (titres uniquement)
        if (navigationView != null) {
            // Each separator keeps its title only as content description and inside its custom
            // action view. The order matters: the title is read before it is cleared at the end of
            // the loop.
            android.view.Menu menu = navigationView.getMenu();
            // IDs des séparateurs
            int[] separatorIds = {
                R.id.menu_separator_general,
                R.id.menu_separator_management,
                R.id.menu_separator_support
            };
            
            for (int id : separatorIds) {
                android.view.MenuItem item = menu.findItem(id);
                if (item != null) {
                    CharSequence title = item.getTitle();
                    
                    // 1. Reporter le titre dans la vue personnalisée
                    View actionView = item.getActionView();
                    if (actionView != null) {
                        TextView sectionTitleView = actionView.findViewById(R.id.section_title);
                        if (sectionTitleView != null) {
                            sectionTitleView.setText(title);
                        }
                    }
                    
                    // 2. Maintenir l'accessibilité
                    if (!TextUtils.isEmpty(title)) {
                        item.setContentDescription(title); 
                    }
                    
                    // 3. Retirer le texte et l'icône par défaut du menu
                    item.setTitle(null);
                    item.setIcon(null);
                }
            }
        }
        
        // Cacher le menu CloudSync
        if (navigationView != null) {
            android.view.Menu menu = navigationView.getMenu();
            if (menu != null) {
                android.view.MenuItem cloudSyncItem = menu.findItem(R.id.nav_cloud_sync);
                if (cloudSyncItem != null) {
                    // Saved states that still carry the hidden "cloud_sync" tag are redirected to
                    // "general" in the restore branch below.
                    cloudSyncItem.setVisible(false);
                }
            }
        }

        // Configurer le bouton hamburger
        if (drawerLayout != null) {
            // The toggle wires the toolbar's hamburger icon to the drawer. syncState() matches the
            // icon to the drawer's current open or closed state.
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawerLayout, toolbar, R.string.settings_drawer_open, R.string.settings_drawer_close);
            drawerLayout.addDrawerListener(toggle);
            
            toggle.syncState();
        } else {
            getSupportActionBar();
        }

        fragmentManager = getSupportFragmentManager();

        // On recreation these new instances are never added, because the FragmentManager restores
        // the shown fragment itself. getGeneralFragment and syncUpdateState handle this by falling
        // back to tag lookups.
        playlistGeneralFragment = new PlaylistGeneralFragment();
        playlistSettingsFragment = new PlaylistSettingsFragment();

        // Déterminer l'ID du menu par défaut
        int defaultMenuId = R.id.nav_playlist_general;
        
        // Gestion du cycle de vie : Éviter de recréer le fragment si tourné
        if (savedInstanceState == null) {
            // Vérifier si on doit ouvrir directement les paramètres OpenSubtitles
            Intent intent = getIntent();
            // The subtitles page has no drawer entry of its own, so the preferences item is
            // checked in its place.
            if (intent != null && intent.getBooleanExtra("extra_open_subtitles_settings", false)) {
                // Ouvrir directement le fragment OpenSubtitles
                FragmentManager supportFragmentManager = getSupportFragmentManager();
                FragmentTransaction ft = LogMessageBuilder.newTransaction(supportFragmentManager, supportFragmentManager);
                OpenSubtitlesSettingsFragment freshFragment = new OpenSubtitlesSettingsFragment();
                ft.replace(R.id.settings_container, freshFragment, "open_subtitles_settings");
                ft.commit();
                
                navigationView.setCheckedItem(R.id.nav_preferences);
                toolbarTitle.setText(getString(R.string.opensubtitles_settings_title));
                currentFragmentTag = "open_subtitles_settings";
                
                // Nettoyer l'extra pour éviter de rouvrir au prochain changement de configuration
                intent.removeExtra("extra_open_subtitles_settings");
            } else {
                // Affichage par défaut (Playlist Général)
                FragmentManager supportFragmentManager = getSupportFragmentManager();
                FragmentTransaction ft = LogMessageBuilder.newTransaction(supportFragmentManager, supportFragmentManager);
                ft.replace(R.id.settings_container, playlistGeneralFragment, "general");
                ft.commit();
                
                navigationView.setCheckedItem(defaultMenuId);
                toolbarTitle.setText(getString(R.string.menu_playlist_general));
                currentFragmentTag = "general";
            }
        } else {
            // Récupérer le tag du fragment avant la rotation
            currentFragmentTag = savedInstanceState.getString("currentFragmentTag", "general");

            // Mettre à jour l'UI du menu et du toolbar
            String drawerTitle = getString(R.string.menu_playlist_general);
            int checkedId = defaultMenuId;
            
            // Si CloudSync était affiché (ancien état), basculer sur le général
            if ("cloud_sync".equals(currentFragmentTag)) {
                currentFragmentTag = "general";
            }

            // A tag not listed here keeps the defaults chosen above: the general menu id with the
            // menu_playlist_general title.
            switch (currentFragmentTag) {
                case "general":
                    drawerTitle = getString(R.string.text_playlist_informations);
                    checkedId = R.id.nav_playlist_general;
                    break;
                case "settings":
                    drawerTitle = getString(R.string.text_playlist_configuration);
                    checkedId = R.id.nav_playlist_settings;
                    break;
                case "version":
                    drawerTitle = getString(R.string.menu_info_aide);
                    checkedId = R.id.nav_version;
                    break;
                case "app_version":
                    drawerTitle = getString(R.string.menu_app_version);
                    checkedId = R.id.nav_app_version;
                    break;
                case "group_management":
                    drawerTitle = getString(R.string.menu_gestion_des_groupes);
                    checkedId = R.id.nav_group_management;
                    break;
                case "group_visibility":
                    drawerTitle = getString(R.string.menu_group_visibility);
                    checkedId = R.id.nav_group_visibility;
                    break;
                case "channel_visibility_management":
                    drawerTitle = getString(R.string.menu_gestion_des_chaines);
                    checkedId = R.id.nav_channel_visibility_management;
                    break;
                case "preferences":
                    drawerTitle = getString(R.string.menu_preferences);
                    checkedId = R.id.nav_preferences;
                    break;
                case "open_subtitles_settings":
                    drawerTitle = getString(R.string.opensubtitles_settings_title);
                    checkedId = R.id.nav_preferences;
                    break;
                case "remote_mapping":
                    drawerTitle = getString(R.string.menu_remote_mapping);
                    checkedId = R.id.nav_remote_mapping;
                    break;
                case "connection_test":
                    // Titre et état du menu pour le paramètre Test de connexion
                    drawerTitle = getString(R.string.menu_test_de_connexion);
                    checkedId = R.id.nav_connection_test;
                    break;
                case "terms":
                    drawerTitle = getString(R.string.menu_conditions_dutilisation);
                    checkedId = R.id.nav_terms;
                    break;
                case "privacy":
                    drawerTitle = getString(R.string.menu_privacy);
                    checkedId = R.id.nav_privacy;
                    break;
            }

            navigationView.setCheckedItem(checkedId);
            toolbarTitle.setText(drawerTitle);
            // The drawer may be scrolled away from the restored item, so it is brought into view.
            scrollToMenuItem(checkedId);
        }

        // Observer les changements de playlist
        SessionManager2 sessionManager = SessionManager2.getInstance(this);
        sessionManager.activePlaylist.observe(this, new PlaylistObserver2(this, 0));
        
        Intent serviceIntent = new Intent(this, com.albevo.wave_iptv.UpdateService.class);
        // BIND_AUTO_CREATE creates the service if it is not running. The connection is released in
        // onDestroy.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);


        FrameLayout settingsContainer = findViewById(R.id.settings_container);
        
        if (navigationView != null) {
            
            // Dispatcher global
            getWindow().getDecorView().setOnKeyListener(new KeyListener(this, settingsContainer, 13));
            
            // Navigation vers le contenu
            navigationView.setOnKeyListener(new FocusKeyListener(this, 19));
            
            // Gestion du focus sur le menu
            navigationView.setOnFocusChangeListener(new FocusDispatcher(this, 16));
        }

        try {
            settingsViewModel = BillingManager.getInstance(this);
            
            if (settingsViewModel != null) {
                // Observer l'état premium
                settingsViewModel.premiumActive.observe(this, new PlaylistObserver2(this, 1));

                Boolean initialPremium = settingsViewModel.premiumActive.getValue();
                // Badges are applied right away, without waiting for an observer callback.
                updatePremiumMenuBadges();

                settingsViewModel.statusMessage.observe(this, new ActiveValueObserver(1));
            }
        } catch (Exception e) {}

        try {
            fragmentManager.addOnBackStackChangedListener(new BackStackListener(this));
        } catch (Exception e2) {}
        
        // Synchronisation différée après l'initialisation
        if (settingsViewModel != null) {
            // Runs half a second after onCreate, and only when a BillingManager was obtained.
            new Handler(Looper.getMainLooper()).postDelayed(new SettingsActionRunnable(this, 2), 500);
        }
        
        // Initialiser le ViewModel moderne pour le service de mise à jour
        try {
            // When this fails, updateViewModel stays null and syncUpdateState relies on the bound
            // service or on SharedPreferences alone.
            updateViewModel = (com.albevo.wave_iptv.update.viewmodel.UpdateViewModel)
                new EpgRepositoryImpl(this).getViewModel(com.albevo.wave_iptv.update.viewmodel.UpdateViewModel.class);
            Log.d("SettingsActivity", "UpdateViewModel initialisé avec succès");
        } catch (Exception e) {
            Log.w("SettingsActivity", "UpdateViewModel non disponible: " + e.getMessage());
            updateViewModel = null;
        }
        
        // post() queues the runnable on the UI thread, so it runs after onCreate returns and the
        // view is attached.
        navigationView.post(new SettingsActionRunnable(this, 3));
    }

    /**
     * Depth-first search in pre-order that returns the first view that is focusable and VISIBLE.
     * The settings container itself is never returned, but its children are still searched. For
     * example, a focusable container holding a Button yields the Button. Returns null for a null
     * view or when nothing qualifies.
     */
    public static View findFocusableView(View view) {
        if (view == null) return null;

        boolean isSettingsContainer =
                (view instanceof FrameLayout) &&
                        (view.getId() == R.id.settings_container); // exclut le conteneur des paramètres

        // Si la vue peut prendre le focus, la retourner
        if (view.isFocusable() && view.getVisibility() == View.VISIBLE && !isSettingsContainer) {
            return view;
        }

        // Parcourir les enfants récursivement
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = findFocusableView(group.getChildAt(i));
                if (child != null) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * The activity is taken out of the service's listener list before unbinding, so the service
     * keeps no reference to a destroyed activity.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        
        // Désenregistrer du service
        if (updateService != null) {
            updateService.listeners.remove(this);
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }
    
    /**
     * Synchronise l'état d'interface avec le service de mise à jour
     * Priorité: 1. Service, 2. ViewModel, 3. SharedPreferences (fallback)
     */
    public final void syncUpdateState() {
        // Only one primary source is read. When the service is bound but idle, the ViewModel is
        // skipped and only SharedPreferences is checked. For example, if the service is idle but
        // the stored is_updating is true with last_update_progress 40, the pages show 40.
        try {
            boolean isUpdating = false;
            String status = "";
            int progress = 0;
            
            // Priorité 1: Vérifier le service direct, sinon le ViewModel
            if (updateService != null) {
                // Utiliser le service direct si bindé
                isUpdating = updateService.updating;
                if (isUpdating) {
                    status = updateService.currentStatus;
                    progress = updateService.currentProgress;
                }
            } else if (updateViewModel != null && updateViewModel.progressState.getValue() != null) {
                // Utiliser le ViewModel observé sinon
                model.UpdateState state = updateViewModel.progressState.getValue();
                isUpdating = state.isUpdating;
                status = state.status;
                progress = state.progress;
            }
            
            // Fallback de sécurité: Vérifier les SharedPreferences
            if (!isUpdating) {
                // Stored values are used only when neither the service nor the ViewModel reports
                // an update in progress.
                SharedPreferences prefs = getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE);
                isUpdating = prefs.getBoolean("is_updating", false);
                if (isUpdating) {
                    status = prefs.getString("last_update_status", getString(R.string.text_mise_a_jour_en_cours));
                    progress = prefs.getInt("last_update_progress", 0);
                }
            }
            
            // Appliquer l'état à toutes les interfaces via runOnUiThread pour la sécurité
            final boolean finalIsUpdating = isUpdating;
            final String finalStatus = status;
            final int finalProgress = progress;
            
            // 1. Mettre à jour le fragment général (si visible)
            PlaylistGeneralFragment generalFrag = getGeneralFragment();
            if (generalFrag != null && generalFrag.isAdded()) {
                // The general page receives the resolved status and progress on the UI thread, and
                // only while it is attached.
                runOnUiThread(new androidx.activity.o_2(generalFrag, finalStatus, finalProgress, 15));
            }
            
            // 2. Mettre à jour le fragment de configuration (si visible)
            PlaylistSettingsFragment settingsFrag = null;
            // This follows the same cache-then-tag lookup as getGeneralFragment, using the
            // "settings" tag.
            try {
                if (playlistSettingsFragment != null && playlistSettingsFragment.isAdded()) {
                    settingsFrag = playlistSettingsFragment;
                } else if (getSupportFragmentManager() != null) {
                    androidx.fragment.app.Fragment f = getSupportFragmentManager().findFragmentByTag("settings");
                    if (f instanceof PlaylistSettingsFragment) {
                        settingsFrag = (PlaylistSettingsFragment) f;
                        playlistSettingsFragment = settingsFrag;
                    }
                }
            } catch (Exception ignored) {
            }
            if (settingsFrag != null && settingsFrag.isAdded()) {
                runOnUiThread(new DispatchRunnable(settingsFrag, 11));
            }
            
            // Mettre à jour SharedPreferences comme fallback
            SharedPreferences prefs = getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("is_updating", finalIsUpdating);
            if (finalIsUpdating) {
                editor.putString("last_update_status", finalStatus);
                editor.putInt("last_update_progress", finalProgress);
            }
            editor.apply();
            
            Log.d("FadeMove", "syncUpdateState terminé - État: " + finalIsUpdating + 
                  (finalIsUpdating ? ", " + finalStatus + ", " + finalProgress + "%" : ""));
                  
        } catch (Exception e) {
        }
    }

    /**
     * Scrolls to the checked drawer item, or to the first checkable one when nothing is checked.
     * It does nothing when neither exists.
     */
    public final void restoreMenuSelection() {
        if (navigationView == null) {
            return;
        }

        int itemId = -1;
        MenuItem checked = navigationView.getCheckedItem();
        if (checked != null) {
            itemId = checked.getItemId();
        } else {
            itemId = findFirstCheckableMenuItemId();
        }

        if (itemId != -1) {
            scrollToMenuItem(itemId);
        }
    }

    /**
     * Items inside a submenu are tested before the item that owns the submenu. An item counts only
     * if it is visible, enabled and checkable. Returns -1 when the view or menu is missing, or
     * when no item qualifies.
     */
    public final int findFirstCheckableMenuItemId() {
        if (navigationView == null) {
            return -1;
        }
        Menu menu = navigationView.getMenu();
        if (menu == null) {
            return -1;
        }
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item == null) {
                continue;
            }
            if (item.hasSubMenu()) {
                Menu sub = item.getSubMenu();
                if (sub != null) {
                    for (int j = 0; j < sub.size(); j++) {
                        MenuItem subItem = sub.getItem(j);
                        if (subItem != null && subItem.isVisible()
                                && subItem.isEnabled() && subItem.isCheckable()) {
                            return subItem.getItemId();
                        }
                    }
                }
            }
            if (item.isVisible() && item.isEnabled() && item.isCheckable()) {
                return item.getItemId();
            }
        }
        return -1;
    }

    // Méthode utilitaire pour faire défiler le menu jusqu'à l'élément donné
    public final void scrollToMenuItem(int menuItemId) {
        if (navigationView == null) {
            return;
        }
        // -1 means "no specific item", so the first checkable item is used instead. A second -1
        // means there is nothing to scroll to.
        if (menuItemId == -1) {
            menuItemId = findFirstCheckableMenuItemId();
        }
        if (menuItemId == -1) {
            return;
        }

        final int finalId = menuItemId;
        // A one-element array lets the posted runnable share a mutable retry counter by reference.
        final int[] retryCount = {0};

        Runnable scrollRunnable = new d_2(this, retryCount, finalId, 1);
        navigationView.post(scrollRunnable);
    }

    /**
     * The playlist is assigned even when the fragment is detached, so it is there once the
     * fragment attaches. While attached, a non-null playlist is shown. Otherwise the display is
     * cleared when clearCurrentContent is true, or refreshed when it is false.
     */
    public final void refreshGeneralFragment(boolean clearCurrentContent) {
        PlaylistGeneralFragment frag = getGeneralFragment();
        if (frag != null) {
            frag.playlist = currentPlaylist;
            if (frag.isAdded()) {
                if (currentPlaylist != null) {
                    frag.showPlaylist(currentPlaylist);
                } else if (clearCurrentContent) {
                    frag.clearDisplay();
                } else {
                    frag.refreshDisplay();
                }
            }
        }
    }
    
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Only a held Back key opens the exit dialog, since repeat events have a count of 1 or
            // more. A single press falls through to the default handling.
            if (event.getRepeatCount() >= 1) {

                // Custom dialog
                LayoutInflater inflater = getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.dialog_exit_app, null);

                TextView tvTitle = dialogView.findViewById(R.id.tvExitTitle);
                TextView tvMessage = dialogView.findViewById(R.id.tvExitMessage);
                Button btnCancel = dialogView.findViewById(R.id.btnCancel);
                Button btnConfirm = dialogView.findViewById(R.id.btnConfirm);

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                dialogBuilder.setView(dialogView);
                dialogBuilder.setCancelable(true);
                AlertDialog dialog = dialogBuilder.create();

                if (btnCancel != null) {
                    btnCancel.setOnClickListener(new DismissClickListener(dialog, 8));
                }

                if (btnConfirm != null) {
                    btnConfirm.setOnClickListener(new DispatchClickListener(this, dialog, 14));
                }

                dialog.show();
                if (btnConfirm != null) {
                    // Focus goes to Confirm so the dialog can be answered straight away with a
                    // D-pad.
                    btnConfirm.requestFocus();
                }

                // Returning true consumes the event, so the default Back handling does not also
                // run.
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public final void onResume() {
        super.onResume();
        if (navigationView != null) {
            // post() defers the runnable until pending view work on the UI thread has run.
            navigationView.post(new SettingsActionRunnable(this, 1));
        }
    }

    /**
     * Unlike showSection, this adds the transaction to the back stack, so Back returns to the
     * previous section. The drawer's checked item is left unchanged here.
     */
    public final void openSubtitlesSettings() {
        try {
            OpenSubtitlesSettingsFragment fragment = new OpenSubtitlesSettingsFragment();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.settings_container, fragment, "open_subtitles_settings");
            transaction.addToBackStack("open_subtitles_settings");
            transaction.commit();
            currentFragmentTag = "open_subtitles_settings";
            if (toolbarTitle != null) {
                toolbarTitle.setText(getString(R.string.opensubtitles_settings_title));
            }
        } catch (Exception e) {}
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Sauvegarder l'état du fragment actuellement affiché
        outState.putString("currentFragmentTag", currentFragmentTag);
    }

    /** Opens the section chosen in the drawer, then closes the drawer. */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The general, settings, app-version and remote-mapping fragments are cached and reused.
        // The other sections get a new instance on each selection.
        if (id == R.id.nav_playlist_general) {
            if (playlistGeneralFragment == null) playlistGeneralFragment = new PlaylistGeneralFragment();
            showSection(playlistGeneralFragment, "general");
        } else if (id == R.id.nav_playlist_settings) {
            if (playlistSettingsFragment == null) playlistSettingsFragment = new PlaylistSettingsFragment();
            showSection(playlistSettingsFragment, "settings");
        } else if (id == R.id.nav_version) {
            showSection(new InfoHelpFragment(), "version");
        } else if (id == R.id.nav_app_version) {
            if (appVersionFragment == null) appVersionFragment = new AppVersionFragment();
            showSection(appVersionFragment, "app_version");
        } else if (id == R.id.nav_group_management) {
            showSection(new GroupManagementFragment(), "group_management");
        } else if (id == R.id.nav_group_visibility) {
            showSection(new GroupVisibilityFragment(), "group_visibility");
        } else if (id == R.id.nav_channel_visibility_management) {
            showSection(new ChannelVisibilityManagementFragment(), "channel_visibility_management");
        } else if (id == R.id.nav_preferences) {
            showSection(new PreferencesFragment(), "preferences");
        } else if (id == R.id.nav_remote_mapping) {
            if (remoteControlMappingFragment == null) remoteControlMappingFragment = new RemoteControlMappingFragment();
            showSection(remoteControlMappingFragment, "remote_mapping");
        } else if (id == R.id.nav_connection_test) {
            showSection(new ConnectionTestFragment(), "connection_test");
        } else if (id == R.id.nav_terms) {
            // Terms and privacy open a dialog only, leaving currentFragmentTag and the container
            // unchanged.
            showTextDialog(R.string.menu_conditions_dutilisation, R.string.settings_terms_text);
        } else if (id == R.id.nav_privacy) {
            showTextDialog(R.string.menu_privacy, R.string.settings_privacy_text);
        } else {
            // Returning false tells NavigationView not to mark the item as selected, and the
            // drawer stays open.
            return false;
        }
        if (drawerLayout != null) drawerLayout.closeDrawers();
        return true;
    }

    /** Puts a section in the container, unless it is the one already shown. */
    public final void showSection(androidx.fragment.app.Fragment fragment, String tag) {
        // Re-selecting the shown section is skipped only when a fragment with that tag is actually
        // in the manager. For example, tapping "settings" twice returns early the second time.
        if (tag.equals(currentFragmentTag) && fragmentManager.findFragmentByTag(tag) != null) {
            return;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.settings_container, fragment, tag);
        transaction.commit();
        // Tag, title and checked item are updated right after commit, without waiting for the
        // transaction to run.
        onSectionShown(tag);
    }

    /** Tag, toolbar title and checked menu item of the section now shown. */
    public final void onSectionShown(String tag) {
        currentFragmentTag = tag;
        // "general" and any unlisted tag fall to these defaults. "open_subtitles_settings" checks
        // the preferences item because it has no drawer entry of its own.
        int checkedId = R.id.nav_playlist_general;
        int titleRes = R.string.text_playlist_informations;
        switch (tag) {
            case "settings": checkedId = R.id.nav_playlist_settings; titleRes = R.string.text_playlist_configuration; break;
            case "version": checkedId = R.id.nav_version; titleRes = R.string.menu_info_aide; break;
            case "app_version": checkedId = R.id.nav_app_version; titleRes = R.string.menu_app_version; break;
            case "group_management": checkedId = R.id.nav_group_management; titleRes = R.string.menu_gestion_des_groupes; break;
            case "group_visibility": checkedId = R.id.nav_group_visibility; titleRes = R.string.menu_group_visibility; break;
            case "channel_visibility_management": checkedId = R.id.nav_channel_visibility_management; titleRes = R.string.menu_gestion_des_chaines; break;
            case "preferences": checkedId = R.id.nav_preferences; titleRes = R.string.menu_preferences; break;
            case "open_subtitles_settings": checkedId = R.id.nav_preferences; titleRes = R.string.opensubtitles_settings_title; break;
            case "remote_mapping": checkedId = R.id.nav_remote_mapping; titleRes = R.string.menu_remote_mapping; break;
            case "connection_test": checkedId = R.id.nav_connection_test; titleRes = R.string.menu_test_de_connexion; break;
            default: break;
        }
        if (navigationView != null) navigationView.setCheckedItem(checkedId);
        if (toolbarTitle != null) toolbarTitle.setText(getString(titleRes));
    }

    public final void showTextDialog(int titleRes, int textRes) {
        // A null listener on the positive button still dismisses the dialog when it is tapped.
        new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setTitle(titleRes)
                .setMessage(textRes)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /** Progress from UpdateService: the general page shows it. */
    @Override
    public void onProgress(int percent, String message) {
        // The callback may come from a thread other than the UI thread, so the page update is
        // posted with runOnUiThread. Note that the message comes before the percent in this call.
        PlaylistGeneralFragment generalFrag = getGeneralFragment();
        if (generalFrag != null) {
            runOnUiThread(new androidx.activity.o_2(generalFrag, message, percent, 15));
        }
    }
}
