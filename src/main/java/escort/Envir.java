package escort;

/**
 * Environment parameters
 */
public class Envir {
	
	// If development, DEVELOPMENT = true
	public static final boolean DEVELOPMENT = false;
}
