package core;

import com.google.firebase.functions.FirebaseFunctions;

/** The app's handle on its Cloud Functions (device revocation). */
public final class CloudFunctionsClient {
    public final FirebaseFunctions functions = FirebaseFunctions.getInstance();
}
