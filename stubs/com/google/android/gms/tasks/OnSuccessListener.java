// Stand-in for Google Play services, which no build here can have working: see README.md.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
