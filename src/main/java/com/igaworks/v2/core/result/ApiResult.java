/*
 * An abstract Result subtype; each subclass decides what success means.
 */
package com.igaworks.v2.core.result;

/** Result of a tracker API request. */
public abstract class ApiResult extends Result {
    public abstract boolean isSuccess();
}
