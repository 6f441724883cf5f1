package escort.wf.disp.driver.dao;

public interface DispDaoProvider {

    /**
     * Returns the data access object bound to the given client name.
     */
    DispDao getDispDao(String clientName);

}
