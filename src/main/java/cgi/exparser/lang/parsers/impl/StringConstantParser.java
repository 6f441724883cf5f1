/*
 * Abstract parser base that only supplies the double- and single-quote character constants to
 * subclasses.
 */
package cgi.exparser.lang.parsers.impl;

import cgi.exparser.lang.parsers.AbstractParser;
import cgi.exparser.lang.parsers.EvaluatableParser;

public abstract class StringConstantParser<C> extends AbstractParser implements EvaluatableParser<C> {

    protected static final char DOUBLE_QUOTE = '"';
    protected static final char SINGLE_QUOTE = '\'';
}
