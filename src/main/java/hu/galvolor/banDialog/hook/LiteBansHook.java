/*
 * Looks up the most recent active ban matching a player's UUID or IP through the LiteBans database
 * API and reports it as a BanLookupResult status. A semaphore caps how many lookups run at once,
 * so callers wait up to five seconds for a slot and get OVERLOADED instead of piling onto the
 * database. Every failure path returns a status instead of throwing, and failures share one
 * rate-limited logger, so a burst of errors produces at most one log line per thirty seconds.
 */
package hu.galvolor.banDialog.hook;

import hu.galvolor.banDialog.data.BanDetails;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import litebans.api.Database;

import org.slf4j.Logger;

/**
 * Hook for interacting with the LiteBans database via its public API.
 * Provides safe access to active ban details.
 */
public class LiteBansHook {

    private static final int MAX_CONCURRENT_QUERIES = 32;
    private static final int QUERY_WAIT_SECONDS = 5;
    private static final int QUERY_TIMEOUT_SECONDS = 5;
    private static final long ERROR_LOG_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(30);

    private final Logger logger;
    /**
     * Shared by all callers of fetchBanDetails; a permit is held only while a single query runs.
     */
    private final Semaphore queryPermits = new Semaphore(MAX_CONCURRENT_QUERIES);
    /**
     * Holds the time in epoch milliseconds of the last failure that was logged; zero means nothing
     * has been logged yet.
     */
    private final AtomicLong lastQueryErrorLog = new AtomicLong();

    public LiteBansHook(Logger logger) {
        this.logger = logger;
    }

    /**
     * Fetches details of an active ban for the player.
     * Checks against both UUID and IP Address.
     *
     * @param uuid The player's UUID (nullable)
     * @param playerName The username of the player
     * @param ip The player's IP address
     * @return A {@link BanLookupResult} describing the ban status.
     */
    public BanLookupResult fetchBanDetails(UUID uuid, String playerName, String ip) {
        // With no database handle the query is never attempted and no permit is taken.
        if (Database.get() == null) {
            // LiteBans database is not available
            return BanLookupResult.unavailable(BanLookupResult.Status.UNAVAILABLE);
        }
        boolean permitAcquired = false;
        // Both parameters are bound to one OR condition, and ordering by descending id with LIMIT
        // 1 returns only the newest matching active ban.
        String query = "SELECT id, reason, banned_by_name, time, until, active FROM {bans} "
                + "WHERE (uuid = ? OR ip = ?) AND active = 1 "
                + "ORDER BY id DESC LIMIT 1";
        try {
            // Waits up to five seconds for a slot; an interrupt while waiting lands in the
            // InterruptedException branch with no permit held.
            permitAcquired = queryPermits.tryAcquire(
                    QUERY_WAIT_SECONDS,
                    TimeUnit.SECONDS
            );
            if (!permitAcquired) {
                logQueryFailure(
                        "Ban verification is at capacity; rejecting the login until capacity is available.",
                        null
                );
                return BanLookupResult.unavailable(BanLookupResult.Status.OVERLOADED);
            }
            // Only a found row returns from inside this block; an empty result set falls through
            // to notBanned after the finally block releases the permit.
            try (PreparedStatement stmt = Database.get().prepareStatement(query)) {
                stmt.setQueryTimeout(QUERY_TIMEOUT_SECONDS);
                // Null inputs are turned into empty strings so setString always receives a
                // non-null value.
                String uuidStr = uuid != null ? uuid.toString() : "";
                String ipStr = ip != null ? ip : "";
                stmt.setString(1, uuidStr);
                stmt.setString(2, ipStr);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        long id = rs.getLong("id");
                        String reason = rs.getString("reason");
                        String bannedByName = rs.getString("banned_by_name");
                        long time = rs.getLong("time");
                        long until = rs.getLong("until");
                        boolean active = rs.getBoolean("active");
                        // Blank or missing reason and issuer values are replaced so BanDetails
                        // never carries them empty.
                        if (reason == null || reason.isBlank()) {
                            reason = "No reason specified";
                        }
                        if (bannedByName == null || bannedByName.isBlank()) {
                            bannedByName = "Console";
                        }
                        return BanLookupResult.banned(new BanDetails(
                                id, playerName, uuidStr, bannedByName, reason, time, until, active
                        ));
                    }
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up the call stack can still see the
            // interrupt.
            Thread.currentThread().interrupt();
            return BanLookupResult.unavailable(BanLookupResult.Status.OVERLOADED);
        } catch (SQLException e) {
            logQueryFailure(
                    "Failed to query ban details for " + playerName + " (" + uuid + ").",
                    e
            );
            return BanLookupResult.unavailable(BanLookupResult.Status.FAILED);
        } catch (Exception e) {
            logQueryFailure("Unexpected error querying LiteBans database.", e);
            return BanLookupResult.unavailable(BanLookupResult.Status.FAILED);
        } finally {
            // Releases only a permit this call acquired, so a timed-out or interrupted wait never
            // adds an extra permit to the semaphore.
            if (permitAcquired) {
                queryPermits.release();
            }
        }
        return BanLookupResult.notBanned();
    }

    /**
     * Rate-limits failure logs to one per thirty-second window: if the last log was at 1000 ms, a
     * failure at 20000 ms is dropped (19000 < 30000) and one at 31000 ms is logged. The
     * compareAndSet lets only one of several racing threads win a window. Messages without a
     * throwable are logged as warnings.
     */
    private void logQueryFailure(String message, Throwable error) {
        long now = System.currentTimeMillis();
        long lastLog = lastQueryErrorLog.get();
        if (now - lastLog < ERROR_LOG_INTERVAL_MILLIS
                || !lastQueryErrorLog.compareAndSet(lastLog, now)) {
            return;
        }
        if (error == null) {
            logger.warn(message);
        } else {
            logger.error(message, error);
        }
    }
}
