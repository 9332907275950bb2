// Stand-in for the commercial gudusoft.gsqlparser library, which no registry serves: a statement's
// accept calls preVisit for each of its table names, column references and literals, in text order.
package gudusoft.gsqlparser.nodes;

public class TParseTreeVisitor {
    public void preVisit(TTable node) {
    }

    public void preVisit(TObjectName node) {
    }

    public void preVisit(TConstant node) {
    }
}
