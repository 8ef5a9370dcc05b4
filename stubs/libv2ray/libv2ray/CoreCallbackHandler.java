package libv2ray;

/** A plain stand-in for the libv2ray binding of the Xray core: the core's lifecycle callbacks. */
public interface CoreCallbackHandler {
    long startup();

    long shutdown();

    long onEmitStatus(long status, String message);
}
