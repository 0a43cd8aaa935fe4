package hu.galvolor.banDialog.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Lets one log line through per interval, across all threads, so a repeating failure does not
 * flood the log.
 */
public final class LogRateLimiter {

    private final long intervalMillis;
    /**
     * Starting at 0 lets the first call through, as now minus 0 is the whole epoch time.
     */
    private final AtomicLong lastLog = new AtomicLong();

    public LogRateLimiter(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    /**
     * If the compareAndSet loses a race, another thread logged, so this one stays silent.
     */
    public boolean shouldLog() {
        long now = System.currentTimeMillis();
        long lastLogged = lastLog.get();
        return now - lastLogged >= intervalMillis && lastLog.compareAndSet(lastLogged, now);
    }
}
