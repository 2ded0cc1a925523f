/*
 * Holds a fixed layout resource id as a compile-time int constant.
 */
package app.tracking;

public final class LayoutResources {

    public static final int layoutId = 2130903040;
}
