/*
 * Asks a release endpoint for the newest version without blocking the caller and logs an info line
 * only when that version is numerically higher than the running one. check builds the request,
 * taking the address from the system property when it is set, and sends it with a five-second
 * connect and request timeout. report runs when the future completes, on a thread the HTTP client
 * chooses. compare and part order the two dotted version strings.
 */
package hu.galvolor.banDialog.update;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Looks up the newest published release off the start-up thread and logs when it is newer than
 * the running version. A failure is one warning; nothing is thrown into start-up.
 */
public final class UpdateChecker {

    // The system property bandialog.update-url replaces this address.
    private static final String LATEST_RELEASE_URL = "https://hangar.papermc.io/api/v1/projects/BanDialog/latestrelease";
    private static final Duration TIMEOUT = Duration.ofSeconds(5);
    /**
     * Allows only digits and dots, with at most nine digits a part, so part never overflows an int
     * when it parses the fetched version.
     */
    private static final Pattern VERSION = Pattern.compile("\\d{1,9}(\\.\\d{1,9})*");

    private final Logger logger;
    private final String currentVersion;

    public UpdateChecker(Logger logger, String currentVersion) {
        this.logger = logger;
        this.currentVersion = currentVersion;
    }

    public void check() {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(System.getProperty("bandialog.update-url", LATEST_RELEASE_URL)))
                    .timeout(TIMEOUT)
                    .build();
            // A new client is built on each call, and check returns before the answer arrives.
            HttpClient.newBuilder().connectTimeout(TIMEOUT).build()
                    .sendAsync(request, HttpResponse.BodyHandlers.ofString())
                    .whenComplete(this::report);
        } catch (RuntimeException e) {
            // Catches errors thrown while building the request, such as the
            // IllegalArgumentException from URI.create for a malformed address in the property.
            logger.warn("The update check failed: {}", e.toString());
        }
    }

    private void report(HttpResponse<String> response, Throwable error) {
        if (error != null) {
            logger.warn("The update check failed: {}", error.toString());
            return;
        }
        // Trimming lets a body that ends in a newline still match VERSION.
        String latestVersion = response.body().trim();
        // A reply that is not 200, or whose body is not a dotted number, gives a single warning
        // that reports the status.
        if (response.statusCode() != 200 || !VERSION.matcher(latestVersion).matches()) {
            logger.warn("The update check failed: status {} with no version in the answer.", response.statusCode());
        } else if (compare(latestVersion, currentVersion) > 0) {
            logger.info("A newer BanDialog version is available: {} (running {}).", latestVersion, currentVersion);
        }
    }

    // Compares dotted version numbers part by part; a missing part counts as 0, so 1.0 equals 1.0.0.
    private static int compare(String first, String second) {
        String[] firstParts = first.split("\\.");
        String[] secondParts = second.split("\\.");
        // Parts compare as numbers, not text: for 1.0.10 against 1.0.2 the first two parts are
        // equal and 10 > 2 gives a positive result.
        for (int i = 0; i < Math.max(firstParts.length, secondParts.length); i++) {
            int result = Integer.compare(part(firstParts, i), part(secondParts, i));
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private static int part(String[] parts, int index) {
        return index < parts.length ? Integer.parseInt(parts[index]) : 0;
    }
}
