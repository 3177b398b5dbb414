/*
 * CrashReport iterates its fields in this declaration order.
 */
package com.kakao.ad.report;

/** Fields of a crash report; each but REFERER goes out as a form field of its lower-case name. */
public enum ReportField {
    SERVICE, REFERER, APP_VERSION, OS_VERSION, DEVICE, STACK_TRACE, LOG, TIME
}
