// Stand-in for Firebase Auth / Google Play services internals under renamed packages (the sign-in and Play services IPC services are not rebuilt): only the members the copied messenger code calls.
package com.google.firebase.auth.internal;

import com.google.android.gms.common.api.Status;

/** Turns a server error into a Status (17499: internal error, with the server text). */
public final class zzai {
    public static Status zza(String serverError) {
        return new Status(17499, serverError);
    }
}
