package com.wellerix.navopt.compiler.sqlAnonymizer;

import com.wellerix.navopt.compiler.constants.Constants;

import gudusoft.gsqlparser.EDbVendor;
import gudusoft.gsqlparser.TGSqlParser;
import gudusoft.gsqlparser.TSourceToken;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One parser and visitor are reused across calls, and anonymizeQuery overwrites the parser's text
 * each time, so an instance handles one query at a time.
 */
public class QueryAnonymizer {

    private Encryptor encryptor;
    private AnonymizerVisitor anonymizerVisitor;
    private TGSqlParser sqlparser;
    private Pattern encryptedTextRegex;

    public Encryptor getEncryptor() {
        return encryptor;
    }

    public QueryAnonymizer(EDbVendor dbvendor, char[] password,
                           boolean anonymizeConstants,
                           boolean anonymizeTable,
                           boolean anonymizeColumn,
                           byte[] keyFileBlob) {
        // A failure here, such as a key file of the wrong length, is thrown on to the caller. With
        // a key blob, the encryptor is built from the blob plus the password rather than the
        // password alone.
        try {
            if (keyFileBlob == null)
                encryptor = new Encryptor(password);
            else {
                EncryptionKeyBlob kBlob = EncryptionKeyBlob.createFromByteArray(keyFileBlob);
                encryptor = new Encryptor(kBlob, password);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        this.anonymizerVisitor = new AnonymizerVisitor(anonymizeConstants,
                anonymizeTable, anonymizeColumn, encryptor);
        sqlparser = new TGSqlParser(dbvendor);
        // The match is lazy, so it runs from BEGIN_CHAR to the first END_CHAR. For example, "aXb0c0"
        // yields "aXb0".
        this.encryptedTextRegex = Pattern.compile("(" + Constants.BEGIN_CHAR + "[a-zA-Z0-8]*?" + Constants.END_CHAR + ")");
    }

    public String anonymizeQuery(String query) throws Exception {
        sqlparser.sqltext = query;
        int parsed = sqlparser.parse();
        // parse() returns 0 on success.
        if (parsed !=0) {
            System.err.println("ANON-9 : Parse Error. Skipping anonymization");
            throw new Exception("Could not parse query.");
        }

        // Only the first statement is anonymized and returned; any further statements in the text
        // are dropped.
        sqlparser.sqlstatements.get(0).accept(anonymizerVisitor);

        //replace tokens with code 257 or 258 by a single space
        if (sqlparser.sourcetokenlist != null ) {
            for (int i = 0; i < sqlparser.sourcetokenlist.size(); i++) {
                TSourceToken sourceToken = sqlparser.sourcetokenlist.get(i);
                if (sourceToken.tokencode == 258) {
                    sourceToken.astext = " ";
                }
                else if (sourceToken.tokencode == 257) {
                    sourceToken.astext = " ";
                }
            }
        }
        return sqlparser.sqlstatements.get(0).toString();
    }

    public String deanonymizeQuery(String query) {
        try {
            Matcher matcher = encryptedTextRegex.matcher(query);
            while(matcher.find()) {
                String match = matcher.group(1);
                // A match holds only letters and digits, so it has no regex metacharacters as a
                // pattern. quoteReplacement keeps '$' and '\' in the decrypted text literal. Every
                // occurrence is replaced at once.
                query = query.replaceAll(match,
                        Matcher.quoteReplacement(new String(encryptor.decrypt(match))));
            }
        } catch (Exception e) {
            // A match that does not decrypt, such as with a wrong password or key file, fails the
            // whole query rather than returning it partly decrypted.
            throw new IllegalStateException(e.getMessage(), e);
        }
        return query.trim();
    }
}
