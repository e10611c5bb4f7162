/*
 * Runs each test class under Robolectric with a class loader that does not acquire the
 * org.apache.http package. Those classes are then loaded outside Robolectric's sandbox rather than
 * taken from Android's framework jar.
 */
package com.eltavia.kgoal;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric as the app's host, with the whole Apache HTTP client taken from its own jar: Android's
 * jar keeps a few of that client's classes (SSLSocketFactory among them) in an older form that the
 * rest of the client can't use for HTTPS.
 */
public class HostRunner extends RobolectricTestRunner {

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Starts from the default configuration, so every other instrumentation setting stays as
        // Robolectric sets it.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http").build();
    }
}
