// Stand-in for the commercial gudusoft.gsqlparser library, which no registry serves: a column reference, such as e.sal.
package gudusoft.gsqlparser.nodes;

import gudusoft.gsqlparser.TSourceToken;

import java.util.List;

public class TObjectName extends TParseTreeNode {
    public TObjectName(List<TSourceToken> tokens) {
        super(tokens);
    }

    @Override
    public void accept(TParseTreeVisitor visitor) {
        visitor.preVisit(this);
    }
}
