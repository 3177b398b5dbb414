// Stand-in for Gson internals under their shrunk names, as PolaroidUtils.kt names them: only the members it calls.
package com.google.gson.internal;

/** Makes new instances. */
public interface i_2<T> {
    T d();
}
