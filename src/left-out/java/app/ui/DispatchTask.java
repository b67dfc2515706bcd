// Library cases taken out of app/ui/DispatchTask.java: they call members that the published libraries do not have
// (obfuscated, private or synthetic ones) or libraries that are not on the class path.
// Kept verbatim, out of the build (see README, "Sources left out of the build").
// --- first commit, lines 64-66 ---
import app.epg.CallCallback;
import app.epg.CallRequest;
import app.epg.EpgRepositoryImpl;
// --- first commit, lines 833-851 ---
                return;
            }
            case 22: {
                CallRequest request = (CallRequest) ((SettingsStore) this.target).call;
                // A cancelled call is reported as a failure with an IOException("Canceled")
                // instead of delivering the response.
                boolean canceled = request.delegate.isCanceled();
                CallCallback callCallback = (CallCallback) this.extra;
                if (canceled) {
                    callCallback.onFailure(request, new IOException("Canceled"));
                    return;
                } else {
                    callCallback.onResponse(request, (EpgRepositoryImpl) this.arg);
                    return;
                }
            }
            case 23: {
                CallRequest request = (CallRequest) ((SettingsStore) this.target).call;
                ((CallCallback) this.extra).onFailure(request, (Throwable) this.arg);
