/*
 * Settings holder for the parser: delimiter characters for groups and lists, the string quoting
 * style, and two optimization switches, all with defaults set here.
 */
package cgi.exparser.context;

public class ParserConfig {

    /**
     * Group delimiters default to the same characters as list delimiters.
     */
    private char groupStartChar = '(';
    private char groupEndChar = ')';

    /**
     * Same defaults as the group delimiters, so by default one pair of characters serves both.
     */
    private char listStartChar = '(';
    private char listEndChar = ')';
    /**
     * Separator between list items, defaulting to a comma.
     */
    private char listSeparatorChar = ',';

    /**
     * ParserContextImpl reads this on the first string constant parser request: Pascal-style
     * parser when true, Java-style parser otherwise.
     */
    private boolean pascalQuotes = false;
    /**
     * Off by default; handed on with this whole object to the method and binary operator
     * configurers.
     */
    private boolean useHeavyOptimization = false;
    /**
     * When true, ParserContextImpl.reuse returns an earlier equal Evaluatable instead of the given
     * one; off by default.
     */
    private boolean useEvaluatableCache = false;

    public char getGroupStartChar() {
        return groupStartChar;
    }

    public void setGroupStartChar(char groupStartChar) {
        this.groupStartChar = groupStartChar;
    }

    public char getGroupEndChar() {
        return groupEndChar;
    }

    public void setGroupEndChar(char groupEndChar) {
        this.groupEndChar = groupEndChar;
    }

    public boolean isPascalQuotes() {
        return pascalQuotes;
    }

    public void setPascalQuotes(boolean pascalQuotes) {
        this.pascalQuotes = pascalQuotes;
    }

    public char getListStartChar() {
        return listStartChar;
    }

    public void setListStartChar(char listStartChar) {
        this.listStartChar = listStartChar;
    }

    public char getListEndChar() {
        return listEndChar;
    }

    public void setListEndChar(char listEndChar) {
        this.listEndChar = listEndChar;
    }

    public char getListSeparatorChar() {
        return listSeparatorChar;
    }

    public void setListSeparatorChar(char listSeparatorChar) {
        this.listSeparatorChar = listSeparatorChar;
    }

    public boolean isUseHeavyOptimization() {
        return useHeavyOptimization;
    }

    public void setUseHeavyOptimization(boolean heavyOptimization) {
        this.useHeavyOptimization = heavyOptimization;
    }

    public boolean isUseEvaluatableCache() {
        return useEvaluatableCache;
    }

    public void setUseEvaluatableCache(boolean useEvaluatableCache) {
        this.useEvaluatableCache = useEvaluatableCache;
    }

}
