/*
 * Exposes the generated id of the notification drawable under a plain constant name.
 */
package app.tracking;

public final class ResourceIds {

    public static final int resourceId = R.drawable.ic_dranetec_notification;
}
