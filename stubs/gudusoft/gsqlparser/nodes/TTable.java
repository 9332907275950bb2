// Stand-in for the commercial gudusoft.gsqlparser library, which no registry serves: a table name, such as db.emp.
package gudusoft.gsqlparser.nodes;

import gudusoft.gsqlparser.TSourceToken;

import java.util.List;

public class TTable extends TParseTreeNode {
    public TTable(List<TSourceToken> tokens) {
        super(tokens);
    }

    @Override
    public void accept(TParseTreeVisitor visitor) {
        visitor.preVisit(this);
    }
}
