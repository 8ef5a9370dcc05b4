// Host stand-in for the device's VpnService.Builder, which Robolectric lacks (see below).
package ru.dralevio.client.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Host stand-in for the device's VpnService.Builder, used with @Config(shadows = ...). On this
 * host the String overloads fail, addDisallowedApplication throws and establish() gives null; here
 * they take their arguments and establish() hands back one end of a real pipe as the tunnel.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** The builder that established last, so a test can see what the service asked for. */
    public static volatile ShadowVpnServiceBuilder last;
    public final List<String> routes = new ArrayList<>();
    public final List<String> disallowed = new ArrayList<>();
    /** The device's end of the tunnel, kept so the service's end stays open. */
    public ParcelFileDescriptor peer;
    @RealObject private VpnService.Builder builder;

    /**
     * Accepts any string and keeps nothing, whereas the device's builder throws
     * IllegalArgumentException for a malformed address or a bad prefix length.
     */
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        disallowed.add(packageName);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        peer = pipe[1];
        last = this;
        return pipe[0];
    }
}
