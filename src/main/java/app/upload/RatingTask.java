/*
 * Holds one ReviewDialog reference, built once in the constructor and never reassigned, since both
 * fields are final.
 */
package app.upload;

/** A rating request of the review dialog; task.dialog is the dialog it belongs to. */
public class RatingTask {
    public static class Task {
        public final ReviewDialog dialog;

        public Task(ReviewDialog dialog) {
            this.dialog = dialog;
        }
    }

    public final Task task;

    public RatingTask(ReviewDialog dialog) {
        this.task = new Task(dialog);
    }
}
