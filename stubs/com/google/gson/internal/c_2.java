// Stand-in for Gson internals under their shrunk names, as PolaroidUtils.kt names them: only the members it calls.
package com.google.gson.internal;

/** Holder of instance makers. */
public class c_2 {
}
