package com.google.firebase.firestore.util;

import aead.AesEaxSettings;
import aead.AesGcmSettings;
import aead.PrefixVariant;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;

import app.epg.EpgRepositoryImpl;
import app.ui.MultiDispatcher;
import app.ui.PlaylistCredentials;
import app.ui.UiCallback;

import callbacks.ResultListener;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.material.carousel.MaskableFrameLayout;
import com.google.crypto.tink.internal.s_2;
import com.google.crypto.tink.shaded.protobuf.d0;
import com.google.crypto.tink.shaded.protobuf.i_2;
import com.google.crypto.tink.shaded.protobuf.p_2;
import com.google.firebase.appcheck.AppCheckTokenResult;
import com.google.firebase.appcheck.interop.AppCheckTokenListener;
import com.google.firebase.functions.FirebaseContextProvider;
import com.google.firebase.perf.v1.PerfMetric;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.internal.ConfigContainer;
import com.google.firebase.remoteconfig.internal.ConfigFetchHandler;
import com.albevo.wave_iptv.GlobalSearchActivity;
import com.albevo.wave_iptv.M3ULoadingActivity;
import com.albevo.wave_iptv.onboarding.AppIntroActivity;

import handlers.ResultHandler;

import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.util.ArrayList;

import keys.KeyAccess;
import keys.ParsedKey;

import priority.PriorityCodec;

import proto.EaxKeyProto;
import proto.FilterState;
import proto.GcmKeyProto;

import reactive.CompletionAction;
import reactive.DataConsumer;

import state.PendingState;
import state.ResolvedState;
import state.State;
import state.StateMapper;

import store.StoreFunction;

import transport.ContextFactory;

/**
 * One class serves many callback interfaces, and the type field decides the behaviour inside each
 * method. Each method tests only a few type values and sends every other value to a default
 * branch.
 */
public final class f_2 implements Continuation, AppCheckTokenListener, StoreFunction, SuccessContinuation, DataConsumer, UiCallback, CompletionAction, OnSuccessListener, OnFailureListener, StateMapper, ResultHandler, ResultListener, com.google.crypto.tink.internal.d_2 {
    public final int a;

    public f_2(int type) {
        a = type;
    }

    @Override // com.google.android.gms.tasks.SuccessContinuation
    public final Task then(Object result) {
        // Only 4 and 5 are tested here; every other type calls f, so its result must be a
        // FetchResponse.
        int type = a;
        if (type == 4) {
            return FirebaseRemoteConfig.c((ConfigContainer) result);
        }
        if (type == 5) {
            return FirebaseRemoteConfig.e((ConfigFetchHandler.FetchResponse) result);
        }

        return FirebaseRemoteConfig.f((ConfigFetchHandler.FetchResponse) result);
    }

    @Override // com.google.android.gms.tasks.Continuation
    public final Object then(Task result) {
        Task task;
        // Any nonzero type resolves through FirebaseContextProvider, and 0 through Util.
        if (a != 0) {
            task = result;
            return FirebaseContextProvider.e(task);
        }

        task = result;
        return Util.e(task);
    }

    @Override
    public final State a(State state) {
        // Read for its side effect of initializing the layout class
        int layoutValue = MaskableFrameLayout.c;
        // Only a pending state is replaced, by a resolved one carrying the same value. Any other
        // state, or null, is returned as given.
        if (state instanceof PendingState) {
            PendingState pending = (PendingState) state;
            state = new ResolvedState(pending.value);
        }

        return state;
    }

    @Override
    public final ParsedKey b(s_2 serialization) throws GeneralSecurityException {
        // Case 28 parses an AES-EAX key; every other type parses an AES-GCM key.
        switch (this.a) {
            case 28:
                KeyAccess eaxAccess = KeyAccess.INSTANCE;
                // A wrong type URL throws IllegalArgumentException, which a caller catching only
                // GeneralSecurityException will not catch.
                if (!((String) serialization.a).equals("type.googleapis.com/google.crypto.tink.AesEaxKey")) {
                    throw new IllegalArgumentException("Wrong type URL in call to AesEaxParameters.parseParameters");
                }

                try {
                    EaxKeyProto eaxKey = EaxKeyProto.parseFrom((i_2) serialization.c, p_2.a());
                    if (eaxKey.getVersion() != 0) {
                        throw new GeneralSecurityException("Only version 0 keys are accepted");
                    }
                    PrefixVariant eaxVariant = PrefixVariant.EAX_NO_PREFIX;
                    int length = eaxKey.getKeyValue().size();
                    // AES accepts only 16, 24 or 32 byte keys (128, 192 or 256 bits); any other
                    // length is rejected before the IV is checked.
                    if (length != 16 && length != 24 && length != 32) {
                        throw new InvalidAlgorithmParameterException(String.format("Invalid key size %d; only 16-byte, 24-byte and 32-byte AES keys are supported", Integer.valueOf(length)));
                    } else {
                        int ivSize = eaxKey.getParams().getIvSize();
                        // Unlike the GCM branch below, the EAX IV size is read from the stored
                        // parameters and must be 12 or 16.
                        if (ivSize != 12 && ivSize != 16) {
                            throw new GeneralSecurityException(String.format("Invalid IV size in bytes %d; acceptable values have 12 or 16 bytes", Integer.valueOf(ivSize)));
                        } else {
                            FilterState eaxPrefixType = (FilterState) serialization.e;
                            // Ordinal 1 gives the TINK variant, 2 and 4 give CRUNCHY, 3 keeps the
                            // NO_PREFIX default, and any other ordinal, including 0, throws.
                            int ordinal = eaxPrefixType.ordinal();
                            if (ordinal != 1) {
                                if (ordinal != 2) {
                                    if (ordinal != 3) {
                                        if (ordinal == 4) {
                                            eaxVariant = PrefixVariant.EAX_CRUNCHY;
                                        } else {
                                            throw new GeneralSecurityException("Unable to parse OutputPrefixType: " + eaxPrefixType.code());
                                        }
                                    }
                                } else {
                                    eaxVariant = PrefixVariant.EAX_CRUNCHY;
                                }
                            } else {
                                eaxVariant = PrefixVariant.EAX_TINK;
                            }
                            // The third argument is fixed at 16 for every parsed key.
                            AesEaxSettings eaxSettings = new AesEaxSettings(length, ivSize, 16, eaxVariant);
                            EpgRepositoryImpl eaxBuilder = new EpgRepositoryImpl(21, false);
                            eaxBuilder.secondary = null;
                            eaxBuilder.tertiary = null;
                            eaxBuilder.primary = eaxSettings;
                            eaxBuilder.secondary = MultiDispatcher.fromKeyBytes(eaxKey.getKeyValue().j(), eaxAccess);
                            // The Integer in serialization.f is passed through as given and may be
                            // null.
                            eaxBuilder.tertiary = (Integer) serialization.f;
                            return eaxBuilder.buildAesEaxKey();
                        }
                    }
                } catch (d0 unused) {
                    throw new GeneralSecurityException("Parsing AesEaxcKey failed");
                }
            default:
                KeyAccess gcmAccess = KeyAccess.INSTANCE;
                if (!((String) serialization.a).equals("type.googleapis.com/google.crypto.tink.AesGcmKey")) {
                    throw new IllegalArgumentException("Wrong type URL in call to AesGcmParameters.parseParameters");
                }

                try {
                    GcmKeyProto gcmKey = GcmKeyProto.parseFrom((i_2) serialization.c, p_2.a());
                    if (gcmKey.getVersion() != 0) {
                        throw new GeneralSecurityException("Only version 0 keys are accepted");
                    }
                    PrefixVariant gcmVariant = PrefixVariant.GCM_NO_PREFIX;
                    int keyLength = gcmKey.getKeyValue().size();
                    if (keyLength != 16 && keyLength != 24 && keyLength != 32) {
                        throw new InvalidAlgorithmParameterException(String.format("Invalid key size %d; only 16-byte, 24-byte and 32-byte AES keys are supported", Integer.valueOf(keyLength)));
                    } else {
                        FilterState gcmPrefixType = (FilterState) serialization.e;
                        int prefixOrdinal = gcmPrefixType.ordinal();
                        if (prefixOrdinal != 1) {
                            if (prefixOrdinal != 2) {
                                if (prefixOrdinal != 3) {
                                    if (prefixOrdinal == 4) {
                                        gcmVariant = PrefixVariant.GCM_CRUNCHY;
                                    } else {
                                        throw new GeneralSecurityException("Unable to parse OutputPrefixType: " + gcmPrefixType.code());
                                    }
                                }
                            } else {
                                gcmVariant = PrefixVariant.GCM_CRUNCHY;
                            }
                        } else {
                            gcmVariant = PrefixVariant.GCM_TINK;
                        }
                        // GCM always uses a 12-byte IV here; the proto holds no IV size to
                        // validate.
                        AesGcmSettings gcmSettings = new AesGcmSettings(keyLength, 12, 16, gcmVariant);
                        PlaylistCredentials gcmBuilder = new PlaylistCredentials(22, false);
                        gcmBuilder.second = null;
                        gcmBuilder.third = null;
                        gcmBuilder.first = gcmSettings;
                        gcmBuilder.second = MultiDispatcher.fromKeyBytes(gcmKey.getKeyValue().j(), gcmAccess);
                        gcmBuilder.third = (Integer) serialization.f;
                        return gcmBuilder.buildAesGcmKey();
                    }
                } catch (d0 unused) {
                    throw new GeneralSecurityException("Parsing AesGcmKey failed");
                }
        }
    }

    @Override // com.google.firebase.appcheck.interop.AppCheckTokenListener
    public final void onAppCheckTokenChanged(AppCheckTokenResult appCheckTokenResult) {
        FirebaseContextProvider.d(appCheckTokenResult);
    }

    @Override // com.google.android.gms.tasks.OnFailureListener
    public final void onFailure(Exception exc) {
        // Types 14 and 21 log plain cleanup failures under their own tags. Every other type logs
        // the reactivation message.
        int type = a;
        if (type == 14) {
            Log.e("QRConnectionFragment", "Failed to cleanup Firebase entry", exc);
            return;
        }

        if (type == 21) {
            Log.e("ConnectionMenuSlideFragment", "Failed to cleanup Firebase entry", exc);
            return;
        }

        Log.e("ConnectionMenuSlideFragment", "Failed to clean previous Firebase entry for reactivation", exc);
    }

    @Override // com.google.android.gms.tasks.OnSuccessListener
    public final void onSuccess(Object obj) {
        Void result = (Void) obj;
        // The Void result is never read; only the type chooses the log line.
        int type = a;
        if (type == 13) {
            Log.d("QRConnectionFragment", "Firebase entry cleaned up");
            return;
        }
        if (type == 20) {
            Log.d("ConnectionMenuSlideFragment", "Firebase entry cleaned up");
            return;
        }

        Log.d("ConnectionMenuSlideFragment", "Previous Firebase entry cleaned for reactivation");
    }

    @Override
    public final void accept(Object obj) {
        // Types 8 and 9 only cast and read a static. Every other type casts to Throwable, so a
        // non-Throwable value throws ClassCastException before logging.
        int type = a;
        if (type == 8) {
            Serializable serializable = (Serializable) obj;
            int searchValue = GlobalSearchActivity.sentinelValue;
        } else if (type != 9) {
            Throwable error = (Throwable) obj;
            int loadingValue = M3ULoadingActivity.sentinelValue;
            Log.e("M3ULoadingActivity", "Erreur lors de la v\u00e9rification de la session/base de donn\u00e9es", error);
        } else {
            Throwable throwable = (Throwable) obj;
            int searchValue = GlobalSearchActivity.sentinelValue;
        }
    }

    @Override
    public final void run() {
        // Type 11 only reads a static. Type 18 logs the dialog message, and every other type logs
        // the navigation message.
        int type = a;
        if (type == 11) {
            int loadingValue = M3ULoadingActivity.sentinelValue;
        } else if (type != 18) {
            String[] entries = AppIntroActivity.ENTRIES;
            Log.d("AppIntroActivity", "navigateToNextScreen RxJava - succ\u00e8s");
        } else {
            String[] entries = AppIntroActivity.ENTRIES;
            Log.d("AppIntroActivity", "showContentSummaryDialog RxJava - succ\u00e8s");
        }
    }

    @Override
    public final Object apply(Object obj) {
        int type = a;
        // Type 3 serializes a PerfMetric; every other type treats obj as a SQLiteDatabase.
        if (type != 3) {
            SQLiteDatabase database = (SQLiteDatabase) obj;
            String[] selectionArgs = new String[0];
            // The join keeps only contexts with at least one event, and distinct collapses the
            // rows repeated for each extra event.
            Cursor cursor = database.rawQuery("SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id", selectionArgs);
            try {
                ArrayList contexts = new ArrayList();
                while (cursor.moveToNext()) {
                    // Columns are read by position (1 name, 2 priority, 3 extras); _id at position
                    // 0 is selected but never used.
                    PlaylistCredentials builder = ContextFactory.newBuilder();
                    builder.setBackendName(cursor.getString(1));
                    builder.third = PriorityCodec.fromValue(cursor.getInt(2));
                    String string = cursor.getString(3);
                    // Null extras stay null. Otherwise Base64.decode with flags 0 throws
                    // IllegalArgumentException on malformed input, which ends the whole query.
                    builder.second = string == null ? null : Base64.decode(string, 0);
                    contexts.add(builder.buildBackend());
                }
                return contexts;
            } finally {
                cursor.close();
            }
        } else {
            return ((PerfMetric) obj).toByteArray();
        }
    }
}
