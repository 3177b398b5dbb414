/*
 * Runs each test under Robolectric with the default instrumentation, except that the
 * org.apache.http package is left to the test class path instead of being taken over by
 * Robolectric's loader.
 */
package fenralix.app;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with the app's Apache HTTP client as the app is built against it: Android's framework jar holds a
 * few older org.apache.http classes (SSLSocketFactory and its interfaces) that don't fit the httpclient 4.5 the app
 * is compiled with, so that package is taken from the class path, as one library.
 */
public class AppRunner extends RobolectricTestRunner {

    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Starts from the configuration the base runner built for this method, so every other rule
        // it sets still holds.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http")
                .build();
    }
}
