/*
 * Anonymizes a multi-line Oracle query with all three switches on, then checks that deanonymizing
 * brings the names back while literals keep their masks.
 */
package com.wellerix.navopt.compiler.sqlAnonymizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gudusoft.gsqlparser.EDbVendor;

import org.junit.Test;

public class QueryAnonymizerTest {

    @Test
    public void namesAreEncryptedAndLiteralsMaskedOnOneLine() throws Exception {
        QueryAnonymizer anonymizer = new QueryAnonymizer(EDbVendor.dbvoracle, "Passw0rd#".toCharArray(), true, true, true, null);
        String anonymized = anonymizer.anonymizeQuery(
                "SELECT e.sal, 'abc'\n  FROM db.emp e /* note */\n WHERE e.id = 42 AND e.rate > 1000.5");

        String name = "a[a-p]+0";
        // Line breaks are gone from the output, so the pattern allows a run of blanks where each
        // stood; the alias e after the table and the comment stay as written.
        assertTrue(anonymized, anonymized.matches("SELECT " + name + "\\." + name + ", 'xplain' +FROM " + name + "\\." + name
                + " e /\\* note \\*/ +WHERE " + name + "\\." + name + " = 88 AND " + name + "\\." + name + " > 88\\.105"));
        // Masking is one-way, so 'abc', 42 and 1000.5 come back as 'xplain', 88 and 88.105.
        assertEquals("SELECT e.sal, 'xplain'  FROM db.emp e /* note */  WHERE e.id = 88 AND e.rate > 88.105",
                anonymizer.deanonymizeQuery(anonymized));
    }
}
