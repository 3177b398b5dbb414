// Stand-in for the in-app messaging / tracking SDK (no registry serves it; its services are not rebuilt): only the members the copied SDK code calls.
package io.selvedex.sdk.domain.model;

public final class Success<T> extends Result<T> {
    public final T value;

    public Success(T value) {
        this.value = value;
    }

    public static Success<Empty> empty() {
        return new Success<>(Empty.INSTANCE);
    }

    @Override
    public boolean isSuccess() {
        return true;
    }
}
