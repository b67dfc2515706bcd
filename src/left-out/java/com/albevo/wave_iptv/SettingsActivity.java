// Library code taken out of com/albevo/wave_iptv/SettingsActivity.java: the minifier inlined
// ActionBarDrawerToggle.syncState() into onCreate, through its private members. The app now calls
// toggle.syncState(). Kept verbatim, out of the build (see README, "Sources left out of the build").
// --- first commit, onCreate (lines 274-293) ---
            // Synchroniser l'état du bouton hamburger immédiatement après l'ajout
            androidx.drawerlayout.widget.DrawerLayout dl = toggle.drawerLayout;
            // Syncs the indicator at once, so it already matches a drawer that is open when the
            // activity is created.
            boolean isOpen = dl.o();
            if (isOpen) {
                toggle.setPosition(1f); // Flèche si le drawer est ouvert
            } else {
                toggle.setPosition(0f); // Hamburger si le drawer est fermé
            }
            // Appliquer l'icône correcte
            int desiredIcon = isOpen ? toggle.openDescription : toggle.closedDescription;
            boolean currentIndicatorShown = toggle.warningShown;
            ActionBarWrapper actionBar = toggle.delegate;
            // warningShown ensures this warning is logged at most once per toggle.
            if (!currentIndicatorShown && !actionBar.isNavigationVisible()) {
                android.util.Log.w("ActionBarDrawerToggle", "DrawerToggle may not show up because NavigationIcon is not visible. You may need to call actionbar.setDisplayHomeAsUpEnabled(true);");
                toggle.warningShown = true;
            }
            actionBar.setUpIndicator(toggle.indicator, desiredIcon);
