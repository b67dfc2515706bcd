/*
 * Stand-in for AppIntro 6 (com.github.appintro:appintro), which no registry serves here: the base
 * activity of an intro made of slides. Only the members the app calls: slides are fragments shown
 * one at a time above a bar with Skip, Next and Done buttons.
 */
package com.github.appintro;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public abstract class AppIntro extends AppCompatActivity {

    private final List<Fragment> slides = new ArrayList<>();
    private int currentIndex = -1;
    private boolean skipButtonEnabled = true;
    private FrameLayout slideContainer;
    private Button skipButton;
    private Button nextButton;
    private Button doneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        slideContainer = new FrameLayout(this);
        slideContainer.setId(R.id.view_pager);
        root.addView(slideContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.END);
        // The buttons carry the platform's Cancel and OK labels in this stub, while AppIntro shows
        // its own Skip and Done texts and an arrow image for Next.
        skipButton = newButton(R.id.skip, android.R.string.cancel);
        nextButton = newButton(R.id.next, android.R.string.ok);
        doneButton = newButton(R.id.done, android.R.string.ok);
        bar.addView(skipButton);
        bar.addView(nextButton);
        bar.addView(doneButton);
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        skipButton.setOnClickListener(v -> onSkipPressed(currentSlide()));
        nextButton.setOnClickListener(v -> goToNextSlide());
        doneButton.setOnClickListener(v -> onDonePressed(currentSlide()));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (currentIndex < 0 && !slides.isEmpty()) {
            showSlide(0);
        }
    }

    private Button newButton(int id, int label) {
        Button button = new Button(this);
        button.setId(id);
        button.setText(label);
        return button;
    }

    public void addSlide(Fragment fragment) {
        slides.add(fragment);
        if (currentIndex < 0 && slideContainer != null && getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED)) {
            showSlide(0);
        }
    }

    public void setSkipButtonEnabled(boolean enabled) {
        skipButtonEnabled = enabled;
        updateButtons();
    }

    public void goToNextSlide() {
        if (currentIndex + 1 < slides.size()) {
            showSlide(currentIndex + 1);
        } else {
            onDonePressed(currentSlide());
        }
    }

    public void goToPreviousSlide() {
        if (currentIndex > 0) {
            showSlide(currentIndex - 1);
        }
    }

    private Fragment currentSlide() {
        return currentIndex >= 0 && currentIndex < slides.size() ? slides.get(currentIndex) : null;
    }

    private void showSlide(int index) {
        Fragment old = currentSlide();
        currentIndex = index;
        Fragment slide = slides.get(index);
        // Slides are swapped by replacing one fragment in a plain container here, whereas AppIntro
        // pages them in a ViewPager with swipe support.
        getSupportFragmentManager().beginTransaction().replace(R.id.view_pager, slide).commitNow();
        updateButtons();
        onSlideChanged(old, slide);
    }

    private void updateButtons() {
        if (skipButton == null) {
            return;
        }
        boolean last = currentIndex == slides.size() - 1;
        skipButton.setVisibility(skipButtonEnabled && !last ? View.VISIBLE : View.GONE);
        nextButton.setVisibility(last ? View.GONE : View.VISIBLE);
        doneButton.setVisibility(last ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        if (currentIndex > 0) {
            goToPreviousSlide();
        } else {
            super.onBackPressed();
        }
    }

    protected void onSkipPressed(Fragment currentFragment) {
    }

    protected void onDonePressed(Fragment currentFragment) {
    }

    protected void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
    }
}
