package com.igaworks.v2.core.result;

/** Result of a tracker call that hands back data to the app. */
public class Result {
}
