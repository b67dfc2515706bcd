/*
 * Shows a three-page trial presentation in a ViewPager2, with three indicator views and a next
 * button kept in step with the selected page. The page-change callback writes currentPage and then
 * redraws the indicators and the button label, so currentPage is the one state both update methods
 * read. The view model's trialActivated and errorMessage are observed, and button clicks and pager
 * key events are handed to listener objects that receive this activity.
 */
package com.albevo.wave_iptv.ui.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import androidx.viewpager2.widget.ViewPager2;

import com.oscar.flix.R;
import com.albevo.wave_iptv.BaseActivity;
import com.albevo.wave_iptv.viewmodels.PremiumTrialViewModel;

import app.customgroups.TrialPagerAdapter;
import app.customgroups.FocusKeyListener;
import app.customgroups.TrialResultObserver;
import app.customgroups.TrialClickListener;
import androidx.activity.DispatchRunnable;

import app.epg.EpgRepositoryImpl;


public class PremiumTrialPresentationActivity extends BaseActivity {

    public ViewPager2 viewPager;
    public Button nextButton;
    public Button cancelButton;
    public View firstIndicator;
    public View secondIndicator;
    public View thirdIndicator;

    /**
     * Selected page index, 0 to 2, changed only by onPageSelected and read by both update methods.
     */
    public int currentPage = 0;
    public static final int defaultFlags = 0;

    public PremiumTrialViewModel viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium_trial_presentation);

        // Initialize views
        viewPager = findViewById(R.id.viewPager);
        nextButton = findViewById(R.id.btnNext);
        cancelButton = findViewById(R.id.btnCancel);
        firstIndicator = findViewById(R.id.indicator1);
        secondIndicator = findViewById(R.id.indicator2);
        thirdIndicator = findViewById(R.id.indicator3);

        EpgRepositoryImpl repo = new EpgRepositoryImpl(this);
        viewModel = (PremiumTrialViewModel) repo.getViewModel(PremiumTrialViewModel.class);

        viewModel.trialActivated.observe(this, new TrialResultObserver(this, 0));

        viewModel.errorMessage.observe(this, new TrialResultObserver(this, 1));

        // Setup ViewPager adapter
        TrialPagerAdapter adapter = new TrialPagerAdapter(this);
        viewPager.setAdapter(adapter);
        // With three pages, a limit of 3 keeps every page alive once it is created, so swiping
        // back does not rebuild it.
        viewPager.setOffscreenPageLimit(3);

        // Register page change callback
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                updateIndicators();
                updateNextButton();
            }
        });

        // Next button listener
        nextButton.setOnClickListener(new TrialClickListener(this, 0));

        // Cancel button listener
        cancelButton.setOnClickListener(new TrialClickListener(this, 1));

        viewPager.setOnKeyListener(new FocusKeyListener(this, 1));

        // Draws the initial state for page 0 directly instead of waiting for a selection callback.
        updateIndicators();
        updateNextButton();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the whole presentation and consumes the key instead of stepping back through
        // the pages.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public void updateNextButton() {
        // Page 2 is the last page, so its button shows the start label; every other page shows
        // next.
        if (currentPage == 2) {
            nextButton.setText(getString(R.string.trial_start_button));
        } else {
            nextButton.setText(getString(R.string.trial_next_button));
        }
        nextButton.post(new DispatchRunnable(this, 16));
    }

    public void updateIndicators() {
        // All three indicators are reset first so the previously active one goes dark; for
        // example, currentPage 1 leaves only the second indicator active, and a value outside 0 to
        // 2 leaves none active.
        firstIndicator.setBackgroundResource(R.drawable.trial_progress_indicator_inactive);
        secondIndicator.setBackgroundResource(R.drawable.trial_progress_indicator_inactive);
        thirdIndicator.setBackgroundResource(R.drawable.trial_progress_indicator_inactive);

        switch (currentPage) {
            case 0:
                firstIndicator.setBackgroundResource(R.drawable.trial_progress_indicator_active);
                break;
            case 1:
                secondIndicator.setBackgroundResource(R.drawable.trial_progress_indicator_active);
                break;
            case 2:
                thirdIndicator.setBackgroundResource(R.drawable.trial_progress_indicator_active);
                break;
        }
    }
}
