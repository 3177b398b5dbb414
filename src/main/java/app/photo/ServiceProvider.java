/*
 * Factory that builds a new PackService on every get call from nine injected providers. Storage,
 * cache, registry, config and listener are resolved when get runs and cast to their expected
 * types. Executor, logger and dispatcher are wrapped with LazyValues.of, so they are resolved
 * later by the service instead. The context provider must be a ContextModule, because its context
 * is read directly rather than through get.
 */
package app.photo;

import app.inject.LazyValues;
import app.inject.ValueProvider;

public final class ServiceProvider implements ValueProvider {

    public final ValueProvider contextProvider;

    public final ValueProvider storageProvider;

    public final ValueProvider cacheProvider;

    public final ValueProvider executorProvider;

    public final ValueProvider registryProvider;

    public final ValueProvider configProvider;

    public final ValueProvider loggerProvider;

    public final ValueProvider dispatcherProvider;

    public final ValueProvider listenerProvider;

    public ServiceProvider(
            ValueProvider contextProvider,
            ValueProvider storageProvider,
            ValueProvider cacheProvider,
            ValueProvider executorProvider,
            ValueProvider registryProvider,
            ValueProvider configProvider,
            ValueProvider loggerProvider,
            ValueProvider dispatcherProvider,
            ValueProvider listenerProvider) {
        this.contextProvider = contextProvider;
        this.storageProvider = storageProvider;
        this.cacheProvider = cacheProvider;
        this.executorProvider = executorProvider;
        this.registryProvider = registryProvider;
        this.configProvider = configProvider;
        this.loggerProvider = loggerProvider;
        this.dispatcherProvider = dispatcherProvider;
        this.listenerProvider = listenerProvider;
    }

    /**
     * Argument order must match the PackService constructor; each cast fails at call time if a
     * provider supplies the wrong type.
     */
    @Override
    public final Object get() {
        return new PackService(
                ((ContextModule) contextProvider).context(),
                (PackStorage) storageProvider.get(),
                (PackCache) cacheProvider.get(),
                LazyValues.of(executorProvider),
                (PackRegistry) registryProvider.get(),
                (PackConfig) configProvider.get(),
                LazyValues.of(loggerProvider),
                LazyValues.of(dispatcherProvider),
                (PackListener) listenerProvider.get());
    }
}
