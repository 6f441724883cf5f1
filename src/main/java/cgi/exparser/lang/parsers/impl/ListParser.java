/*
 * Parses a delimited, separator-separated list of expressions into a List, using the list item
 * parser for each element. The delimiters, the separator and the item parser are all taken in
 * init, which must run first. It returns null when the start character is missing, so callers can
 * tell "no list" apart from an empty list.
 */
package cgi.exparser.lang.parsers.impl;

import cgi.exparser.context.ParserProvider;
import cgi.exparser.lang.Evaluatable;
import cgi.exparser.lang.ParserException;
import cgi.exparser.lang.parsers.AbstractParser;
import cgi.exparser.lang.parsers.EvaluatableParser;
import cgi.exparser.util.StringProgressor;

import java.util.ArrayList;
import java.util.List;

public class ListParser<C> extends AbstractParser {

	private char startChar;

	private char endChar;

	private char separatorChar;

	private EvaluatableParser<C> listItemParser;

	public <T extends ParserProvider<C>> void init(T context) {
		this.startChar = context.getParserConfig().getListStartChar();
		this.endChar = context.getParserConfig().getListEndChar();
		this.separatorChar = context.getParserConfig().getListSeparatorChar();
		this.listItemParser = context.getListItemParser();
	}

	public List<Evaluatable<C>> parse(StringProgressor progressor) {
		if (progressor.progressOnMatch(startChar)) {
			List<Evaluatable<C>> evaluatables = new ArrayList<Evaluatable<C>>(4);
			progressor.skipWhiteSpace();
			final char endChar = this.endChar;
			final EvaluatableParser<C> listItemParser = this.listItemParser;
			final char separatorChar = this.separatorChar;
			// The loop ends only on the end character; for example, (1, 2) yields two items and ()
			// yields an empty list.
			while (!progressor.progressOnMatch(endChar)) {
				// Every item after the first must be preceded directly by the separator.
				// Whitespace after the separator is skipped here, but whitespace before it must
				// already have been consumed by the item parser.
				if (!evaluatables.isEmpty()) {
					if (progressor.progress() != separatorChar) {
						throw new ParserException("Argument separater expected");
					} else {
						progressor.skipWhiteSpace();
					}
				}
				Evaluatable<C> evaluatable = listItemParser.parse(progressor);
				// A trailing separator such as (1,) ends up here, because no item follows it.
				if (evaluatable == null) {
					throw new ParserException("Argument expected");
				}
				evaluatables.add(evaluatable);
  			}
			return evaluatables;
		}
		return null;
	}

}
