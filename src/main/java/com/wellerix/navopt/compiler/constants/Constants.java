package com.wellerix.navopt.compiler.constants;

public class Constants {
    /**
     * Constants used in Navigator Compiler
     */
    //Strings start with this value(after encryption)
    public static final String STRING_MASK = "xplain";

    //All the Integers are replaced by this value
    public static final int INT_MASK = 88;

    //All the Double columns are replaced by this value
    public static final double DOUBLE_MASK = 88.105;

    //Variable length names to contain only alphabetic characters between
    //BEGIN and END char
    public static final char BEGIN_CHAR = 'a';
    /**
     * QueryAnonymizer finds encrypted names with a lazy match, so an encrypted name ends at the
     * first END_CHAR after BEGIN_CHAR.
     */
    public static final char END_CHAR = '0';

    //Usage text
    public static final String WORKLOAD_ANON_USAGE_PREFIX_JAR = "\n\n\tjava -jar " +
            "target/navopt-workload-anonymizer-0.1-SNAPSHOT.jar ";
    public static final String WORKLOAD_ANON_USAGE_HEADER =
            "\n\nThis is the Anonymizer utility for Cloudera Navigator Optimizer.\n" +
                 "It is used to anonymize column and table names in sql workload. " +
                "It can also be used to mask literals in the queries.\nIt can process csv files or " +
                "semi-colon seprated sql files.\n\n";

    /**
     * In the samples, the passkey file is the input path with ".passkey" appended, and -d switches
     * to deanonymizing together with -k.
     */
    public static final String WORKLOAD_ANON_USAGE_FOOTER =
            "************************\n" +
                    "Sample : \nTo anonimize sql \n" +
                    "\tjava -jar target/navopt-workload-anonymizer-0.1-SNAPSHOT.jar " + "-i /tmp/input.sql -sql\n" +
                    "To deanonimize sql\n" +
                    "\tjava -jar target/navopt-workload-anonymizer-0.1-SNAPSHOT.jar " +  "-i /tmp/anoninput.sql -sql -k /tmp/anoninput.sql.passkey -d\n" +
                    "To anonymizer csv\n" +
                    "\tjava -jar target/navopt-workload-anonymizer-0.1-SNAPSHOT.jar " +  "-i /tmp/input.csv -q 2\n" +
                    "To deanonymizer csv\n" +
                    "\tjava -jar target/navopt-workload-anonymizer-0.1-SNAPSHOT.jar " + "-i /tmp/anoninput.csv -q 2 -k /tmp/anoninput.csv.passkey -d";

}
