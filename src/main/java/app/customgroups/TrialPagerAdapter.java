/*
 * ViewPager2 adapter for a three-page trial presentation, with each page a new fragment created on
 * request. getItemCount fixes the count at 3, so positions 0 to 2 map to the three feature
 * fragments in order. The default branch returns the first fragment for any other position rather
 * than failing.
 */
package app.customgroups;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.albevo.wave_iptv.BaseActivity;
import com.albevo.wave_iptv.ui.fragments.TrialFeature1Fragment;
import com.albevo.wave_iptv.ui.fragments.TrialFeature2Fragment;
import com.albevo.wave_iptv.ui.fragments.TrialFeature3Fragment;

public final class TrialPagerAdapter extends FragmentStateAdapter {
    @Override
    public final Fragment createFragment(int position) {
        switch (position) {
            case 0:
                return new TrialFeature1Fragment();
            case 1:
                return new TrialFeature2Fragment();
            case 2:
                return new TrialFeature3Fragment();
            default:
                return new TrialFeature1Fragment();
        }
    }

    @Override
    public final int getItemCount() {
        return 3;
    }

    public TrialPagerAdapter(BaseActivity baseActivity) {
        super(baseActivity);
    }
}
