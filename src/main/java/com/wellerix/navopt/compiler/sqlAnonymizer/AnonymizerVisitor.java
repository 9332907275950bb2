/*
 * Walks a parsed statement's table names, column references and literals, each kind switched on by
 * its own flag, and rewrites their text in place through setString so the statement's text then
 * shows the result. Names go through the shared Encryptor one dot-separated part at a time, so the
 * same part always gives the same text for one key, while literals get the fixed masks from
 * Constants, keeping only whether they were a string, an integer or something else.
 */
package com.wellerix.navopt.compiler.sqlAnonymizer;

import com.wellerix.navopt.compiler.constants.Constants;

import gudusoft.gsqlparser.nodes.TConstant;
import gudusoft.gsqlparser.nodes.TObjectName;
import gudusoft.gsqlparser.nodes.TParseTreeVisitor;
import gudusoft.gsqlparser.nodes.TTable;

/**
 * Replaces each dot-separated part of a table or column name by its encrypted name, and masks
 * string, integer and decimal literals. A failure to encrypt leaves the statement's accept.
 */
public class AnonymizerVisitor extends TParseTreeVisitor {

    private final boolean anonymizeConstants;
    private final boolean anonymizeTable;
    private final boolean anonymizeColumn;
    private final Encryptor encryptor;

    public AnonymizerVisitor(boolean anonymizeConstants, boolean anonymizeTable, boolean anonymizeColumn, Encryptor encryptor) {
        this.anonymizeConstants = anonymizeConstants;
        this.anonymizeTable = anonymizeTable;
        this.anonymizeColumn = anonymizeColumn;
        this.encryptor = encryptor;
    }

    @Override
    public void preVisit(TTable table) {
        if (anonymizeTable) {
            table.setString(encryptParts(table.toString()));
        }
    }

    @Override
    public void preVisit(TObjectName column) {
        if (anonymizeColumn) {
            column.setString(encryptParts(column.toString()));
        }
    }

    @Override
    public void preVisit(TConstant constant) {
        if (!anonymizeConstants) {
            return;
        }
        String text = constant.toString();
        // A text ending in a quote is taken as a string literal, an all-digit text such as 42 as
        // an integer, and anything else, such as 1000.5, gets the decimal mask.
        if (text.endsWith("'")) {
            constant.setString("'" + Constants.STRING_MASK + "'");
        } else if (text.matches("[0-9]+")) {
            constant.setString(String.valueOf(Constants.INT_MASK));
        } else {
            constant.setString(String.valueOf(Constants.DOUBLE_MASK));
        }
    }

    private String encryptParts(String name) {
        // The -1 limit keeps empty trailing parts, so "db." splits into "db" and "", both are
        // encrypted and the dot count is kept; a name with no dot is a single part.
        String[] parts = name.split("\\.", -1);
        for (int i = 0; i < parts.length; i++) {
            parts[i] = encryptor.encrypt(parts[i]);
        }
        return String.join(".", parts);
    }
}
