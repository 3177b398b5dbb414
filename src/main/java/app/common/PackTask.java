/*
 * Carries the fixed notification id and pack id that a pack request reports under, both set once
 * in the constructor.
 */
package app.common;

/**
 * Base of the asset-pack requests (app/photo PromoteRequest): the notification they report
 * under and the pack they concern.
 */
public class PackTask {
    public final int notificationId;
    public final String packId;

    public PackTask(int notificationId, String packId) {
        this.notificationId = notificationId;
        this.packId = packId;
    }
}
