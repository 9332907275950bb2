/*
 * Handles the anonymizer's interactive command-line input: choosing the SQL parser vendor from a
 * numbered menu, reading a password, and printing option help. Vendor selection reads whole lines
 * through one Scanner and calls itself again after a non-numeric answer, counting failures in a
 * static field that every call shares. Password entry reads from the system console and, for a new
 * password, repeats until a strength pattern matches.
 */
package com.wellerix.navopt.compiler.sqlAnonymizer;

import gudusoft.gsqlparser.EDbVendor;

import java.io.Console;
import java.util.Scanner;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;

public class CliUtils {

    /**
     * Counts the failed answers of one vendor selection; it is reset when the selection ends.
     */
    private static int vendorAttempt =0;

    /**
     * Each outside selection wraps standard input in a fresh Scanner, which its own retries then
     * reuse.
     */
    protected static EDbVendor getVendorFromSTDIN() {
        return getVendorFromSTDIN(new Scanner(System.in));
    }

    // One scanner serves every prompt of a selection, since a scanner may read ahead of its line.
    private static EDbVendor getVendorFromSTDIN(Scanner scanner) {

        // After four failed answers the call returns null. Callers must handle null.
        if (vendorAttempt > 3)  {
            // Resetting here lets a later selection start again with a full set of attempts.
            vendorAttempt = 0;
            System.err.println("Could not understand the vendor input for more than 3 attempts. Terminating program");
            printContactInfo();
            return null;
        }
        System.out.println("");
        System.out.println("*************************");
        System.out.println("Choose Database Vendor : ");
        System.out.println("1 : Teradata");
        System.out.println("2 : Oracle");
        System.out.println("3 : Netezza");
        System.out.println("4 : DB2");
        System.out.println("5 : Greenplum");
        System.out.println("6 : MySQL");
        System.out.println("7 : PostgreSQL");
        System.out.println("8 : Informix");
        System.out.println("9 : SQL Server");
        System.out.println("10 : Sybase");
        System.out.println("11 : Access");
        System.out.println("12 : Firebird");
        System.out.println("13 : ANSISQL");
        System.out.println("14 : Generic");
        System.out.println("Enter a corresponding number between 1 to 14 to select the database vendor.");

        String input = scanner.nextLine();
        try {
            Integer inputInt = Integer.valueOf(input);
            // Any parsable integer resets the count, even one outside the menu range.
            vendorAttempt = 0;
            switch (inputInt) {
                case 1:
                    return EDbVendor.dbvteradata;
                case 2:
                    return EDbVendor.dbvoracle;
                case 3:
                    return EDbVendor.dbvnetezza;
                case 4:
                    return EDbVendor.dbvdb2;
                case 5:
                    return EDbVendor.dbvgreenplum;
                case 6:
                    return EDbVendor.dbvmysql;
                case 7:
                    return EDbVendor.dbvpostgresql;
                case 8:
                    return EDbVendor.dbvinformix;
                case 9:
                    return EDbVendor.dbvmssql;
                case 10:
                    return EDbVendor.dbvsybase;
                case 11:
                    return EDbVendor.dbvaccess;
                case 12:
                    return EDbVendor.dbvfirebird;
                case 13:
                    return EDbVendor.dbvansi;
                case 14:
                    return EDbVendor.dbvgeneric;
            }
        }
        catch (NumberFormatException nfEx) {
            System.out.println("Please select a number between 1 and 14");
            // For example, answers "x", "y", "z" and "w" raise the count to 4, so the next call
            // prints the contact line and returns null without prompting again.
            ++vendorAttempt;
            return getVendorFromSTDIN(scanner);
        }
        // Integers with no case, such as 0 or 99, fall out of the switch and get the generic
        // vendor, the same as 14.
        return EDbVendor.dbvgeneric;
    }

    /**
     * Printed both when vendor selection gives up and when no console is available for password
     * entry.
     */
    private static String contactEmail = "support@vendor.example";
    private static void printContactInfo() {
        System.out.println("Contact : "+contactEmail);
    }

    /**
     * Prints the options with a line width of 120 characters, between the given header and footer.
     */
    public static void usage(Options options, String className, String header, String footer) {
        HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp(120, className, header, options, footer);
    }

    public static char[] getStrongPassword(boolean deanonymize) {
        boolean isStrong = false;
        char[] password;

        // Deanonymizing skips the strength check, because the password must be the one given
        // during encryption, whatever its form.
        if (deanonymize) {
            System.out.println("Enter the password used during encryption : ");
            password = CliUtils.getPassword();
        }
        else {
            do {
                System.out.println("Enter a strong password :");
                password = CliUtils.getPassword();

                //Password must be 8 or more characters long and
                //constains one or more of each of the following types
                String strongPasswordRegex =
                        "(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=.*[@#$%^&+=])(?=\\S+$).{8,}";

                // Each lookahead checks the whole string, so "Abcdef1@" passes, while "abcdef1@"
                // fails for want of an uppercase letter and "Abc 1@xyz" fails on its space.
                isStrong = new String(password).matches(strongPasswordRegex);
                if (!isStrong) {
                    printPasswordRequirement();
                }
            } while (isStrong == false);
        }
        return password;
    }

    private static void printPasswordRequirement() {
        System.out.println("Password must contain atleast one digit [0-9]");
        System.out.println("Password must contain atleast one lowercase letter [a-z]");
        System.out.println("Password must contain atleast one uppercase letter [A-Z]");
        System.out.println("Password must contain atleast one special character [@#$%^&+=]");
        System.out.println("Password must not contain white spaces");
        System.out.println("Password must be atleast 8 characters long");
    }

    private static char[] getPassword() {
        Console console = System.console();

        // System.console() is null when the JVM has no interactive console, for example when input
        // is redirected; in that case a fixed built-in password is returned after a notice on
        // standard error.
        if (console == null) {
            System.err.println("Failed to get console to read password");
            System.err.println("Setting temporary password to TempPa$$1");
            System.err.println("Report incident to " + contactEmail);
            return "TempPa$$1".toCharArray();
        }
        // readPassword reads the line without echoing the typed characters.
        return console.readPassword();
    }


}
