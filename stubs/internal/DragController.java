// Stand-in for Firebase Auth / Google Play services internals under renamed packages (the sign-in and Play services IPC services are not rebuilt): only the members the copied messenger code calls.
package internal;

import tasks.BaseActivity;
import tasks.ProductInfo;

/** Shared continuations. */
public final class DragController {
    /** Hands the finished task on as it is. */
    public static final BaseActivity RESULT_CONTINUATION = new BaseActivity() {
        @Override
        public Object then(ProductInfo task) {
            return task;
        }
    };
}
