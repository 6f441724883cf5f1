package escort.wf.disp.driver.dao;

public interface DispDaoProvider {

    /**
     * Returns the data access object bound to the given client code.
     */
    DispDao getDispDao(String clientCode);

}
