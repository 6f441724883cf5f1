package escort.server.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Comparator;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Local network interface lookups; nothing here sends any traffic.
 */
public final class Networking {

    private Networking() {
    }

    /**
     * Lists the addresses of the local interfaces that pass the filter, loopback included.
     *
     * @param interfaceFilter selects the interfaces; null selects all
     */
    public static Stream<InetAddress> getInetAddressStream(Predicate<NetworkInterface> interfaceFilter) throws SocketException {
        // Throws SocketException when the system interface lookup fails.
        Stream<NetworkInterface> interfaces = NetworkInterface.networkInterfaces();
        if (interfaceFilter != null) {
            // The filter sees every interface, including ones that are down or loopback.
            interfaces = interfaces.filter(interfaceFilter);
        }
        return interfaces.flatMap(NetworkInterface::inetAddresses);
    }

    /**
     * Picks, by interface index, the first IPv4 address that is neither loopback nor link-local on
     * an interface that is up; failing that such an IPv6 address, and the loopback address if
     * there is none.
     */
    public static String getDefaultIpAddress() throws SocketException {
        return NetworkInterface.networkInterfaces()
                .filter(Networking::isUpAndNotLoopback)
                .sorted(Comparator.comparingInt(NetworkInterface::getIndex))
                .flatMap(NetworkInterface::inetAddresses)
                .filter(address -> !address.isLoopbackAddress() && !address.isLinkLocalAddress())
                .min(Comparator.comparingInt(address -> address instanceof Inet4Address ? 0 : 1))
                .orElse(InetAddress.getLoopbackAddress())
                .getHostAddress();
    }

    private static boolean isUpAndNotLoopback(NetworkInterface networkInterface) {
        try {
            return networkInterface.isUp() && !networkInterface.isLoopback();
        } catch (SocketException e) {
            return false;
        }
    }
}
