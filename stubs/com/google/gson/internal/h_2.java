// Stand-in for Gson internals under their shrunk names, as PolaroidUtils.kt names them: only the members it calls.
package com.google.gson.internal;

/** An insertion-ordered map, as Gson's own. */
public class h_2<K, V> extends java.util.LinkedHashMap<K, V> {
}
