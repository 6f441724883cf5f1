package cgi.exparser.lang.methods;

/**
 * Method with the parser-wide heavy-optimization flag; methods are consistent unless they
 * override isConsistent.
 */
public abstract class AbstractMethod<C> implements Method<C> {
	/**
	 * Off until setUseHeavyOptimization is called. Each method instance keeps its own flag.
	 */
	private boolean useHeavyOptimization = false;

	/**
	 * True means the same arguments always give the same result, so a call with constant
	 * arguments is folded at parse time with a null context.
	 */
	@Override
	public boolean isConsistent() {
		return true;
	}

	@Override
	public boolean isUseHeavyOptimization() {
		return useHeavyOptimization;
	}

	public void setUseHeavyOptimization(boolean useHeavyOptimization) {
		this.useHeavyOptimization = useHeavyOptimization;
	}
}
