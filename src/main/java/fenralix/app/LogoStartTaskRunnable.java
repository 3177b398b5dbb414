/*
 * When run, creates and executes a new LoginTask on the logo activity held by the resource load
 * task.
 */
package fenralix.app;

public class LogoStartTaskRunnable implements Runnable {
    public final LogoActivity.ResourceLoadTask owner;
    public LogoStartTaskRunnable(LogoActivity.ResourceLoadTask owner) {
        this.owner = owner;
    }

    public void run() {
        owner.activity.new LoginTask().execute();
    }
}
