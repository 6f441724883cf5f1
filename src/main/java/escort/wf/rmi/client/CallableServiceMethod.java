package escort.wf.rmi.client;

/**
 * An interface of a method to be called for a service instance.
 * @param <S> service type
 * @param <R> result type
 */
public interface CallableServiceMethod<S, R> {
	/**
	 * Does required operation on a given service and returns result.
	 * 
	 * @param service object on which to perform operation
	 * @return a result object
	 */
	R callFor(S service);
}
