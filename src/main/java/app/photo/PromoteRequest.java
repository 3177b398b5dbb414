/*
 * Carries the notification id and pack id, plus the source storage, destination storage and
 * timestamp that PackPromoter uses to locate both pack directories.
 */
package app.photo;

import app.common.PackTask;

public final class PromoteRequest extends PackTask {
    public final int fromStorage;
    public final int toStorage;
    public final long timestamp;

    public PromoteRequest(int notificationId, String packId, int fromStorage, int toStorage, long timestamp) {
        super(notificationId, packId);
        this.fromStorage = fromStorage;
        this.toStorage = toStorage;
        this.timestamp = timestamp;
    }
}
