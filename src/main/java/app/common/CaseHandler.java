/*
 * Pairs an unchangeable case id with an object that code can synchronize on.
 */
package app.common;

/** A lock object tagged with the case it guards. */
public class CaseHandler {
    public final int caseId;

    public CaseHandler(int caseId) {
        this.caseId = caseId;
    }
}
