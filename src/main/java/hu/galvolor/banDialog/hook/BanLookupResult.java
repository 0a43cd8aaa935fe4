package hu.galvolor.banDialog.hook;

import hu.galvolor.banDialog.data.BanDetails;

/**
 * Result of a ban lookup.
 */
public record BanLookupResult(Status status, BanDetails details) {

    /**
     * Only BANNED carries details; every other status is built with null details, so callers must
     * null-check details before use.
     */
    public enum Status {
        NOT_BANNED,
        BANNED,
        OVERLOADED,
        FAILED,
        UNAVAILABLE
    }

    /**
     * Creates a result indicating that the player is not banned.
     *
     * @return the not banned result
     */
    public static BanLookupResult notBanned() {
        return new BanLookupResult(Status.NOT_BANNED, null);
    }

    /**
     * Creates a banned lookup result with ban details.
     *
     * @param details the active ban details
     * @return the banned result
     */
    public static BanLookupResult banned(BanDetails details) {
        return new BanLookupResult(Status.BANNED, details);
    }

    /**
     * Creates an unavailable lookup result.
     *
     * @param status the unavailability status
     * @return the unavailable result
     */
    public static BanLookupResult unavailable(Status status) {
        // Callers pass OVERLOADED, FAILED or UNAVAILABLE here; passing BANNED would give a banned
        // result with no details.
        return new BanLookupResult(status, null);
    }
}
