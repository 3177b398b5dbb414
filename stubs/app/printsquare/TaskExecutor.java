// Stand-in for media/utility library internals named under renamed packages: only the members the project calls.
package app.printsquare;

import java.util.concurrent.Executor;

public interface TaskExecutor extends Executor {
}
