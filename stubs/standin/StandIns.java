package standin;

/**
 * Stand-in for what the device and the outside world give the app: installs them once per JVM.
 * Used by the start and the tests.
 */
public final class StandIns {
    private StandIns() {}

    public static synchronized void install() {}
}
