/*
 * Holds the state of one banned player's connection: the ban record, whether the dialog was shown,
 * a pending event continuation, and the scheduled timeout and keep-alive tasks. The methods that
 * read or change this state synchronize on the instance. Cleanup is one-way: after it runs, the
 * setters drop any new continuation and cancel any newly supplied task at once, so nothing
 * scheduled late outlives the session.
 */
package hu.galvolor.banDialog.data;

import com.velocitypowered.api.event.Continuation;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.scheduler.ScheduledTask;

public class BannedSession {

    private final BanDetails details;
    private final Player player;
    private boolean dialogShown;
    private boolean cleanedUp;
    private Continuation continuation;
    private ScheduledTask timeoutTask;
    private ScheduledTask keepAliveTask;

    public BannedSession(BanDetails details, Player player) {
        this.details = details;
        this.player = player;
    }

    public BanDetails getDetails() {
        return details;
    }

    /**
     * Returns true only to the first caller before cleanup, so the dialog is sent at most once per
     * session.
     */
    public synchronized boolean markDialogShown() {
        if (dialogShown || cleanedUp) {
            return false;
        }
        dialogShown = true;
        return true;
    }

    public synchronized boolean isDialogShown() {
        return dialogShown;
    }

    public Player getPlayer() {
        return player;
    }

    public boolean belongsTo(Player player) {
        // Compares by reference, so a different Player object for the same account does not match.
        return this.player == player;
    }

    public synchronized Continuation getContinuation() {
        return continuation;
    }

    public synchronized void setContinuation(Continuation continuation) {
        if (cleanedUp) {
            return;
        }
        this.continuation = continuation;
    }

    public synchronized ScheduledTask getTimeoutTask() {
        return timeoutTask;
    }

    public synchronized void setTimeoutTask(ScheduledTask timeoutTask) {
        if (cleanedUp) {
            timeoutTask.cancel();
            return;
        }
        this.timeoutTask = timeoutTask;
    }

    public synchronized void setKeepAliveTask(ScheduledTask keepAliveTask) {
        if (cleanedUp) {
            keepAliveTask.cancel();
            return;
        }
        this.keepAliveTask = keepAliveTask;
    }

    public synchronized void cancelKeepAliveTask() {
        if (keepAliveTask != null) {
            keepAliveTask.cancel();
            keepAliveTask = null;
        }
    }

    /**
     * Repeat calls return early. Calling the synchronized cancelKeepAliveTask while already
     * holding the lock works because Java monitors are reentrant.
     */
    public synchronized void cleanup() {
        if (cleanedUp) {
            return;
        }
        cleanedUp = true;
        continuation = null;
        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }
        cancelKeepAliveTask();
    }
}
