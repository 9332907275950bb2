// Stand-in for the commercial gudusoft.gsqlparser library, which no registry serves: a part of the
// parsed text, seen through the source tokens that it spans.
package gudusoft.gsqlparser.nodes;

import gudusoft.gsqlparser.TSourceToken;

import java.util.List;

public abstract class TParseTreeNode {
    protected final List<TSourceToken> tokens;

    protected TParseTreeNode(List<TSourceToken> tokens) {
        this.tokens = tokens;
    }

    public abstract void accept(TParseTreeVisitor visitor);

    /** Puts text in place of the node's tokens, so the statement's text shows it. */
    public void setString(String text) {
        for (TSourceToken token : tokens) {
            token.astext = "";
        }
        tokens.get(0).astext = text;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (TSourceToken token : tokens) {
            text.append(token.astext);
        }
        return text.toString();
    }
}
