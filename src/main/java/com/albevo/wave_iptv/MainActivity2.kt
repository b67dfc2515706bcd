/*
 * Hosts the programme guide fragment inside a drawer layout and routes the remote's menu and back
 * keys. The menu key toggles the start drawer. Back first closes an open drawer, then hides the
 * fragment's integrated menu, and only then leaves the screen. The fragment is found by its tag,
 * so the same instance is found after a recreation.
 */
package com.albevo.wave_iptv

import android.os.Bundle
import android.view.KeyEvent
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.oscar.flix.R

/**
 * Live TV home: hosts the programme guide ([EpgFragment]) inside the side-menu drawer. It is the
 * target of the "Chaînes" menu, of the import notification and of a start on the live screen.
 */
class MainActivity2 : BaseActivity() {

    private var drawerLayout: DrawerLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main2)
        drawerLayout = findViewById(R.id.drawer_layout)
        // Only on a first creation; after a recreation the FragmentManager restores the fragment,
        // and adding another would stack a second guide.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.epg_fragment_container, EpgFragment(), EpgFragment.TAG)
                .commit()
        }
        // Records this screen under "last_screen" on every creation; apply writes it in the
        // background.
        getSharedPreferences("IPTVPrefs", MODE_PRIVATE).edit().putString("last_screen", "epg").apply()
    }

    fun getEpgFragment(): EpgFragment? = supportFragmentManager.findFragmentByTag(EpgFragment.TAG) as? EpgFragment

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val drawer = drawerLayout
        // Any other key, or a missing drawer, falls through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU && drawer != null) {
            if (drawer.isDrawerOpen(GravityCompat.START)) drawer.closeDrawers() else drawer.openDrawer(GravityCompat.START)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val drawer = drawerLayout
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawers()
            return
        }
        val fragment = getEpgFragment()
        // The integrated menu is hidden before back is allowed to close the screen.
        if (fragment != null && fragment.isMenuVisible) {
            fragment.showIntegratedMenu(false)
            return
        }
        @Suppress("DEPRECATION")
        super.onBackPressed()
    }
}
