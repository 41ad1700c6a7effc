/* Test data: the auto-play helper under another short name, as an update of the car link app might name it. */
package rb;

public final class a {
    public static a b() { return new a(); }

    public boolean c(String pkg) { return false; }

    public void d(String pkg, boolean autoPlay) {}
}
