/*
 * Drives a remote-friendly premium redeem screen. onCreate binds views, hides the product and plan
 * lists and the restore and manage buttons, and shows a single code field with redeem and revoke
 * buttons, then attaches four observers to the billing manager's LiveData. Submitting a code goes
 * through redeemCode, which applies a failure-count cooldown, normalises the code, loads the
 * device identity and hands the request to the billing manager's redeem client while posting
 * redeem states. updateRedeemUi derives canRedeem and deviceLinked from the linked code and the
 * premium flag. updateButtonStates turns those flags, plus loading and processing, into enabled,
 * dimmed and focus states. One focus runnable is reposted on the redeem layout after each refresh,
 * and onDestroy removes it along with the global layout listener.
 */
package com.albevo.wave_iptv.ui.activities;

import app.text.LogMessageBuilder;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.p_2;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.oscar.flix.R;
import com.albevo.wave_iptv.BaseActivity;
import com.albevo.wave_iptv.viewmodels.SubscriptionViewModel;

import app.customgroups.EditorActionListener;
import app.customgroups.FocusDispatcher;
import app.customgroups.FocusKeyListener;
import app.customgroups.SubscriptionClickListener;
import app.customgroups.SubscriptionObserver;
import app.customgroups.SubscriptionRunnable;
import app.customgroups.ViewLayoutListener;

import app.epg.EpgRepositoryImpl;

import errors.RedeemError;

import java.util.Locale;

import app.billing.BillingManager;
import billing.RedeemState;

import app.util.AppUtils;
import app.network.DeviceIdentity;


import redeem.RedeemErrorCode;

/**
 * SubscriptionActivity — Fire TV remote premium redeem via single EditText.
 */
public class SubscriptionActivity extends BaseActivity {

    // UI
    public TextView statusHeader, renewalDate, billingFallback, plansTitle;
    public Button restoreButton, manageButton;
    public ProgressBar loadingBar;
    public RecyclerView productList, planList;

    // Fire TV Redeem UI
    public LinearLayout fireRedeemLayout;
    public EditText redeemCodeInput;
    public Button redeemButton, redeemTriggerButton, revokeDeviceButton;
    /**
     * onCreate hides this container, but the updateRedeemUi call at the end of onCreate makes it
     * visible again, and every later updateRedeemUi call keeps it visible.
     */
    public View redeemInputContainer;
    public ProgressBar redeemProgress;
    public TextView redeemStatusText;
    public TextView lastRedeemCodeText;
    public MaterialCardView premiumBenefitsCard;

    // Flags
    public boolean loading = false;
    /**
     * Together with loading, this shows the spinner and disables redeem and the input; processing
     * alone also disables revoke (see updateButtonStates).
     */
    public boolean processing = false;
    /**
     * While true and the input container is visible, Back only hides the keyboard; hideKeyboard
     * and onCreate set it back to false.
     */
    public boolean inputActive = false;
    /**
     * Prevents globalLayoutListener from being added twice, and tells onDestroy whether it must be
     * removed.
     */
    public boolean layoutListenerAttached = false;

    public boolean canRedeem = false;   // utilisateur peut saisir/redeem
    public boolean deviceLinked = false; // un code est lié et premium actif

    public BillingManager billingManager;
    /**
     * Stays false until updateRedeemUi first posts focusRunnable with a delay. After that,
     * refreshes repost it without delay, and updateButtonStates may repost it as well.
     */
    public boolean layoutPosted = false;
    /**
     * Posted on fireRedeemLayout by updateRedeemUi and updateButtonStates. Each post is preceded
     * by removeCallbacks, so at most one copy is pending, and onDestroy removes it.
     */
    public final p_2 focusRunnable = new p_2(this, 9);

    public final ViewLayoutListener globalLayoutListener = new ViewLayoutListener(this, 0);

    public SubscriptionViewModel viewModel;
    /**
     * Holds the upper-cased (Locale.ROOT) copy of the last non-empty trimmed input; it starts as
     * an empty string rather than null.
     */
    public String lastRedeemCode = "";
    public boolean redeemHandled = false;
    public static final int INITIAL_STATE;

    static {
        INITIAL_STATE = 0;
    }

    /**
     * hideKeyboard sets inputActive to false, so a second Back press falls through and closes the
     * screen.
     */
    @Override
    public final void onBackPressed() {
        // Si la saisie est visible et que l'utilisateur est en train de taper,
        // une pression sur Retour doit simplement refermer le clavier.
        if (redeemInputContainer != null
                && redeemInputContainer.getVisibility() == View.VISIBLE
                && inputActive) {
            hideKeyboard();
            return;
        }

        // Sinon, comportement normal : fermer l'écran.
        super.onBackPressed();
    }

    /**
     * Views are bound and forced into the redeem-only layout before the view model is obtained.
     * Observers are attached next, and only then does the redeem block read viewModel for its
     * initial state.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);

        // Bind views
        productList = findViewById(R.id.recyclerViewProducts);
        planList = findViewById(R.id.recyclerViewSubscriptionPlans);
        statusHeader = findViewById(R.id.textViewStatusHeader);
        renewalDate = findViewById(R.id.textViewRenewalDate);
        billingFallback = findViewById(R.id.textViewBillingFallback);
        plansTitle = findViewById(R.id.textViewPlansTitle);
        restoreButton = findViewById(R.id.buttonRestorePurchases);
        manageButton = findViewById(R.id.buttonManageSubscriptions);
        loadingBar = findViewById(R.id.progressBarLoading);

        fireRedeemLayout = findViewById(R.id.layoutFireRedeem);
        redeemCodeInput = findViewById(R.id.editTextFireCode);
        redeemButton = findViewById(R.id.buttonFireRedeem);
        redeemTriggerButton = findViewById(R.id.buttonFireRedeemTrigger);
        revokeDeviceButton = findViewById(R.id.buttonFireRevokeDevice);
        redeemInputContainer = findViewById(R.id.fireRedeemInputContainer);
        redeemProgress = findViewById(R.id.progressFireRedeem);
        redeemStatusText = findViewById(R.id.textFireRedeemStatus);
        lastRedeemCodeText = findViewById(R.id.textViewLastRedeemCode);
        premiumBenefitsCard = findViewById(R.id.cardPremiumBenefits);

        // The premium check in the redeem block below uses this instance, and that block still
        // falls back to getInstance if it is null.
        billingManager = BillingManager.getInstance(this);

        // Force UI for Fire TV
        if (billingFallback != null) billingFallback.setVisibility(View.VISIBLE);
        // These four views are used without null checks, so the layout must define them.
        productList.setVisibility(View.GONE);
        planList.setVisibility(View.GONE);
        restoreButton.setVisibility(View.GONE);
        manageButton.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);
        if (fireRedeemLayout != null) fireRedeemLayout.setVisibility(View.VISIBLE);
        if (plansTitle != null) plansTitle.setVisibility(View.GONE);
        // Only shrinks the card's top margin to 8 dp and never grows it. At density 2.0 the limit
        // is 16 px, so a 40 px margin becomes 16 px while a 10 px margin is left alone.
        if (premiumBenefitsCard != null) {
            ViewGroup.LayoutParams layoutParams = premiumBenefitsCard.getLayoutParams();
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) layoutParams;
                int desiredTopMargin = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        8f,
                        getResources().getDisplayMetrics());
                if (marginParams.topMargin > desiredTopMargin) {
                    marginParams.topMargin = desiredTopMargin;
                    premiumBenefitsCard.setLayoutParams(marginParams);
                }
            }
        }
        // On a fresh create viewModel is still null here, so isPremium is null. showLastRedeemCode
        // then falls back to false and hides the last-code label until the premium block below
        // shows it.
        SubscriptionViewModel billingModel = viewModel;
        Boolean isPremium = billingModel != null
                ? billingModel.billingManager.premiumActive.getValue()
                : null;
        showLastRedeemCode(null, isPremium);

        // Hide the product list on Fire TV
        if (AppUtils.isFireTv && productList != null) {
            productList.setVisibility(View.GONE);
        }

        // Obtain the view model
        EpgRepositoryImpl repo = new EpgRepositoryImpl(this);
        // The observe calls below dereference the result without a null check.
        viewModel = (SubscriptionViewModel) repo.getViewModel(SubscriptionViewModel.class);

        // Observe ViewModel
        viewModel.billingManager.premiumActive.observe(this, new SubscriptionObserver(this, 0));
        // All four observers are SubscriptionObserver instances that differ only by their index.
        // They are bound to this activity as lifecycle owner, so LiveData stops delivering to them
        // once it is destroyed.
        viewModel.billingManager.statusMessage.observe(this, new SubscriptionObserver(this, 1));
        viewModel.billingManager.redeemState.observe(this, new SubscriptionObserver(this, 2));
        viewModel.billingManager.revokeInProgress.observe(this, new SubscriptionObserver(this, 3));

        if (fireRedeemLayout != null) {

            // ---- Etat initial (abonnement / premium / imprimer le code) ----
            BillingManager bm = billingManager != null ? billingManager : BillingManager.getInstance(this);
            // Premium is read directly from the billing manager here, not from the LiveData, so
            // the premium badge and the linked code appear before any observer fires.
            if (bm.isPremium()) {
                statusHeader.setText(getString(R.string.ui_formule_premium));
                statusHeader.setTextColor(getResources().getColor(R.color.accent_color));
                statusHeader.setBackgroundResource(R.drawable.badge_premium_background);
                renewalDate.setVisibility(View.GONE);
                showLastRedeemCode(bm.getLinkedCode(), true);
            }

            // =========================
            // Focus of the Fire redeem layout
            // =========================
            fireRedeemLayout.setVisibility(View.VISIBLE);
            // With FOCUS_AFTER_DESCENDANTS, remote focus lands on the input or the buttons first,
            // and on the layout itself only when none of them takes it.
            fireRedeemLayout.setFocusable(true);
            fireRedeemLayout.setFocusableInTouchMode(true);
            fireRedeemLayout.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

            if (!layoutListenerAttached) {
                ViewTreeObserver observer = getWindow().getDecorView().getViewTreeObserver();
                // The listener is attached only to a live observer. If the observer is not alive,
                // the flag stays false and onDestroy has nothing to remove.
                if (observer != null && observer.isAlive()) {
                    observer.addOnGlobalLayoutListener(globalLayoutListener);
                    layoutListenerAttached = true;
                }
            }


            // =========================
            // Input container (hidden by default)
            // =========================
            if (redeemInputContainer != null) {
                // Resetting alpha and cancelling the animator undo any half-finished fade from
                // toggleRedeemInput, so a later toggle starts from a known state.
                redeemInputContainer.setVisibility(View.GONE);
                redeemInputContainer.setAlpha(1f);
                redeemInputContainer.animate().cancel();
            }
            inputActive = false;

            // =========================
            // Status / progress
            // =========================
            if (redeemStatusText != null) redeemStatusText.setVisibility(View.GONE);
            if (redeemProgress != null) redeemProgress.setVisibility(View.GONE);

            // Hide trigger button
            if (redeemTriggerButton != null) {
                // Making the trigger button unfocusable as well as gone keeps D-pad navigation
                // from ever landing on it.
                redeemTriggerButton.setVisibility(View.GONE);
                redeemTriggerButton.setFocusable(false);
                redeemTriggerButton.setFocusableInTouchMode(false);
            }

            // =========================
            // Buttons listeners
            // =========================

            // Redeem Button
            if (redeemButton != null) {
                redeemButton.setOnClickListener(new SubscriptionClickListener(this, 0));
                redeemButton.setVisibility(View.VISIBLE);
            }

            // Revoke Button
            if (revokeDeviceButton != null) {
                revokeDeviceButton.setOnClickListener(new SubscriptionClickListener(this, 1));
                revokeDeviceButton.setVisibility(View.VISIBLE);
            }

            // Link the redeem and revoke button to help focus switch.
            if (redeemButton != null && revokeDeviceButton != null) {
                // Left and right both point at the other button, so either direction on the remote
                // swaps between redeem and revoke.
                redeemButton.setNextFocusRightId(R.id.buttonFireRevokeDevice);
                redeemButton.setNextFocusLeftId(R.id.buttonFireRevokeDevice);
                revokeDeviceButton.setNextFocusRightId(R.id.buttonFireRedeem);
                revokeDeviceButton.setNextFocusLeftId(R.id.buttonFireRedeem);
            }

            // =========================
            // EditText behavior
            // =========================
            if (redeemCodeInput != null) {
                redeemCodeInput.setFocusable(true);
                redeemCodeInput.setFocusableInTouchMode(true);
                redeemCodeInput.setSelectAllOnFocus(true);               // Remote Focus: select all
                redeemCodeInput.setOnFocusChangeListener(new FocusDispatcher(this, 0));
                redeemCodeInput.setOnClickListener(new SubscriptionClickListener(this, 2));
                redeemCodeInput.setOnEditorActionListener(new EditorActionListener(this, 0));
                redeemCodeInput.setOnKeyListener(new FocusKeyListener(this, 2));
            }

            // =========================
            // Initial redeem state
            // =========================
            SubscriptionViewModel model = viewModel;
            if (model != null) {
                // postValue delivers on the main thread later, so the redeemState observer
                // receives this initial state after onCreate returns, not immediately.
                model.billingManager.redeemState.postValue(new RedeemState(1, null));
            }

            // =========================
            // Initial redeem UI
            // =========================
            BillingManager bManager = billingManager;
            // Prefers the premiumActive LiveData value and falls back to the billing manager's
            // isPremium when the LiveData is unset. For example, a null LiveData value with
            // isPremium true gives updateRedeemUi(true).
            boolean fallbackPremium = bManager != null && bManager.isPremium();
            SubscriptionViewModel premiumModel = viewModel;
            updateRedeemUi(premiumModel != null && premiumModel.billingManager.premiumActive.getValue() != null
                    ? viewModel.billingManager.premiumActive.getValue()
                    : fallbackPremium);
        }
    }

    @Override
    public final void onDestroy() {
        // Mirrors the attach in onCreate; the flag is cleared even when the observer is no longer
        // alive.
        if (layoutListenerAttached) {
            ViewTreeObserver observer = getWindow().getDecorView().getViewTreeObserver();
            if (observer != null && observer.isAlive()) {
                observer.removeOnGlobalLayoutListener(globalLayoutListener);
            }
            layoutListenerAttached = false;
        }
        if (fireRedeemLayout != null) {
            // Drops any pending focusRunnable so it does not run after the activity is destroyed.
            fireRedeemLayout.removeCallbacks(focusRunnable);
        }
        super.onDestroy();
    }

    // ---------------- Redeem logic ----------------

    public final void redeemCode() {
        // Needs both the view model and the input; without either, a click does nothing and shows
        // no status.
        if (viewModel == null || redeemCodeInput == null) {
            return;
        }

        String code = redeemCodeInput.getText() != null ? redeemCodeInput.getText().toString() : "";
        if (code == null) code = "";
        code = code.trim();
        // An empty or all-space entry is rejected locally with the invalid-input string and never
        // reaches the billing manager.
        if (code.isEmpty()) {
            hideKeyboard();
            showRedeemStatus(R.color.error_color,
                    getString(R.string.fire_redeem_status_error_invalid));
            return;
        }

        lastRedeemCode = code.toUpperCase(Locale.ROOT);
        hideKeyboard();

        redeemCodeInput.clearFocus();
        // Only the length of the code is logged, never the code itself.
        LogMessageBuilder.appendAndLog(new StringBuilder("Fire TV redeem button clicked, input length: "),
                String.valueOf(lastRedeemCode.length()), "SubscriptionActivity");

        SubscriptionViewModel model = viewModel;
        String requestedCode = lastRedeemCode;
        BillingManager billing = model.billingManager;
        SharedPreferences prefs = billing.preferences;
        // The failure counter and the last-attempt time live in the billing manager's
        // SharedPreferences, so the cooldown survives restarts. This method only reads and resets
        // the counter.
        int failureCount = prefs.getInt("fireRedeemFailureCount", 0);
        MutableLiveData<RedeemState> redeemState = billing.redeemState;

        // Too many failures: wait one minute before a new attempt
        if (failureCount >= 6) {
            // With six or more failures, a request within 60000 ms of the last attempt is refused.
            // For example, a count of 6 with the last attempt 30 s ago posts TOO_MANY_ATTEMPTS; an
            // attempt 90 s ago, or no stored time, resets the counter to 0 and continues.
            long lastAttempt = prefs.getLong("fireRedeemLastAttempt", 0L);
            long now = System.currentTimeMillis();
            if (lastAttempt != 0L && now - lastAttempt <= 60000L) {
                RedeemError error = new RedeemError(RedeemErrorCode.TOO_MANY_ATTEMPTS, null);
                redeemState.postValue(new RedeemState(4, error));
                return;
            }
            prefs.edit().putInt("fireRedeemFailureCount", 0).apply();
        }

        String sanitized;
        if (requestedCode == null) {
            sanitized = null;
        } else {
            // Strips hyphens and whitespace, so " ab-12 cd " becomes "AB12CD". An input consisting
            // only of "-" becomes empty and is reported as INVALID_FORMAT.
            sanitized = requestedCode.trim().replaceAll("[-\\s]", "").toUpperCase(Locale.US);
        }
        if (TextUtils.isEmpty(sanitized)) {
            RedeemError error = new RedeemError(RedeemErrorCode.INVALID_FORMAT, null);
            redeemState.postValue(new RedeemState(4, error));
        } else {
            Log.d("SubscriptionManager", "Redeem request (sanitized), length = " + sanitized.length());
            // The device identity is loaded once and cached on the billing manager. If loading
            // yields null, the request ends with an UNKNOWN error tagged identity_unavailable.
            if (billing.identity == null) {
                billing.identity = billing.identityProvider.load();
            }
            DeviceIdentity identity = billing.identity;
            if (identity == null) {
                RedeemError error = new RedeemError(RedeemErrorCode.UNKNOWN, "identity_unavailable");
                redeemState.postValue(new RedeemState(4, error));
            } else {
                // The attempt time is stored before sending, so the cooldown above measures from
                // when this request started, not from its reply.
                prefs.edit().putLong("fireRedeemLastAttempt", System.currentTimeMillis()).apply();
                redeemState.postValue(new RedeemState(2, null));
                // The callback passed to redeem is built from the same billing manager, identity
                // and sanitized code that are sent.
                EpgRepositoryImpl callback = new EpgRepositoryImpl(billing, identity, sanitized, 13, false);
                billing.redeemClient.redeem(sanitized, identity, callback);
            }
        }
    }

    /**
     * Hides the soft keyboard using the input's window token, hides the cursor and clears
     * inputActive. The input keeps its text, and also keeps its focus unless the caller clears it.
     */
    public final void hideKeyboard() {
        if (redeemCodeInput == null) return;

        InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(redeemCodeInput.getWindowToken(), 0);
        }

        redeemCodeInput.setCursorVisible(false);
        inputActive = false;
    }

    /**
     * Shows the container with a 150 ms fade from alpha 0 to 1, running SubscriptionRunnable index
     * 1 when the fade ends. If the container is already visible, the call goes to
     * dismissRedeemInput instead.
     */
    public final void toggleRedeemInput() {
        if (redeemInputContainer == null) return;

        if (redeemInputContainer.getVisibility() == View.VISIBLE) {
            dismissRedeemInput();
            return;
        }
        redeemInputContainer.setVisibility(View.VISIBLE);
        redeemInputContainer.setAlpha(0f);
        redeemInputContainer.animate()
                .alpha(1f)
                .setDuration(150)
                .withEndAction(new SubscriptionRunnable(this, 1))
                .start();
    }

    /**
     * If the container is hidden, it is shown through toggleRedeemInput instead. The two methods
     * do not loop, because each hands over only in the opposite visibility state. Otherwise
     * SubscriptionRunnable index 0 is posted to the input's queue and runs after the current
     * event.
     */
    public final void dismissRedeemInput() {
        if (redeemCodeInput == null) return;
        if (redeemInputContainer != null && redeemInputContainer.getVisibility() != View.VISIBLE) {
            toggleRedeemInput();
            return;
        }
        redeemCodeInput.post(new SubscriptionRunnable(this, 0));
    }

    /**
     * colorRes is a colour resource id resolved through ContextCompat; a null message leaves the
     * current status text and colour unchanged.
     */
    public final void showRedeemStatus(int colorRes, String message) {
        if (redeemStatusText == null || message == null) return;
        redeemStatusText.setVisibility(View.VISIBLE);
        redeemStatusText.setText(message);
        int color = ContextCompat.getColor(this, colorRes);
        redeemStatusText.setTextColor(color);
    }

    /**
     * Makes the input and both buttons visible, recomputes canRedeem and deviceLinked, sets the
     * already-linked message, then applies button states and schedules focus.
     */
    public final void updateRedeemUi(boolean isPremium) {
        if (fireRedeemLayout == null) return;

        // Toujours visible
        fireRedeemLayout.setVisibility(View.VISIBLE);

        // Récup des données par device
        BillingManager bm = billingManager;
        String linkedCode = (bm != null) ? bm.getLinkedCode() : null;
        String ownerUid = (bm != null)
                ? bm.preferences.getString("remotePremiumOwnerUid", null)
                : null;

        String deviceHash = (bm != null) ? BillingManager.getDeviceHash() : null;

        boolean hasCode = !TextUtils.isEmpty(linkedCode);

        // Champ saisie + boutons toujours visibles
        if (redeemInputContainer != null) {
            redeemInputContainer.setVisibility(View.VISIBLE);
            // The container itself is made unfocusable so D-pad focus goes to the input and
            // buttons inside it.
            redeemInputContainer.setFocusable(false);
            redeemInputContainer.setFocusableInTouchMode(false);
        }
        if (redeemButton != null) redeemButton.setVisibility(View.VISIBLE);
        if (revokeDeviceButton != null) revokeDeviceButton.setVisibility(View.VISIBLE);
        if (redeemCodeInput != null) {
            redeemCodeInput.setVisibility(View.VISIBLE);
            if (isPremium) {
                redeemCodeInput.clearFocus();
            }
        }

        if (redeemStatusText != null) {
            redeemStatusText.setFocusable(false);
            redeemStatusText.setFocusableInTouchMode(false);
        }
        if (lastRedeemCodeText != null) {
            lastRedeemCodeText.setFocusable(false);
            lastRedeemCodeText.setFocusableInTouchMode(false);
        }

        // Redeem bloqué si un code est lié et que premium est actif.
        canRedeem = !(hasCode && isPremium);

        // Bouton Revoke actif seulement si un code est lié et premium actif
        deviceLinked = hasCode && isPremium;

        // Message "déjà lié" si premium est actif avec un code lié
        if (redeemStatusText != null) {
            // canRedeem and deviceLinked are always opposites: a linked code plus active premium
            // gives canRedeem false and deviceLinked true, and any other case gives the reverse.
            // The white already-linked text appears only in the first case.
            if (isPremium && hasCode) {
                redeemStatusText.setVisibility(View.VISIBLE);
                redeemStatusText.setText(getString(R.string.fire_redeem_status_already_linked));
                redeemStatusText.setTextColor(ContextCompat.getColor(this, R.color.white));
            } else {
                redeemStatusText.setVisibility(View.GONE);
            }
        }

        // UI: disable Remote actions + spinner
        updateButtonStates();
        // Toujours appliquer le focus de manière déterministe
        if (!layoutPosted) {
            // Math.max(0L, 220L) is 220, so the first refresh focuses after 220 ms and later
            // refreshes post without delay. Calling removeCallbacks first keeps a single pending
            // copy.
            layoutPosted = true;
            if (fireRedeemLayout != null) {
                fireRedeemLayout.removeCallbacks(focusRunnable);
                fireRedeemLayout.postDelayed(focusRunnable, Math.max(0L, 220L));
            }
        } else if (layoutPosted) {
            if (fireRedeemLayout != null) {
                fireRedeemLayout.removeCallbacks(focusRunnable);
                fireRedeemLayout.post(focusRunnable);
            }
        }
    }

    /**
     * A null flag falls back to premiumActive's value, where a null LiveData value or a missing
     * view model both count as false. With premium active, an empty actualCode is replaced by the
     * linked code. For example, (null, true) with linked code "AB12" shows AB12, and with no
     * linked code the label stays hidden.
     */
    public final void showLastRedeemCode(String actualCode, Boolean isPremiumActive) {
        if (lastRedeemCodeText == null) return;

        boolean premiumActive = isPremiumActive != null
                ? isPremiumActive
                : Boolean.TRUE.equals(viewModel != null
                        ? viewModel.billingManager.premiumActive.getValue()
                        : Boolean.FALSE);
        if (!premiumActive) {
            lastRedeemCodeText.setVisibility(View.GONE);
            return;
        }
        String code = actualCode;
        if (TextUtils.isEmpty(code)) {
            BillingManager bm = billingManager;
            if (bm != null) {
                code = bm.getLinkedCode();
            }
        }
        if (!TextUtils.isEmpty(code)) {
            lastRedeemCodeText.setText(getString(R.string.fire_redeem_last_code, code));
            lastRedeemCodeText.setVisibility(View.VISIBLE);
        } else {
            lastRedeemCodeText.setVisibility(View.GONE);
        }
    }

    /**
     * Recalcule l'état du spinner, du champ et des boutons selon
     * canRedeem / deviceLinked / loading / processing.
     */
    public final void updateButtonStates() {
        // Redeem and the input need canRedeem and neither loading nor processing. Revoke needs
        // deviceLinked and waits only on processing, so loading alone leaves revoke enabled.
        boolean showProgress = loading || processing;
        if (redeemProgress != null) {
            redeemProgress.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        }

        boolean redeemActive = canRedeem && !loading && !processing;
        if (redeemButton != null) {
            redeemButton.setEnabled(redeemActive);
            redeemButton.setAlpha(redeemActive ? 1f : 0.5f);
            // Disabled views give up focus so the remote is not left on a control that cannot act.
            if (!redeemActive && redeemButton.hasFocus()) redeemButton.clearFocus();
        }
        if (redeemCodeInput != null) {
            redeemCodeInput.setEnabled(redeemActive);
            redeemCodeInput.setAlpha(redeemActive ? 1f : 0.5f);
            if (!redeemActive && redeemCodeInput.hasFocus()) redeemCodeInput.clearFocus();
        }

        boolean revokeActive = deviceLinked && !processing;
        if (revokeDeviceButton != null) {
            revokeDeviceButton.setEnabled(revokeActive);
            revokeDeviceButton.setAlpha(revokeActive ? 1f : 0.5f);
            if (!revokeActive && revokeDeviceButton.hasFocus()) revokeDeviceButton.clearFocus();
        }

        // After the first focus post, and only while nothing is loading or processing,
        // focusRunnable is reposted so focus is reapplied to match the states just set.
        if (!loading && !processing && layoutPosted && fireRedeemLayout != null) {
            fireRedeemLayout.removeCallbacks(focusRunnable);
            fireRedeemLayout.post(focusRunnable);
        }
    }
}
