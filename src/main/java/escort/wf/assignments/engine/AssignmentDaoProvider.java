/*
 * Looks up the assignment data-access object for a given client code.
 */
package escort.wf.assignments.engine;

public interface AssignmentDaoProvider {

    public AssignmentDao getAssignmentDao(String clientCode);

}
