// Stand-in for the commercial gudusoft.gsqlparser library, which no registry serves: a string or numeric literal.
package gudusoft.gsqlparser.nodes;

import gudusoft.gsqlparser.TSourceToken;

import java.util.List;

public class TConstant extends TParseTreeNode {
    public TConstant(List<TSourceToken> tokens) {
        super(tokens);
    }

    @Override
    public void accept(TParseTreeVisitor visitor) {
        visitor.preVisit(this);
    }
}
