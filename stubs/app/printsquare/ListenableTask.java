// Stand-in for media/utility library internals named under renamed packages: only the members the project calls.
package app.printsquare;

public interface ListenableTask {
    void addListener(Runnable listener, TaskExecutor executor);
}
