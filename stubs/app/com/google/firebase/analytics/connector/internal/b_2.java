// Stand-in for the analytics connector's internal checks (com.google.firebase.analytics.connector.internal.b_2),
// which no served artifact holds under a public name: which origins, event names, parameters and
// user properties an outside caller may send to measurement.
package com.google.firebase.analytics.connector.internal;

import android.os.Bundle;

import java.util.Arrays;
import java.util.List;

public final class b_2 {

    private static final List<String> RESERVED_ORIGINS = Arrays.asList("auto", "app", "am");
    private static final List<String> RESERVED_EVENTS = Arrays.asList("_e", "_f", "_iap", "_s", "_au", "_ui", "_cd");
    private static final List<String> RESERVED_PARAMS = Arrays.asList("_r", "_dbg");
    private static final List<String> RESERVED_USER_PROPERTIES = Arrays.asList(
            "firebase_last_notification", "first_open_time", "first_visit_time", "last_deep_link_referrer",
            "user_id", "last_advertising_id_reset", "first_open_after_install", "lifetime_user_engagement",
            "session_user_engagement", "non_personalized_ads", "ga_session_number", "ga_session_id",
            "last_gclid", "session_number", "session_id", "_ln", "_fot", "_fvt", "_ldl", "_id", "_lair",
            "_fi", "_lte", "_se", "_npa", "_sno", "_sid", "_lgclid");
    private static final List<String> RESERVED_USER_PROPERTY_PATTERNS = Arrays.asList("^_ltv_[A-Z]{3}$", "^_cc[1-5]{1}$");

    /** The origin is not one measurement keeps for itself. */
    public static boolean d(String origin) {
        return !RESERVED_ORIGINS.contains(origin);
    }

    /** The event name is not reserved and the parameters hold no reserved key. */
    public static boolean c(String name, Bundle params) {
        return !RESERVED_EVENTS.contains(name) && !hasReservedParam(params);
    }

    /** A campaign event ("_cmp") comes only from an integration origin, which it is marked with. */
    public static boolean b(String origin, String name, Bundle params) {
        if (!"_cmp".equals(name)) return true;
        if (!d(origin) || params == null || hasReservedParam(params)) return false;
        if (!Arrays.asList("fcm", "fdl", "fiam").contains(origin)) return false;
        params.putString("_cis", origin + "_integration");
        return true;
    }

    /** An app engagement event from "clx" is marked as real time. */
    public static void a(String origin, String name, Bundle params) {
        if ("clx".equals(origin) && "_ae".equals(name)) params.putLong("_r", 1L);
    }

    /** Reserved user properties are set only by the origins that own them, others never. */
    public static boolean e(String origin, String name) {
        if ("_ce1".equals(name) || "_ce2".equals(name)) return origin.equals("fcm") || origin.equals("frc");
        if ("_ln".equals(name)) return origin.equals("fcm") || origin.equals("fiam");
        if (RESERVED_USER_PROPERTIES.contains(name)) return false;
        for (String pattern : RESERVED_USER_PROPERTY_PATTERNS) {
            if (name.matches(pattern)) return false;
        }
        return true;
    }

    private static boolean hasReservedParam(Bundle params) {
        if (params == null) return false;
        for (String key : RESERVED_PARAMS) {
            if (params.containsKey(key)) return true;
        }
        return false;
    }
}
