/*
 * Single entry point that runs disposition for a client code over a set of xref ids on behalf of a
 * requester and returns a DispResult.
 */
package escort.wf.disp.driver;

public interface Dispositioner {
    DispResult run(String clientCode, XrefIdSet xrefIdSet, String requester);
}
