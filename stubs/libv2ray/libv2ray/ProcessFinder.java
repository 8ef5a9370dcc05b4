package libv2ray;

/**
 * A plain stand-in for the libv2ray binding of the Xray core: the core asks it for the uid that
 * owns a connection. The stand-in core routes nothing per app, so it never asks.
 */
public interface ProcessFinder {
    long findProcessByConnection(String network, String srcIP, long srcPort, String destIP,
                                 long destPort);
}
