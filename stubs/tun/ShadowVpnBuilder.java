/*
 * Stand-in for the OS's TUN device: a Robolectric shadow of VpnService.Builder. Under Robolectric
 * there is no VPN manager behind the builder, so this one keeps what it was given (session, MTU,
 * addresses, DNS servers, routes, excluded routes, disallowed applications) and establish() hands
 * out a real descriptor of a file in a temp folder instead of a TUN interface.
 */
package tun;

import android.net.IpPrefix;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** The builder that established last, for a test or the start to read. */
    public static volatile ShadowVpnBuilder established;

    @RealObject private VpnService.Builder builder;
    public String session;
    public int mtu;
    public final List<String> addresses = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> excludedRoutes = new ArrayList<>();
    public final List<String> disallowedApplications = new ArrayList<>();
    public File device;

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return builder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        this.mtu = mtu;
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder excludeRoute(IpPrefix prefix) {
        excludedRoutes.add(prefix.toString());
        return builder;
    }

    /** Throws NameNotFoundException for a package that is not installed, as the OS does. */
    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName)
            throws android.content.pm.PackageManager.NameNotFoundException {
        android.app.ActivityThread.currentApplication().getPackageManager().getApplicationInfo(packageName, 0);
        disallowedApplications.add(packageName);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        device = File.createTempFile("tun", ".dev");
        device.deleteOnExit();
        established = this;
        return ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
