/*
 * Static helpers that read RMI settings from a ConfigProvider: the registry port and a base port
 * one above it, the registry host IP, and a three-way availability mode. The host lookup tries
 * several sources and accepts only an address of a local network interface. It writes its result
 * back into the configuration, so later lookups return that stored value. The logger is created on
 * first use.
 */
package escort.wf.rmi;

import escort.server.properties.ConfigProvider;
import escort.server.util.Networking;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RmiConfig {

    private static Logger logger;

    /**
     * Used when the port property is absent or when no provider is given.
     */
    private final static String RMI_PORT_PROPERTY_NAME = "disp.rmi.registry.port";
    private final static int RMI_DEFAULT_PORT = 11099;
    public final static String RMI_SERVER_URL_MAP_PROPERTY_PREFIX_NAME = "disp.rmi.client.";
    /**
     * "disable" and "force", in any letter case, select those modes; any other value selects
     * ENABLE.
     */
    private final static String RMI_AVAILABILITY_PROPERTY_NAME = "disp.rmi";
    private final static String RMI_HOST_PROPERTY_NAME = "disp.rmi.registry.host";
    private final static String RMI_HOST_IP_PROPERTY_NAME = "disp.rmi.registry.hostIP";
    private static final String RMI_DEFAULT_HOST = "127.0.0.1";

    public enum RmiAvailability {
        // NOTE: values other than ENABLE must also be added to the AVAILABILITY_MAP
        DISABLE("disable"),
        ENABLE("enable"),
        FORCE("force");

        private final static Map<String, RmiAvailability> AVAILABILITY_MAP;
        static {
            AVAILABILITY_MAP = new HashMap<>();
            AVAILABILITY_MAP.put(DISABLE.value(), DISABLE);
            AVAILABILITY_MAP.put(FORCE.value(), FORCE);
        }

        private final String value;

        RmiAvailability(String value) {
            this.value = value;
        }

        /**
         * Accepts a string value and returns the RmiAvailability enum with the corresponding value, defaults to ENABLE.
         */
        public static RmiAvailability getAvailability(String code) {
            // Lookup ignores case because the map keys are lowercase: "Force" gives FORCE and "on"
            // gives ENABLE. A null code throws, but the callers below always pass a default of
            // "enable".
            RmiAvailability availability = AVAILABILITY_MAP.get(code.toLowerCase());
            return availability != null ? availability : ENABLE;
        }

        public String value() {
            return value;
        }
    }


    /**
     * With no port property this is 11099 + 1 = 11100; with "12000" it is 12001.
     */
    public static int getRmiBasePort(ConfigProvider configProvider) {
        return getHttpPort(configProvider) + 1;
    }

    /**
     * Only this method accepts a null provider. A value that Integer.valueOf cannot parse,
     * including one with surrounding spaces, throws NumberFormatException.
     */
    public static int getHttpPort(ConfigProvider configProvider) {
        String portPropValue = configProvider == null ? null :
                configProvider.getConfig().getProperty(RMI_PORT_PROPERTY_NAME);
        return portPropValue == null ? RMI_DEFAULT_PORT : Integer.valueOf(portPropValue);
    }

    public static String getRmiHost(ConfigProvider configProvider) {
        String ipAddress = configProvider.getConfig().getProperty(RMI_HOST_IP_PROPERTY_NAME);
        if (ipAddress != null) {
            return ipAddress;
        }

        Set<String> ips;
        try {
            ips = Networking.getInetAddressStream(null).map(InetAddress::getHostAddress).collect(Collectors.toSet());
        } catch (SocketException e) {
            // The SocketException is not kept as the cause.
            throw new RuntimeException("Failed to read network interface list");
        }

        ipAddress = System.getProperty("java.rmi.server.hostname");
        if (ips.contains(ipAddress)) {
            logger().info("IP from 'java.rmi.server.hostname': {}", ipAddress);
        } else {
            try {
                // On IOException ipAddress still holds the system property value that already
                // failed the check, so the next check fails again and falls through.
                ipAddress = Networking.getDefaultIpAddress();
            } catch (IOException e) {
                // warned further down
            }
            if (ips.contains(ipAddress)) {
                logger().info("Autodetected IP: {}", ipAddress);
            } else {
                ipAddress = configProvider.getConfig().getProperty(RMI_HOST_PROPERTY_NAME);
                if (ips.contains(ipAddress)) {
                    logger().info("IP from config: {}", ipAddress);
                } else {
                    ipAddress = RMI_DEFAULT_HOST;
                    logger().warn("Default IP: {}", ipAddress);
                }
            }
        }

        // Storing the result makes the next call return at the first check without probing the
        // interfaces.
        configProvider.getConfig().setProperty(RMI_HOST_IP_PROPERTY_NAME, ipAddress);
        return ipAddress;
    }

    /**
     * All three checks parse the property the same way, so for any value exactly one of them is
     * true: "DISABLE" gives disabled and "yes" gives enabled.
     */
    public static boolean isRmiDisabled(ConfigProvider configProvider) {
        String propertyValue = configProvider.getConfig().getProperty(RMI_AVAILABILITY_PROPERTY_NAME,
                RmiAvailability.ENABLE.value());

        return RmiAvailability.DISABLE.equals(RmiAvailability.getAvailability(propertyValue));
    }

    public static boolean isRmiEnabled(ConfigProvider configProvider) {
        String propertyValue = configProvider.getConfig().getProperty(RMI_AVAILABILITY_PROPERTY_NAME,
                RmiAvailability.ENABLE.value());

        return RmiAvailability.ENABLE.equals(RmiAvailability.getAvailability(propertyValue));
    }

    public static boolean isRmiForced(ConfigProvider configProvider) {
        String propertyValue = configProvider.getConfig().getProperty(RMI_AVAILABILITY_PROPERTY_NAME,
                RmiAvailability.ENABLE.value());

        return RmiAvailability.FORCE.equals(RmiAvailability.getAvailability(propertyValue));
    }

    private static Logger logger() {
        if (logger == null) {
            logger = LoggerFactory.getLogger(RmiConfig.class);
        }
        return logger;
    }
}
