/*
 * Sends a completion notification as an HTTP GET to each base URL listed in the configuration,
 * with the given parameters URL-encoded into the query string. The public notifyReady runs the
 * work directly or on the daemon's executor. The map becomes one query string, which is appended
 * to each base URL, and the URLs are requested in turn on one thread. Before each request the
 * nested trust manager is installed once as the JVM-wide default SSLContext. Request failures are
 * logged and never reach the caller.
 */
package escort.wf.notify;

import escort.server.util.TimeSpan;
import escort.wf.config.DefaultConfig;
import escort.wf.config.EscortDaemonContext;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Forwards completion notifications to the configured URLs (via GET request).
 */
public class WebCaller {

    private static final Logger LOGGER = LoggerFactory.getLogger(WebCaller.class);
    private static final String URLS_PARAM_NAME = "completion.notify.urls";
    /**
     * Parsed by TimeSpan.asMillis with a 15000 ms default, and used for both the connect and the
     * read timeout.
     */
    private static final String TIMEOUT_PARAM_NAME = "completion.notify.timeout";

    private final EscortDaemonContext daemonContext;

    public WebCaller(EscortDaemonContext daemonContext) {
        this.daemonContext = daemonContext;
    }

    /**
     * With runAsync the call returns at once and the map is read later on an executor thread, so
     * the caller must not change the map afterwards. Without it the caller blocks until every URL
     * has been tried.
     */
    public void notifyReady(Map<String, String> params, boolean runAsync) {
        if (runAsync) {
            daemonContext.getExecutorService().execute(() -> this.notifyReady(params));
        } else {
            notifyReady(params);
        }
    }

    /**
     * Pairs follow the map's iteration order: {run=42, user=null, name="a b"} gives
     * "run=42&name=a+b", because URLEncoder turns a space into '+'. An empty map gives "", so each
     * URL then ends in a bare '?' or '&'.
     */
    private void notifyReady(Map<String, String> params) {
        StringBuilder urlParamsBuilder = new StringBuilder();
        for (Map.Entry<String, String> paramEntry : params.entrySet()) {
            // A parameter without a value, such as the user of a run with no requester, is left out.
            if (paramEntry.getValue() == null) {
                continue;
            }
            if (urlParamsBuilder.length() > 0) {
                urlParamsBuilder.append("&");
            }
            // Encoding both sides keeps an '&' or '=' inside a key or value from splitting the
            // pair.
            String paramKey = encodeUrlPart(paramEntry.getKey());
            String paramValue = encodeUrlPart(paramEntry.getValue());
            urlParamsBuilder.append(paramKey).append("=").append(paramValue);
        }

        notifyReady(urlParamsBuilder.toString());
    }

    private void notifyReady(String urlParamsString) {
        // Configuration is read on each notification. With the property absent, "" splits into one
        // empty entry, which the isEmpty check skips, so nothing is sent.
        String urlsText = daemonContext.getConfigProvider().getConfig().getProperty(URLS_PARAM_NAME, "");
        String[] urls = DefaultConfig.LINE_SPLIT_PATTERN.split(urlsText);
        for (String baseUrl : urls) {
            if (!baseUrl.isEmpty()) {

                // A base "cb" becomes "cb?run=42", "cb?" is kept as is, and "cb?x=1" becomes
                // "cb?x=1&run=42".
                if (!baseUrl.contains("?")) {
                    baseUrl += "?";
                } else if (!baseUrl.endsWith("?")) {
                    baseUrl += "&";
                }

                String url = baseUrl + urlParamsString;
                // Requests run one after another, so a URL that hangs delays the rest by up to its
                // connect and read timeouts.
                submitUrlRequest(url);
            }
        }
    }

    private void submitUrlRequest(String url) {
        try {
            // After one successful install, later calls return without doing anything.
            DefaultTrustManager.ensureInstalled();
            URL targetUrl = new URL(url);
            URLConnection urlConnection = targetUrl.openConnection();
            if (urlConnection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) urlConnection).setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
            }

            int timeoutMs = getTimeoutMs();
            urlConnection.setConnectTimeout(timeoutMs);
            urlConnection.setReadTimeout(timeoutMs);

            // getInputStream sends the request. The body is read in full, only logged at trace
            // level, and all three streams are closed.
            try (InputStream urlInputStream = urlConnection.getInputStream();
                 Reader streamReader = new InputStreamReader(urlInputStream);
                 BufferedReader bufferedUrlReader = new BufferedReader(streamReader)) {
                StringBuilder urlContent = new StringBuilder();
                String inputLine;
                while ((inputLine = bufferedUrlReader.readLine()) != null) {
                    urlContent.append(inputLine).append("\n");
                }
                LOGGER.trace("Forwarded the notification to {}:\n{}", url, urlContent);
            }
        } catch (SocketTimeoutException e) {
            // Both specific exceptions subclass IOException, so they must be caught before the
            // general clause. Nothing is rethrown, so the loop in notifyReady goes on to the
            // remaining URLs.
            LOGGER.error("WebCaller failed on '{}', timeout '{}', '{}'",
                    url, Integer.toString(getTimeoutMs()), e.getMessage());
        } catch (FileNotFoundException e) {
            // HttpURLConnection reports a 404 status from getInputStream as FileNotFoundException.
            LOGGER.error("WebCaller failed on '{}', 404 page not found", url);
        } catch (IOException e) {
            LOGGER.error("Failed to forward the notification to {}: {}", url, e);
        }
    }

    private int getTimeoutMs() {
        String timeoutSpec = daemonContext.getConfigProvider().getConfig().getProperty(TIMEOUT_PARAM_NAME);
        return (int) TimeSpan.asMillis(timeoutSpec, 15000L);
    }

    /**
     * Every JVM supports UTF-8, so the fallback that returns the raw part is not expected to run.
     */
    private static String encodeUrlPart(String part) {
        try {
            return URLEncoder.encode(part, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            LOGGER.error("Failed to convert URL part {}: {}", part, e);
            return part;
        }
    }

    /**
     * Trusts a chain that names one of the known subjects and that the platform's trust store
     * also validates (signatures, issuers, validity).
     */
    private static class DefaultTrustManager implements X509TrustManager {
        private static final List<Pattern> CERT_SUBJECT_PATTERNS = new ArrayList<>();
        /**
         * Set only after setDefault succeeds, so a failed install is tried again on the next
         * request.
         */
        private static boolean installed;

        private final X509TrustManager platformTrustManager;

        DefaultTrustManager(X509TrustManager platformTrustManager) {
            this.platformTrustManager = platformTrustManager;
        }

        /**
         * Both checks must pass. A chain with no matching subject is rejected at once, and one
         * that matches still goes through the platform trust manager, which may reject it.
         */
        @Override public void checkClientTrusted(X509Certificate[] certificates, String authType)
                throws CertificateException {
            if (!trustCertificates(certificates)) {
                throw new CertificateException("I don't know this guy");
            }
            platformTrustManager.checkClientTrusted(certificates, authType);
        }

        @Override public void checkServerTrusted(X509Certificate[] certificates, String authType)
                throws CertificateException {
            if (!trustCertificates(certificates)) {
                throw new CertificateException("I don't know this guy");
            }
            platformTrustManager.checkServerTrusted(certificates, authType);
        }

        @Override public X509Certificate[] getAcceptedIssuers() {
            return null;
        }

        /**
         * factory.init with a null KeyStore loads the JVM's default trust store, and the first
         * manager it returns is wrapped. The empty KeyManager array offers no client certificate.
         * SSLContext.setDefault replaces the process-wide default, so other code using the default
         * context gets this trust manager too.
         */
        static void ensureInstalled() {
            if (!installed) {
                try {
                    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    factory.init((KeyStore) null);
                    X509TrustManager platformTrustManager = (X509TrustManager) factory.getTrustManagers()[0];
                    SSLContext ctx = SSLContext.getInstance("TLS");
                    ctx.init(new KeyManager[0], new TrustManager[]{new DefaultTrustManager(platformTrustManager)}, new SecureRandom());
                    SSLContext.setDefault(ctx);
                    installed = true;
                } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
                    LOGGER.warn("Couldn't install custom TLS trust manager. SSL errors are likely.");
                }
            }
        }

        /**
         * A chain passes this step if any one certificate in it, whether leaf, intermediate or
         * root, has a matching subject.
         */
        private static boolean trustCertificates(X509Certificate[] certificates) {
            return Arrays.stream(certificates)
                    .filter(DefaultTrustManager::trustCertificate)
                    .findFirst()
                    .isPresent();
        }

        /**
         * getName returns the RFC 2253 form, such as "CN=svc.host,O=Org". Matcher.matches needs
         * the whole string to match, which is why each pattern is anchored and padded with a lazy
         * ".*?" on both sides.
         */
        private static boolean trustCertificate(X509Certificate certificate) {
            String subjectName = certificate.getSubjectX500Principal().getName();
            return getPatterns().stream()
                    .map(pattern -> pattern.matcher(subjectName))
                    .filter(Matcher::matches).findFirst().isPresent();
        }

        private static List<Pattern> getPatterns() {
            if (CERT_SUBJECT_PATTERNS.isEmpty()) {
                CERT_SUBJECT_PATTERNS.add(Pattern.compile("^.*?\\.acme-one\\.example\\b.*?$"));
                CERT_SUBJECT_PATTERNS.add(Pattern.compile("^.*?\\.acme-two\\.example\\b.*?$"));
            }
            return CERT_SUBJECT_PATTERNS;
        }
    }
}
