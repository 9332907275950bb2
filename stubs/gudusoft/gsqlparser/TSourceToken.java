// Stand-in for the commercial gudusoft.gsqlparser library, which no registry serves: one piece of
// the parsed text, a parser token or the blanks, line break or comment between two of them.
package gudusoft.gsqlparser;

public class TSourceToken {
    public int tokencode;
    public String astext;

    public TSourceToken(int tokencode, String astext) {
        this.tokencode = tokencode;
        this.astext = astext;
    }
}
