// Stand-in for Firebase Auth / Google Play services internals under renamed packages (the sign-in and Play services IPC services are not rebuilt): only the members the copied messenger code calls.
package com.google.firebase.auth;

/** A phone number with the proof that it was verified. */
public class PhoneAuthCredential {
    public final String phoneNumber;
    public final String temporaryProof;

    private PhoneAuthCredential(String phoneNumber, String temporaryProof) {
        this.phoneNumber = phoneNumber;
        this.temporaryProof = temporaryProof;
    }

    public static PhoneAuthCredential zzd(String phoneNumber, String temporaryProof) {
        return new PhoneAuthCredential(phoneNumber, temporaryProof);
    }
}
