// Library cases taken out of com/google/firebase/firestore/util/f_2.java: they call members that the published libraries do not have
// (obfuscated, private or synthetic ones) or libraries that are not on the class path.
// Kept verbatim, out of the build (see README, "Sources left out of the build").
// --- first commit, lines 2-5 ---

import aead.AesEaxSettings;
import aead.AesGcmSettings;
import aead.PrefixVariant;
// --- first commit, lines 12-14 ---
import app.epg.EpgRepositoryImpl;
import app.ui.MultiDispatcher;
import app.ui.PlaylistCredentials;
// --- first commit, lines 22-35 ---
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
// --- first commit, lines 47-66 ---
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
// --- first commit, lines 78-239 ---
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
// --- first commit, lines 311-333 ---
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
// --- first commit, lines 335-343 ---
                return contexts;
            } finally {
                cursor.close();
            }
        } else {
            return ((PerfMetric) obj).toByteArray();
        }
    }
}
// --- first commit, lines 15 and 40: the interfaces of the library cases above (UiCallback: a(State); ResultHandler: apply) ---
import app.ui.UiCallback;
import handlers.ResultHandler;
