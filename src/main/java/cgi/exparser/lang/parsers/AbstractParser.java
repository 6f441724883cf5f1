/*
 * Empty base class with no members; several parsers here extend it.
 */
package cgi.exparser.lang.parsers;

public abstract class AbstractParser {
}
