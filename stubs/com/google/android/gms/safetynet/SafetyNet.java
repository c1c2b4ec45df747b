// Stand-in for Google Play services, which no build here can have working: see README.md.
package com.google.android.gms.safetynet;

import android.content.Context;

public class SafetyNet {

    public static SafetyNetClient getClient(Context context) {
        return new SafetyNetClient(context);
    }
}
