package libv2ray;

/**
 * A plain stand-in for the libv2ray binding of the Xray core (AndroidLibXrayLite), which no
 * registry here serves. It carries no traffic: see CoreController for what it does instead.
 */
public final class Libv2ray {
    private Libv2ray() {
    }

    /** The stand-in needs no assets or key, so the environment is left as it is. */
    public static void initCoreEnv(String envPath, String key) {
    }

    public static CoreController newCoreController(CoreCallbackHandler handler) {
        return new CoreController(handler);
    }

    /**
     * Fixed here, where the real binding reports its own and the Xray core's version.
     */
    public static String checkVersionX() {
        return "stand-in core 0 (no Xray core)";
    }
}
