/*
 * Serves clicks for several unrelated dialogs. The mode given at construction picks a branch in
 * onClick, and that branch casts the untyped target to the one type it needs, so each mode must be
 * paired with a target of that type. The branches record a list choice, start a device-access
 * revocation through a callable cloud function, clear saved search keywords, run an indexed
 * action, store an HDR setting, check a group lock, or open another screen. Every branch returns
 * right after its work; the listener keeps no state of its own between clicks.
 */
package app.customgroups

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.text.TextUtils
import android.util.Log
import com.oscar.flix.R
import com.albevo.wave_iptv.EpgFragment
import com.albevo.wave_iptv.FilmsActivity
import com.albevo.wave_iptv.GlobalSearchActivity
import com.albevo.wave_iptv.VideoPlayerActivity_TV
import com.albevo.wave_iptv.entity.GroupEntity
import com.albevo.wave_iptv.onboarding.slides.ConnectionMenuSlideFragment
import com.albevo.wave_iptv.ui.activities.SubscriptionActivity
import billing.BillingCallback
import redeem.RedeemErrorCode
import kotlin.jvm.internal.Ref
import app.listeners.TaggedDispatcher
import app.billing.BillingManager as SubscriptionManager
import app.ui.EpgFragmentCallback2 as EpgFragmentCallback
import app.ui.LockedMessage
import app.util.SettingsStore
import app.util.TaggedDelegate
import java.util.Locale

/** Dialog click listener whose action is selected by [mode]. */
class MultiActionClickListener(
    val target: Any?,
    val mode: Int,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (mode) {
            0 -> {
                // The tapped index goes into the shared IntRef. A holder that reads element later,
                // as the list-mode GroupDialogClickListener does, sees the last tap.
                val selectedIndex = this.target as Ref.IntRef
                selectedIndex.element = which
                return
            }
            1 -> {
                val viewModel = (this.target as SubscriptionActivity).viewModel
                val manager = viewModel.billingManager
                val revokeInProgress = manager.revokeInProgress
                // Comparing with true treats null as idle, so a revocation starts only when none
                // is running. While one runs, further clicks do nothing.
                if (true != revokeInProgress.value) {
                    // The identity is loaded from identityProvider only once and then cached on
                    // the manager.
                    if (manager.identity == null) {
                        manager.identity = manager.identityProvider.load()
                    }
                    val deviceInfo = manager.identity
                    val prefs = manager.preferences
                    val accessCode = prefs.getString("remotePremiumAccessCode", null)
                    val unavailableMessage = R.string.fire_revoke_device_unavailable
                    // Both a device identity and a non-empty stored access code are needed;
                    // otherwise only the unavailable message is posted.
                    if (deviceInfo != null && !TextUtils.isEmpty(accessCode)) {
                        var ownerUid = prefs.getString("remotePremiumOwnerUid", null)
                        // If no owner UID is stored, the signed-in user's UID is used. If that is
                        // empty too, the request still goes out, just without a uid entry.
                        if (TextUtils.isEmpty(ownerUid)) {
                            val currentUid = SubscriptionManager.currentUserUid()
                            if (!TextUtils.isEmpty(currentUid)) {
                                ownerUid = currentUid
                            } else {
                                Log.w(
                                    "SubscriptionManager",
                                    "Revoke requested without owner UID; proceeding unauthenticated"
                                )
                            }
                        }
                        // Set before the deviceId check, so both the empty-deviceId branch and the
                        // failure listener must post false again.
                        revokeInProgress.postValue(true)
                        val deviceId = deviceInfo.deviceId
                        Log.d("SubscriptionManager", "Revoke device access (deviceId=$deviceId, uid=$ownerUid)")
                        val callback = BillingCallback(manager)
                        val functionsClient = manager.functionsClient
                        if (TextUtils.isEmpty(deviceId)) {
                            val status = RedeemErrorCode.INVALID_FORMAT
                            val owner = callback.target as SubscriptionManager
                            val errorMessage = owner.statusMessage
                            val ordinal = status.ordinal
                            // The fixed INVALID_FORMAT status picks the message by ordinal:
                            // ordinals 1, 2 and 4 give the unavailable text, and any other ordinal
                            // gives the failed text.
                            val messageRes = if (ordinal != 1 && ordinal != 2 && ordinal != 4)
                                R.string.fire_revoke_device_failed else unavailableMessage
                            errorMessage.postValue(owner.context.getString(messageRes))
                            owner.revokeInProgress.postValue(false)
                        } else {
                            // Payload for revokeDeviceAccess: deviceId is always present, while
                            // uid and code are added only when non-empty.
                            val data = HashMap<String, String?>()
                            if (!TextUtils.isEmpty(ownerUid)) {
                                data["uid"] = ownerUid
                            }
                            data["deviceId"] = deviceId
                            var code: String? = null
                            // Example: ' ab-12 cd ' becomes 'AB12CD'. Uppercasing with Locale.US
                            // keeps the result independent of the device locale.
                            if (accessCode != null) {
                                // Drop dashes and whitespace from the stored access code
                                code = accessCode.trim().replace(Regex("[-\\s]"), "").uppercase(Locale.US)
                            }
                            if (!TextUtils.isEmpty(code)) {
                                data["code"] = code
                            }
                            // Success goes to the callback, tagged 12; a failure shows the
                            // failed message and ends the revocation.
                            functionsClient.functions.getHttpsCallable("revokeDeviceAccess").call(data)
                                .addOnSuccessListener(TaggedDispatcher(callback, 12))
                                .addOnFailureListener { e: Exception ->
                                    Log.w("SubscriptionManager", "Revoke failed", e)
                                    manager.statusMessage.postValue(manager.context.getString(R.string.fire_revoke_device_failed))
                                    manager.revokeInProgress.postValue(false)
                                }
                        }
                    } else {
                        // Nothing was started here, so revokeInProgress is left as it was.
                        manager.statusMessage
                            .postValue(manager.context.getString(R.string.fire_revoke_device_unavailable))
                    }
                }
                return
            }
            2 -> {
                // Clears keywords both in the persisted set under search_keywords and in the
                // observed list, so observers update without rereading preferences.
                val keywordStore = (this.target as GlobalSearchActivity).settingsRepo
                keywordStore.prefs.edit()
                    .putStringSet("search_keywords", HashSet<String>()).apply()
                keywordStore.keywords.setValue(ArrayList<String>())
                return
            }
            3 -> {
                // Negative which values, such as the standard button constants, and indexes past
                // the end are ignored. A null entry is skipped.
                if (which >= 0) {
                    val actions = this.target as ArrayList<*>
                    if (which < actions.size) {
                        val runnable = actions[which] as Runnable?
                        runnable?.run()
                    }
                }
                return
            }
            4 -> {
                val target = this.target as VideoPlayerActivity_TV
                // The clicked position becomes the HDR mode. It is kept on the activity, persisted
                // under hdr_mode_tv and applied to the current tracks; with no player, null is
                // passed.
                target.hdrMode = which
                SettingsStore.getInstance(target).prefs.edit()
                    .putInt("hdr_mode_tv", which).apply()
                val player = target.player
                target.applyHdrMode(player?.currentTracks, true)
                dialog!!.dismiss()
                return
            }
            5 -> {
                (this.target as androidx.media3.exoplayer.audio.FavoritesClearResult).run()
                return
            }
            6 -> {
                // The dialog closes before the lock check, so any locked message appears after it.
                dialog!!.dismiss()
                val action = this.target as androidx.fragment.app.g_2?
                if (action != null) {
                    // When action.kind is 6, the action belongs to an EpgFragment; any other value is
                    // treated as a FilmsActivity.
                    when (action.kind) {
                        6 -> {
                            val fragment = action.a as EpgFragment
                            val group = action.c as GroupEntity
                            val groupId = group.id
                            // The prompt flag is set before the message is shown, and the optional
                            // callback runs last. An unlocked group causes nothing here.
                            if (!fragment.isGroupUnlocked(action.b as Long?, groupId)) {
                                fragment.lockPromptShown = true
                                val message = fragment.getString(
                                    R.string.text_group_locked_placeholder,
                                    fragment.groupDisplayName(group)
                                )
                                fragment.showMessage(LockedMessage(message))
                                val onLocked = action.d as EpgFragmentCallback?
                                onLocked?.invoke()
                            }
                        }
                        else -> {
                            val filmsActivity = action.a as FilmsActivity
                            val group = action.c as GroupEntity
                            val groupId = group.id
                            // When isChangedSince returns false, the group is shown as locked and
                            // the optional Runnable runs; otherwise nothing happens.
                            if (!filmsActivity.isChangedSince(action.b as Long?, groupId)) {
                                filmsActivity.showLockedGroup(group)
                                val onLocked = action.d as Runnable?
                                onLocked?.run()
                            }
                        }
                    }
                }
                return
            }
            7 -> {
                val fragment = this.target as ConnectionMenuSlideFragment
                dialog!!.dismiss()
                fragment.confirmSelection()
                return
            }
            else -> {
                // Any mode not matched above opens SubscriptionActivity from the target Activity.
                val activity = this.target as Activity
                activity.startActivity(Intent(activity, SubscriptionActivity::class.java))
                return
            }
        }
    }
}
