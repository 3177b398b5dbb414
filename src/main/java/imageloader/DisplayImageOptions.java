/*
 * Its Builder overrides build to create this subclass and fill it with the same copy step, so it
 * carries exactly the base values.
 */
package imageloader;

/** DisplayOptions made by its own Builder (the sign-in and photo card screens use this name). */
public class DisplayImageOptions extends DisplayOptions {

    public static class Builder extends DisplayOptions.DisplayOptionsBuilder {
        @Override
        public DisplayImageOptions build() {
            DisplayImageOptions o = new DisplayImageOptions();
            fill(o);
            return o;
        }
    }
}
