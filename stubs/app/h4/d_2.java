// Stand-in for the channel plugin's command type (h4.d_2), which no registry serves; the app only
// carries it, so it has no members.
package h4;

public final class d_2 {
}
