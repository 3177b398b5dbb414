// Stand-in for Google Play services sign-in (a sign-in service, not rebuilt): no Google account can sign in here.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
