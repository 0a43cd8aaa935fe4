/*
 * An immutable ban record: who was banned, by whom and why, with issue and expiry times in epoch
 * milliseconds. Its helpers format those times in the system default time zone using a formatter
 * the caller supplies.
 */
package hu.galvolor.banDialog.data;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public record BanDetails(
        long id,
        String player,
        String uuid,
        String bannedByName,
        String reason,
        long time,
        long until,
        boolean active
) {

    public boolean isPermanent() {
        // A non-positive expiry, such as 0 or -1, counts as permanent.
        return until <= 0L;
    }

    public String formatIssuedDate(DateTimeFormatter formatter) {
        if (time <= 0L) {
            return "Unknown";
        }
        return formatter.format(Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()));
    }

    public String formatExpiryDate(DateTimeFormatter formatter, String permanentText) {
        if (isPermanent()) {
            return permanentText;
        }
        return formatter.format(Instant.ofEpochMilli(until).atZone(ZoneId.systemDefault()));
    }
}
