/*
 * Stand-in for the car link app's auto-play helper, as its class name reads in the app: the car
 * link app calls d with the player's package when the car connects.
 */
package ra;

public final class a {
    private static final a INSTANCE = new a();
    private String started;

    public static a b() {
        return INSTANCE;
    }

    /** Whether auto-play last started this package. */
    public boolean c(String pkg) {
        return pkg.equals(started);
    }

    public void d(String pkg, boolean autoPlay) {
        if (autoPlay) started = pkg;
    }
}
