// Stand-in for android-gif-drawable (its native decoder can't load on the JVM host): only the members the app calls.
package pl.droidsonroids.gif;

/** Told each time the animation reaches its last frame. */
public interface AnimationListener {
    void onAnimationCompleted(int loopNumber);
}
