// Stand-in for the commercial gudusoft.gsqlparser library, which no registry serves. JSqlParser does
// the parsing; this class turns its tokens and node tree into the token list and statements that
// the anonymizer reads and changes.
package gudusoft.gsqlparser;

import gudusoft.gsqlparser.nodes.TConstant;
import gudusoft.gsqlparser.nodes.TObjectName;
import gudusoft.gsqlparser.nodes.TParseTreeNode;
import gudusoft.gsqlparser.nodes.TTable;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jsqlparser.parser.CCJSqlParser;
import net.sf.jsqlparser.parser.CCJSqlParserConstants;
import net.sf.jsqlparser.parser.CCJSqlParserTreeConstants;
import net.sf.jsqlparser.parser.Node;
import net.sf.jsqlparser.parser.SimpleNode;
import net.sf.jsqlparser.parser.StringProvider;
import net.sf.jsqlparser.parser.Token;

public class TGSqlParser {
    private static final int BLANKS = 257;
    private static final int LINE_BREAK = 258;
    private static final int COMMENT = 259;
    private static final int TOKEN = 260;
    private static final Pattern GAP_PIECE = Pattern.compile("[ \\t]+|\\r\\n|\\r|\\n|[^ \\t\\r\\n]+");

    private final EDbVendor vendor;
    public String sqltext;
    public List<TSqlStatement> sqlstatements;
    public List<TSourceToken> sourcetokenlist;

    /** Reaches the node tree that JSqlParser keeps in a protected field. */
    private static class Parser extends CCJSqlParser {
        Parser(String text) {
            super(new StringProvider(text));
        }

        SimpleNode root() {
            return (SimpleNode) jjtree.rootNode();
        }
    }

    public TGSqlParser(EDbVendor vendor) {
        this.vendor = vendor;
    }

    /** Returns 0 when the text parses, 1 when JSqlParser rejects it. */
    public int parse() {
        sqlstatements = new ArrayList<>();
        sourcetokenlist = new ArrayList<>();
        Parser parser = new Parser(sqltext);
        // Here the vendor only turns on square-bracket quoting for dbvmssql and every other vendor
        // shares one grammar, unlike gsqlparser, which parses each vendor's own dialect.
        parser.withSquareBracketQuotation(vendor == EDbVendor.dbvmssql);
        try {
            parser.Statements();
        } catch (Exception e) {
            return 1;
        }
        Map<Token, Integer> index = new IdentityHashMap<>();
        TreeMap<Integer, TParseTreeNode> nodes = new TreeMap<>();
        List<int[]> statementSpans = new ArrayList<>();
        List<Integer> literals = new ArrayList<>();
        int end = 0;
        int statementStart = -1;
        for (Token token = parser.root().jjtGetFirstToken(); ; token = token.next) {
            if (token.kind == CCJSqlParserConstants.EOF || token.kind == CCJSqlParserConstants.ST_SEMICOLON) {
                if (statementStart >= 0) {
                    statementSpans.add(new int[] {statementStart, sourcetokenlist.size() - 1});
                }
                statementStart = -1;
            }
            if (token.kind == CCJSqlParserConstants.EOF) {
                break;
            }
            addGap(sqltext.substring(end, token.absoluteBegin - 1));
            end = token.absoluteEnd - 1;
            int position = sourcetokenlist.size();
            index.put(token, position);
            sourcetokenlist.add(new TSourceToken(TOKEN, sqltext.substring(token.absoluteBegin - 1, end)));
            if (statementStart < 0 && token.kind != CCJSqlParserConstants.ST_SEMICOLON) {
                statementStart = position;
            }
            if (token.kind == CCJSqlParserConstants.S_CHAR_LITERAL || token.kind == CCJSqlParserConstants.S_LONG
                    || token.kind == CCJSqlParserConstants.S_DOUBLE) {
                literals.add(position);
            }
        }
        addGap(sqltext.substring(end));
        for (int position : literals) {
            nodes.put(position, new TConstant(sourcetokenlist.subList(position, position + 1)));
        }
        collectNames(parser.root(), index, nodes);
        for (int[] span : statementSpans) {
            sqlstatements.add(new TSqlStatement(sourcetokenlist.subList(span[0], span[1] + 1),
                    nodes.subMap(span[0], true, span[1], true).values()));
        }
        return 0;
    }

    /** Splits the text between two parser tokens into runs of blanks, line breaks and the rest. */
    private void addGap(String gap) {
        Matcher piece = GAP_PIECE.matcher(gap);
        while (piece.find()) {
            char first = piece.group().charAt(0);
            int code = first == ' ' || first == '\t' ? BLANKS : first == '\r' || first == '\n' ? LINE_BREAK : COMMENT;
            sourcetokenlist.add(new TSourceToken(code, piece.group()));
        }
    }

    private void collectNames(Node node, Map<Token, Integer> index, TreeMap<Integer, TParseTreeNode> nodes) {
        SimpleNode simpleNode = (SimpleNode) node;
        int id = simpleNode.getId();
        if (id == CCJSqlParserTreeConstants.JJTTABLENAME || id == CCJSqlParserTreeConstants.JJTCOLUMN) {
            Integer first = index.get(simpleNode.jjtGetFirstToken());
            Integer last = index.get(simpleNode.jjtGetLastToken());
            if (first != null && last != null && first <= last) {
                List<TSourceToken> span = sourcetokenlist.subList(first, last + 1);
                nodes.put(first, id == CCJSqlParserTreeConstants.JJTTABLENAME ? new TTable(span) : new TObjectName(span));
            }
        }
        for (int i = 0; i < node.jjtGetNumChildren(); i++) {
            collectNames(node.jjtGetChild(i), index, nodes);
        }
    }
}
