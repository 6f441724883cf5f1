package cgi.exparser.lang.expressions;

import cgi.exparser.ParserContext;
import cgi.exparser.lang.Evaluatable;
import cgi.exparser.lang.HasEvaluatable;
import cgi.exparser.lang.Immutable;
import cgi.exparser.lang.Recalculatable;
import cgi.exparser.lang.variables.CalculatedVariable;

import java.util.ArrayList;
import java.util.List;

/**
 * Arguments of a method call. Each argument is evaluated lazily, on first request, and its value is
 * kept until recalculate is called, so a method reads each argument at most once per call.
 * Values are cached inside shared expression instances, so this class is not thread-safe.
 */
public class MethodArguments <C> {

	private final List <Evaluatable<C>> arguments;
	/**
	 * Null until build runs, so recalculate, evaluate and getRecalculatable throw
	 * NullPointerException before that. Entry i wraps the argument at index i.
	 */
	private List <Recalculatable<C>> recalculatables;

	public MethodArguments (List <Evaluatable<C>> arguments) {
		// Copied so that build can replace entries without changing the caller's list.
		this.arguments = new ArrayList<>(arguments);
	}

	/**
	 * Resolves every HasEvaluatable argument and wraps each one in a value cache. Must run before
	 * the arguments are evaluated. An empty list never touches the parser context, so it may be
	 * null then.
	 *
	 * @return true if every resolved argument is immutable (always true for an empty list)
	 */
	public boolean build (ParserContext<C> parserContext) {
		boolean allImmutable = true;
		List <Recalculatable<C>> wrappers = new ArrayList<>(arguments.size());
		for (int index = 0; index < arguments.size(); index++) {
			Evaluatable <C> argument = arguments.get(index);
			//Replace HasEvaluatable object by evaluatable body
			if (argument instanceof HasEvaluatable) {
				@SuppressWarnings("unchecked")
				HasEvaluatable <C> hasEval = (HasEvaluatable <C>) argument;
				argument = hasEval.getEvaluatable(parserContext);
				// The resolved body replaces the entry, so get, equals and hashCode see the body
				// after build.
				arguments.set(index, argument);
			}
			// Checked after resolution, so the resolved body decides whether the call counts as
			// immutable.
			if (!(argument instanceof Immutable)) {
				allImmutable = false;
			}
			wrappers.add(CalculatedVariable.createFrom(argument));
		}
		// Assigned only once every argument has resolved, so a failing getEvaluatable leaves the
		// previous wrappers in place.
		recalculatables = wrappers;
		return allImmutable;
	}

	/**
	 * Drops every cached argument value, so the next evaluate computes it again.
	 */
	public void recalculate () {
		for (Recalculatable <C> recalculatable : recalculatables) {
			recalculatable.recalculate();
		}
	}

	public int size () {
		return arguments.size();
	}

	/**
	 * Value of the argument at the index, computed on first request after recalculate.
	 */
	public Object evaluate (int index, C executionContext) {
		return recalculatables.get(index).evaluate(executionContext);
	}

	/**
	 * The caching wrapper of the argument at the index; evaluating it gives the same value as
	 * evaluate(index, context).
	 */
	public Recalculatable <C> getRecalculatable (int index) {
		return recalculatables.get(index);
	}

	/**
	 * The argument expression itself, without the cache.
	 */
	public Evaluatable <C> get (int index) {
		return arguments.get(index);
	}

	@Override
	public int hashCode() {
		// Hash and equality follow the argument expressions, not cached values. Both can change
		// when build replaces an entry.
		return arguments.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		MethodArguments<?> other = (MethodArguments<?>) obj;
		return arguments.equals(other.arguments);
	}
}
