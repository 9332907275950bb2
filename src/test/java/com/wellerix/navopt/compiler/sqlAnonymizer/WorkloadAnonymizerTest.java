/*
 * Drives WorkloadAnonymizer.main end to end in a temporary folder, feeding the vendor answer on
 * standard input and reading back what it writes: output named anon plus the input name,
 * deanonymized output named deanon plus the input name, a .err file with the statements or rows
 * that failed, and a key file, by default the output path plus .passkey unless -k names one. The
 * tests cover SQL and CSV input, wrong or damaged key files, GO batches, the switches that keep
 * names or literals, and the vendor prompt.
 */
package com.wellerix.navopt.compiler.sqlAnonymizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the program as a user does: arguments, then the vendor number on standard input. */
public class WorkloadAnonymizerTest {

    /**
     * Each test gets a fresh folder, so files from one test never feed another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Swaps standard input, output and error for in-memory streams around one call to main and
     * returns all that was printed; the finally block puts the real streams back even when main
     * throws.
     */
    private static String run(String stdin, String... args) {
        InputStream in = System.in;
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(stdin.getBytes(StandardCharsets.UTF_8)));
        // Output and error share one auto-flushing buffer, so messages keep their print order.
        System.setOut(new PrintStream(printed, true));
        System.setErr(new PrintStream(printed, true));
        try {
            WorkloadAnonymizer.main(args);
        } finally {
            System.setIn(in);
            System.setOut(out);
            System.setErr(err);
        }
        return printed.toString();
    }

    private File write(String name, String content) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Only builds the path; the file may not exist yet.
     */
    private File file(String name) {
        return new File(folder.getRoot(), name);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void sqlFileRoundTripWithUnparsableQueryInErrorFile() throws Exception {
        // Of the three statements, SELECT FROM; is the one the parser rejects.
        File input = write("input.sql", "SELECT e.sal FROM db.emp e\n WHERE e.id = 7 AND e.name = 'bob';\nSELECT FROM;\n"
                + "UPDATE emp SET rate = 1.5;\n");
        String printed = run("7\n", "-i", input.getPath(), "-sql");

        String anonymized = read(file("anoninput.sql"));
        // (?s) lets . cross line breaks, so no original name may show anywhere in the file.
        assertFalse(anonymized, anonymized.matches("(?s).*(sal|emp|db\\.|name|rate).*"));
        // Two lines remain: the first statement is joined onto one line and the rejected one is
        // left out.
        assertEquals(2, anonymized.split("\n").length);
        // The rejected statement goes to the .err file as written.
        assertEquals("SELECT FROM;\n", read(file("anoninput.sql.err")));
        assertTrue(printed.contains("Done Processing with errors"));
        assertTrue(file("anoninput.sql.passkey").exists());

        // With no -k, deanonymizing finds anoninput.sql.passkey by default.
        run("7\n", "-i", file("anoninput.sql").getPath(), "-sql", "-d");
        // Literals stay masked, 7 as 88, 'bob' as 'xplain' and 1.5 as 88.105, and the line break
        // inside the first statement became a blank.
        assertEquals("SELECT e.sal FROM db.emp e  WHERE e.id = 88 AND e.name = 'xplain';\nUPDATE emp SET rate = 88.105;\n",
                read(file("deanonanoninput.sql")));
    }

    @Test
    public void csvRoundTripKeepsHeaderAndOtherColumns() throws Exception {
        // Row 1 holds a quoted query with a comma and doubled quotes plus a quoted user field; row
        // 2's query does not parse.
        File input = write("input.csv", "id,query,user\n1,\"select a, \"\"B\"\" from t where c = 'x'\",\"bo\"\"b\"\n2,select from,amy\n");
        // -q 2 picks the second column as the query.
        run("7\n", "-i", input.getPath(), "-q", "2");

        String[] rows = read(file("anoninput.csv")).split("\n");
        // Every field is written quoted, the header included.
        assertEquals("\"id\",\"query\",\"user\"", rows[0]);
        // Only the query field changes; the quoted identifier B loses its quotes inside the
        // encrypted name, and the user field keeps its doubled quote.
        assertTrue(rows[1], rows[1].matches("\"1\",\"select a[a-p]+0, a[a-p]+0 from a[a-p]+0 where a[a-p]+0 = 'xplain'\",\"bo\"\"b\""));
        assertEquals(2, rows.length);
        // A failed row goes to the .err file under its own copy of the header.
        assertEquals("\"id\",\"query\",\"user\"\n\"2\",\"select from\",\"amy\"\n", read(file("anoninput.csv.err")));

        String key = file("anoninput.csv.passkey").getPath();
        // Running twice and still finding one row shows both output files are overwritten, not
        // appended to.
        for (int i = 0; i < 2; i++) {
            run("7\n", "-i", file("anoninput.csv").getPath(), "-q", "2", "-d", "-k", key);
        }
        assertEquals("\"id\",\"query\",\"user\"\n\"1\",\"select a, \"\"B\"\" from t where c = 'xplain'\",\"bo\"\"b\"\n",
                read(file("deanonanoninput.csv")));
        // The .err file holds only the header when every row decodes.
        assertEquals("\"id\",\"query\",\"user\"\n", read(file("deanonanoninput.csv.err")));
    }

    @Test
    public void wrongOrDamagedKeyFileIsReportedNotWrittenAsNames() throws Exception {
        File input = write("input.sql", "SELECT a FROM t;\n");
        run("7\n", "-i", input.getPath(), "-sql");
        // A second run writes other.sql and other.sql.passkey with a new random salt and vector,
        // so this key file does not fit anoninput.sql.
        run("7\n", "-i", input.getPath(), "-sql", "-o", file("other.sql").getPath());
        // Every name fails to decrypt, so errors are reported and the output file is left empty
        // instead of holding wrong names.
        String printed = run("7\n", "-i", file("anoninput.sql").getPath(), "-sql", "-d", "-k", file("other.sql.passkey").getPath());
        assertTrue(printed.contains("Done Processing with errors"));
        assertEquals("", read(file("deanonanoninput.sql")));

        // A 10-byte key file fails EncryptionKeyBlob's length check, reported as ANON-9, and
        // processing never starts.
        Files.write(file("short.key").toPath(), new byte[10]);
        printed = run("7\n", "-i", file("anoninput.sql").getPath(), "-sql", "-d", "-k", file("short.key").getPath());
        assertTrue(printed.contains("ANON-9 : Key file holds 10 bytes"));
        assertFalse(printed.contains("Done Processing"));
    }

    @Test
    public void sqlServerBatchesAreSplitAndJoinedOnGo() throws Exception {
        // Each batch ends with a GO line, and the names are quoted with square brackets.
        File input = write("batch.sql", "select [a] from [dbo].[emp]\nGO\nselect b from c\nGO\n");
        run("9\n", "-i", input.getPath(), "-sql");

        String[] lines = read(file("anonbatch.sql")).split("\n");
        // Output keeps one line per batch with the GO lines between, and the brackets are gone
        // from the encrypted names.
        assertEquals(4, lines.length);
        assertTrue(lines[0], lines[0].matches("select a[a-p]+0 from a[a-p]+0\\.a[a-p]+0"));
        assertEquals("GO", lines[1]);
        assertTrue(lines[2], lines[2].matches("select a[a-p]+0 from a[a-p]+0"));
        assertEquals("GO", lines[3]);
    }

    @Test
    public void switchesKeepNamesOrLiteralsAndSetPaths() throws Exception {
        File input = write("input.sql", "SELECT sal FROM emp WHERE id = 7 AND name = 'bob';\n");
        File keepNames = file("names.sql");
        // -t keeps names, so no password is asked for, yet the key file named by -k is still
        // written.
        String printed = run("7\n", "-i", input.getPath(), "-sql", "-t", "-o", keepNames.getPath(), "-k", file("names.key").getPath());
        assertFalse(printed.contains("password"));
        // Literals are still masked.
        assertEquals("SELECT sal FROM emp WHERE id = 88 AND name = 'xplain';\n", read(keepNames));
        assertTrue(file("names.key").exists());

        File keepLiterals = file("literals.sql");
        // -l keeps literals while names are encrypted, and the key file takes its default name
        // from the -o path.
        run("7\n", "-i", input.getPath(), "-sql", "-l", "-o", keepLiterals.getPath());
        String anonymized = read(keepLiterals);
        assertTrue(anonymized, anonymized.matches("SELECT a[a-p]+0 FROM a[a-p]+0 WHERE a[a-p]+0 = 7 AND a[a-p]+0 = 'bob';\n"));
        assertTrue(file("literals.sql.passkey").exists());
    }

    @Test
    public void vendorPromptRepeatsThenEndsAfterFourFailedAnswers() throws Exception {
        File input = write("input.sql", "SELECT a FROM t;\n");
        // Four refused answers, x, an empty line, 3 with a leading blank and y, end the program
        // before the password prompt and before any output file.
        String printed = run("x\n\n 3\ny\n", "-i", input.getPath(), "-sql");
        assertTrue(printed.contains("Terminating program"));
        assertFalse(printed.contains("password"));
        assertFalse(file("anoninput.sql").exists());

        // One refused answer brings the range message and another try, which then succeeds.
        printed = run("x\n7\n", "-i", input.getPath(), "-sql");
        assertTrue(printed.contains("Please select a number between 1 and 14"));
        assertTrue(printed.contains("Done Processing."));
    }
}
