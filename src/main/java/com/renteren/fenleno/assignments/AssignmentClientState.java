/*
 * Holds at most one pending assignment invitation on the client. setPendingInvite replaces any
 * earlier invite and stamps it with the local receive time, getPendingInvite hands it out for
 * display, and clearPendingInvite drops it. The single static field is read and written only
 * inside synchronized methods, so concurrent callers do not interleave a replace with a read.
 */
package com.renteren.fenleno.assignments;

import java.util.UUID;

/**
 * Client-side state for assignment invitations.
 *
 * All fields are static and guarded by synchronized methods.
 */
public class AssignmentClientState {

    /**
     * Immutable snapshot; expiry counts from receivedAtMillis, the client's clock when the invite
     * arrived.
     */
    public static class PendingInvite {
        public final UUID inviteId;
        public final String hostName;
        public final String assignmentName;
        public final String giverId;
        public final int expirySeconds;
        public final long receivedAtMillis;

        public PendingInvite(UUID inviteId,
                             String hostName,
                             String assignmentName,
                             String giverId,
                             int expirySeconds,
                             long receivedAtMillis) {
            this.inviteId = inviteId;
            this.hostName = hostName;
            this.assignmentName = assignmentName;
            this.giverId = giverId;
            this.expirySeconds = expirySeconds;
            this.receivedAtMillis = receivedAtMillis;
        }

        /**
         * Returns whole seconds left, truncating the elapsed time. With expirySeconds 30 and
         * 12,800 ms elapsed, 12 seconds count as used and 18 remain. A non-positive expiry, or an
         * elapsed time past it, gives 0 and never a negative number.
         */
        public int getRemainingSeconds() {
            if (expirySeconds <= 0) return 0;
            long now = System.currentTimeMillis();
            long elapsedMs = now - receivedAtMillis;
            int elapsedSec = (int) (elapsedMs / 1000L);
            int remaining = expirySeconds - elapsedSec;
            return Math.max(remaining, 0);
        }
    }

    private static PendingInvite pendingInvite;

    public static synchronized void setPendingInvite(UUID inviteId,
                                                     String hostName,
                                                     String assignmentName,
                                                     String giverId,
                                                     int expirySeconds) {
        pendingInvite = new PendingInvite(
                inviteId,
                hostName,
                assignmentName,
                giverId,
                expirySeconds,
                System.currentTimeMillis()
        );
    }

    public static synchronized PendingInvite getPendingInvite() {
        return pendingInvite;
    }

    public static synchronized void clearPendingInvite() {
        pendingInvite = null;
    }
}
