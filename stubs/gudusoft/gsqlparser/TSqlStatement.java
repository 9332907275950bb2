// Stand-in for the commercial gudusoft.gsqlparser library, which no registry serves: one parsed
// statement, its text and the table names, column references and literals in it.
package gudusoft.gsqlparser;

import gudusoft.gsqlparser.nodes.TParseTreeNode;
import gudusoft.gsqlparser.nodes.TParseTreeVisitor;

import java.util.Collection;
import java.util.List;

public class TSqlStatement extends TParseTreeNode {
    private final Collection<TParseTreeNode> nodes;

    TSqlStatement(List<TSourceToken> tokens, Collection<TParseTreeNode> nodes) {
        super(tokens);
        this.nodes = nodes;
    }

    @Override
    public void accept(TParseTreeVisitor visitor) {
        for (TParseTreeNode node : nodes) {
            node.accept(visitor);
        }
    }
}
