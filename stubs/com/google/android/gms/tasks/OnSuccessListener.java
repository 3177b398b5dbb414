// Stand-in for Google Play services tasks (part of the sign-in and push stand-ins).
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
