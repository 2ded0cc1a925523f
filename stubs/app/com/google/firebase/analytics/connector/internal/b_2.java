// Stand-in for the analytics connector's internal checks (com.google.firebase.analytics.connector.internal.b_2):
// it hands each check on to the served package's own checks (zzc in play-services-measurement-api), which
// tell which origins, event names, parameters and user properties an outside caller may send to measurement.
package com.google.firebase.analytics.connector.internal;

import android.os.Bundle;

public final class b_2 {

    /** The origin is not one measurement keeps for itself. */
    public static boolean d(String origin) {
        return zzc.zzd(origin);
    }

    /** The event name is not reserved and the parameters hold no reserved key. */
    public static boolean c(String name, Bundle params) {
        return zzc.zzb(name, params);
    }

    /** A campaign event ("_cmp") comes only from an integration origin, which it is marked with. */
    public static boolean b(String origin, String name, Bundle params) {
        return zzc.zza(origin, name, params);
    }

    /** No counterpart in the served checks of this version: it keeps no behaviour of its own. */
    public static void a(String origin, String name, Bundle params) {
    }

    /** Reserved user properties are set only by the origins that own them, others never. */
    public static boolean e(String origin, String name) {
        return zzc.zze(origin, name);
    }
}
