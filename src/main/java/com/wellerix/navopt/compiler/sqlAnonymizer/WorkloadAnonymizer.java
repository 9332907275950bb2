/*
 * Command-line tool that reads a workload of SQL queries, either a CSV file with one query column
 * or a plain SQL text split on a delimiter, and passes each query through a QueryAnonymizer to
 * anonymize or deanonymize it. main calls parseCmdLine first to fill the path, mode and CSV
 * fields, then reads the vendor from standard input, which can change the delimiter, then builds
 * the QueryAnonymizer and only then runs the workload. A failing query or row does not stop the
 * run: it is copied to the error file and the shared error flag is set, which main reports at the
 * end. After anonymizing, the key blob is written to the key file so a later run with -d can read
 * it back.
 */
package com.wellerix.navopt.compiler.sqlAnonymizer;

import com.wellerix.navopt.compiler.constants.Constants;

import gudusoft.gsqlparser.EDbVendor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class WorkloadAnonymizer {

	/**
	 * Built by initializeQueryAnonymizer; it must exist before either workload method runs, since
	 * both call it once per query.
	 */
	private QueryAnonymizer queryAnonymizer;
	private String outputFile;
	private String inputFile;
	/**
	 * Path of the key file; when -k is absent, parseCmdLine derives it from the input or output
	 * path.
	 */
	private String keyFile;
	/**
	 * Set only in parseCmdLine as outputFile plus ".err"; receives the queries or rows that
	 * failed.
	 */
	private String errorFile;
	private EDbVendor vendor;
	private boolean anonymizeLiterals;
	private boolean anonymizeTableColumn;
	private boolean deanonymize;
	private boolean isCSV;
	/**
	 * Number of leading CSV records copied unchanged to both the output and error files;
	 * parseCmdLine defaults it to 1.
	 */
	private Integer header;
	/**
	 * 1-based column index as given with -q, so records are read with queryColumn - 1.
	 */
	private int queryColumn;
	private boolean error;
	/**
	 * Used to split SQL workloads and appended back to each output query; main switches it to
	 * "\nGO" for SQL Server.
	 */
	private String delim = ";";

	/**
	 * Reads vendor and the two flags, so it must run after parseCmdLine and after main sets
	 * vendor; keyFileBlob is null when anonymizing and the key file bytes when deanonymizing.
	 */
	public void initializeQueryAnonymizer(char[] password, byte[] keyFileBlob) {
		queryAnonymizer = new QueryAnonymizer(vendor, password, anonymizeLiterals, anonymizeTableColumn, anonymizeTableColumn, keyFileBlob);
	}

	public void anonymizeWorkload(String inputFilepath, String outputFilepath) {
		error = false;
		if (isCSV) {
			anonymizeWorkloadFromCSV(inputFilepath, outputFilepath);
		} else {
			anonymizeWorkloadFromSQL(inputFilepath, outputFilepath);
		}
	}

	/**
	 * Reads the whole file, splits it on delim, anonymizes each non-blank fragment and writes
	 * results with delim re-appended, one per line; writeLines replaces any earlier content of
	 * both files.
	 */
	private void anonymizeWorkloadFromSQL(String inputFilepath, String outputFilepath) {
		System.out.println("Processing SQL...");
		System.out.println("*********************************");
		String workload = "";
		try {
			workload = FileUtils.readFileToString(new File(inputFilepath));
		} catch (IOException e) {
			System.err.println("ANON-1 : " + "Could not read form file " + inputFilepath + ". Check if file exists.");
			System.exit(0);
			error = true;
		}
		// With ";" the text "select 1; select 2;" splits into "select 1" and " select 2", since
		// String.split drops trailing empty strings.
		String[] queries = workload.split(delim);
		ArrayList<String> anonymizedQueries = new ArrayList<String>(queries.length);
		ArrayList<String> errorQueries = new ArrayList<String>();
		for (String q : queries) {
			// Trimming lets whitespace-only fragments between delimiters be caught by the empty
			// check and skipped.
			q = q.trim();
			if (q == null || q.isEmpty() || q.equals("\n")) {
				continue;
			}
			try {
				anonymizedQueries.add(queryAnonymizer.anonymizeQuery(q) + delim);
			} catch (Exception e) {
				System.err.println("ANON-2 : Error Anonymizing");
				errorQueries.add(q + delim);
				error = true;
			}
		}
		// Both files are written after the loop, so the error file is created even when no query
		// failed.
		try {
			FileUtils.writeLines(new File(outputFilepath), anonymizedQueries);
			FileUtils.writeLines(new File(errorFile), errorQueries);
		} catch (IOException e) {
			System.err.println("ANON-3 : " + "Could not write to file " + outputFilepath + ". Check if folder exists and has write privelages.");
			error = true;
		}
	}

	/**
	 * Same flow as anonymizeWorkloadFromSQL, except that fragments are passed to deanonymizeQuery
	 * without being trimmed first.
	 */
	private void deanonymizeWorkloadFromSQL(String inputFilepath, String outputFilepath) {
		System.out.println("Processing SQL...");
		System.out.println("*********************************");
		String workload = "";
		try {
			workload = FileUtils.readFileToString(new File(inputFilepath));
		} catch (IOException e) {
			System.err.println("DEANON-1 : " + "Could not read form file " + inputFilepath + ". Check if file exists.");
			System.exit(0);
			error = true;
		}
		String[] queries = workload.split(delim);
		ArrayList<String> deanonymizedQueries = new ArrayList<String>(queries.length);
		ArrayList<String> errorQueries = new ArrayList<String>();
		for (String q : queries) {
			try {
				if (q == null || q.isEmpty() || q.equals("\n")) {
					continue;
				}
				deanonymizedQueries.add(queryAnonymizer.deanonymizeQuery(q) + delim);
			} catch (Exception e) {
				System.out.println("DEANON-2 : Error Deanonymizing");
				errorQueries.add(q + delim);
				error = true;
			}
		}
		try {
			FileUtils.writeLines(new File(outputFilepath), deanonymizedQueries);
			FileUtils.writeLines(new File(errorFile), errorQueries);
		} catch (IOException e) {
			System.err.println("DEANON-3 : " + "Could not write to file " + outputFilepath + ". Check if folder exists and has write privelages.");
			error = true;
		}
	}

	/**
	 * Writers are opened in append mode after their files are deleted, so each run starts empty
	 * and rows are added as they are processed. The first header records go unchanged to both
	 * files; each later record has its query column anonymized and the whole row is re-quoted by
	 * getCSVString.
	 */
	private void anonymizeWorkloadFromCSV(String inputFilepath, String outputFilepath) {
		System.out.println("Processing CSV...");
		System.out.println("*********************************");
		FileReader fileReader = null;
		PrintWriter out = null;
		PrintWriter err = null;
		try {
			deleteExistingFile(outputFilepath);
			deleteExistingFile(errorFile);
			out = new PrintWriter(new BufferedWriter(new FileWriter(outputFilepath, true)));
			err = new PrintWriter(new BufferedWriter(new FileWriter(errorFile, true)));
			fileReader = new FileReader(inputFilepath);
			Iterable<CSVRecord> records = CSVFormat.RFC4180.parse(fileReader);
			int i = 0;
			for (CSVRecord record : records) {
				// A record with fewer fields than queryColumn is dropped and written to neither
				// file: with -q 3, a two-field record is skipped.
				if (record.size() < queryColumn) {
					continue;
				}
				try {
					// i counts every record that reaches this point, including failing ones, so
					// exactly the first header such records are treated as headers.
					if (i < header) {
						i++;
						String header = getCSVString(record, null, -1);
						out.println(header);
						err.println(header);
						continue;
					}
					i++;
					out.println(getCSVString(record, queryAnonymizer.anonymizeQuery(record.get(queryColumn - 1)), queryColumn));
				} catch (Exception e) {
					System.err.println(e.getMessage());
					err.println(getCSVString(record, null, -1));
					error = true;
				}
			}
		} catch (Exception e) {
			// A failure outside the per-row try, such as an unreadable input or malformed CSV,
			// ends the run; the finally block still closes the writers so rows written so far
			// reach disk.
			System.err.println("ANON-5 : " + e.getMessage());
			System.err.println("Check the input file at line number above (if reported).");
			error = true;
			return;
		} finally {
			if (out != null) {
				out.close();
			}
			if (err != null) {
				err.close();
			}
			IOUtils.closeQuietly(fileReader);
		}
	}

	/**
	 * Mirrors anonymizeWorkloadFromCSV but has no short-record check, so a record lacking the
	 * query column fails in record.get inside the per-row try and is copied to the error file.
	 */
	private void deanonymizeWorkloadFromCSV(String inputFilepath, String outputFilepath) {
		System.out.println("Processing CSV...");
		System.out.println("*********************************");
		FileReader fileReader = null;
		PrintWriter out = null;
		PrintWriter err = null;
		try {
			// Both files are cleared, as when anonymizing, so each run starts from empty files.
			deleteExistingFile(outputFilepath);
			deleteExistingFile(errorFile);
			out = new PrintWriter(new BufferedWriter(new FileWriter(outputFilepath, true)));
			err = new PrintWriter(new BufferedWriter(new FileWriter(errorFile, true)));
			fileReader = new FileReader(inputFilepath);
			Iterable<CSVRecord> records = CSVFormat.RFC4180.parse(fileReader);
			int i = 0;
			for (CSVRecord record : records) {
				try {
					if (i < header) {
						i++;
						String header = getCSVString(record, null, -1);
						out.println(header);
						err.println(header);
						continue;
					}
					i++;
					out.println(getCSVString(record, queryAnonymizer.deanonymizeQuery(record.get(queryColumn - 1)), queryColumn));
				} catch (Exception e) {
					System.err.println(e.getMessage());
					System.err.println("DEANON-4 : Issue reading csv. Please check the input file at line number above (if reported).");
					err.println(getCSVString(record, null, -1));
					error = true;
				}
			}
		} catch (Exception e) {
			System.err.println("DEANON-5 : " + e.getMessage());
			error = true;
			return;
		} finally {
			if (out != null) {
				out.close();
			}
			if (err != null) {
				err.close();
			}
			IOUtils.closeQuietly(fileReader);
		}
	}

	/**
	 * The boolean result of delete is ignored, so a missing file is not an error.
	 */
	private void deleteExistingFile(String filepath) {
		File file = new File(filepath);
		file.delete();
	}

	/**
	 * Rebuilds a record as one CSV line with every field quoted and inner quotes doubled,
	 * replacing the field at 1-based position i with replacementString. Passing -1 replaces
	 * nothing because j never equals -2. Example: fields a, say "hi", x with replacement Q and i =
	 * 2 give "a","Q","x"; with i = -1 they give "a","say ""hi""","x".
	 */
	private String getCSVString(CSVRecord record, String replacementString, int i) {
		// A position past the last field falls back to copying the record unchanged.
		if (i > record.size()) {
			return getCSVString(record, null, -1);
		}
		String returnString = "";
		String candidate = "";
		for (int j = 0; j < record.size(); j++) {
			if (j == i - 1) {
				candidate = "\"" + replacementString.replace("\"", "\"\"") + "\"";
			} else {
				candidate = "\"" + record.get(j).replace("\"", "\"\"") + "\"";
			}
			returnString += candidate;
			// A comma goes between fields but not after the last one.
			if (j != (record.size() - 1)) {
				returnString += ",";
			}
		}
		return returnString;
	}

	public void deanonymizeWorkload(String inputFilepath, String outputFilepath) {
		if (isCSV) {
			deanonymizeWorkloadFromCSV(inputFilepath, outputFilepath);
		} else {
			deanonymizeWorkloadFromSQL(inputFilepath, outputFilepath);
		}
	}

	/**
	 * Defines the options, parses args and fills the instance fields that main and the workload
	 * methods use. The process exits on a parse error, a missing or nonexistent input file, or a
	 * CSV run without -q. Example: anonymizing /tmp/q.csv with no -o gives output /tmp/anonq.csv
	 * and error file /tmp/anonq.csv.err.
	 */
	public void parseCmdLine(String args[]) {
		CommandLineParser parser = new DefaultParser();
		Options options = new Options();

		Option input = new Option("i", "input", true, "Input file path");
		input.setRequired(true);
		input.setArgName("FILE CONTAINING QUERIES");
		options.addOption(input);

		Option output = new Option("o", "output", true, "Output file name, defaults to anon_<input file name> or deanon_<input file name>");
		output.setArgName("OUTPUT FILE, WILL BE WRITTEN");
		options.addOption(output);

		Option key = new Option("k", "key", true,
				"Key file name, Defaults to <input file name>.passkey. This is a secret key generated during encryption and need to be passed during decryption.");
		key.setArgName("SECRET FILE");
		options.addOption(key);

		Option literals = new Option("l", "skip_mask_literals", false, "If literals have to be mask. Literals once masked can not be un masked.");
		literals.setRequired(false);
		options.addOption(literals);

		Option tables = new Option("t", "skip_anonymize_table_columns", false, "If table names and column names have to be anonymized");
		tables.setRequired(false);
		options.addOption(tables);

		Option anonymize = new Option("a", "anonymize", false, "Anonymize or encrypt the queries. If both -a and -d are absent, module will default to anonymization.");
		anonymize.setRequired(false);
		options.addOption(anonymize);

		Option deAnonymize = new Option("d", "deanonymize", false, "Deanonymize or decrypt the queries.");
		deAnonymize.setRequired(false);
		options.addOption(deAnonymize);

		Option sqlOpt = new Option("sql", false, "Pass if the input is a sql file, to be split on ;");
		sqlOpt.setRequired(false);
		options.addOption(sqlOpt);

		Option headerOpt = new Option("h", "header_row", true, "If processing csv, number of header rows to be ignored from processing, defaults to 1");
		headerOpt.setRequired(false);
		headerOpt.setArgName("Number of Header rows");
		options.addOption(headerOpt);

		Option queryColumnOpt = new Option("q", "query_col_number", true, "If csv is passed the column number which has the sql query, counting starts from 1.");
		queryColumnOpt.setRequired(false);
		queryColumnOpt.setArgName("Column number which holds query.");
		options.addOption(queryColumnOpt);

		CommandLine cmd = null;
		try {
			cmd = parser.parse(options, args);
		} catch (ParseException e) {
			System.out.println("*********************************");
			System.err.println("ANON-6 : " + e.getMessage());
			System.err.println("Issues parsing arguments");
			System.out.println("*********************************");
			CliUtils.usage(options, Constants.WORKLOAD_ANON_USAGE_PREFIX_JAR,
					Constants.WORKLOAD_ANON_USAGE_HEADER, Constants.WORKLOAD_ANON_USAGE_FOOTER);
			System.exit(0);
		}

		// If both -a and -d are given, -a wins; only -d alone selects deanonymization.
		boolean isValidOption = cmd.hasOption("d") || cmd.hasOption("a");

		if (!isValidOption) {
			System.out.println("No option between anonymize and deanonymize is passed. Defaulting to anonymize");
			deanonymize = false;
		} else {
			deanonymize = !cmd.hasOption("a");
		}
		outputFile = cmd.getOptionValue("o");
		inputFile = cmd.getOptionValue("i");
		keyFile = cmd.getOptionValue("k");
		if (inputFile == null) {
			System.err.println("Please pass the paths to input file");
			System.out.println("*********************************");
			CliUtils.usage(options, Constants.WORKLOAD_ANON_USAGE_PREFIX_JAR,
					Constants.WORKLOAD_ANON_USAGE_HEADER, Constants.WORKLOAD_ANON_USAGE_FOOTER);

			System.exit(0);
		}

		File temp = new File(inputFile);
		if (!temp.exists()) {
			System.err.println("ANON-7 : " + "Could not find file at" + inputFile + ".Please check the path and ensure file exists.");
			System.exit(0);
		}

		// a bare file name has no parent, so resolve against the working directory
		File parentDir = temp.getAbsoluteFile().getParentFile();
		String path = parentDir == null ? "" : parentDir.getPath();
		String fileName = temp.getName();
		if (outputFile == null || outputFile.isEmpty()) {
			String output_prefix = deanonymize ? "deanon" : "anon";
			// The prefix is joined directly to the file name, so "anon" plus q.csv becomes
			// anonq.csv.
			outputFile = path + File.separator + output_prefix + fileName;
		}

		if (keyFile == null || keyFile.isEmpty()) {
			// Anonymizing writes the key beside its output, /tmp/q.csv gives /tmp/anonq.csv.passkey;
			// deanonymizing reads it beside its input, /tmp/anonq.csv gives that same path.
			keyFile = (deanonymize ? inputFile : outputFile) + ".passkey";
		}

		errorFile = outputFile + ".err";

		// Both options are skip switches, so each flag is true unless its option is present.
		anonymizeLiterals = !cmd.hasOption("l");
		anonymizeTableColumn = !cmd.hasOption("t");

		// CSV is the default format; -sql switches to delimiter splitting.
		isCSV = !cmd.hasOption("sql");

		header = 1;
		if (cmd.hasOption("h")) {
			// A non-numeric value makes Integer.parseInt throw NumberFormatException, which
			// propagates out of parseCmdLine.
			header = Integer.parseInt(cmd.getOptionValue("h"));
		}

		// For SQL input -q is optional, and queryColumn keeps its default of 0 when it is omitted.
		if (cmd.hasOption("q")) {
			queryColumn = Integer.parseInt(cmd.getOptionValue("q"));
		} else if (isCSV) {
			System.err.println("ANON-8 : For processing csv, -q paprameter is required to convey the query Comlumn. To process semi-colon spereated sql pass -sql");
			System.out.println("*********************************");
			CliUtils.usage(options, Constants.WORKLOAD_ANON_USAGE_PREFIX_JAR,
					Constants.WORKLOAD_ANON_USAGE_HEADER, Constants.WORKLOAD_ANON_USAGE_FOOTER);
			System.exit(0);
		}

	}

	/**
	 * Order matters: parseCmdLine fills the fields, the vendor is read next because it can change
	 * delim, and the QueryAnonymizer is built last from both.
	 */
	public static void main(String[] args) {
		WorkloadAnonymizer workloadAnonymizer = new WorkloadAnonymizer();
		workloadAnonymizer.parseCmdLine(args);
		workloadAnonymizer.vendor = CliUtils.getVendorFromSTDIN();
		// With no vendor the program returns without touching any file.
		if (workloadAnonymizer.vendor == null) {
			return;
		}
		// SQL Server scripts separate batches with GO on its own line, so that becomes the split
		// delimiter.
		if (workloadAnonymizer.vendor == EDbVendor.dbvmssql) {
			workloadAnonymizer.delim = "\nGO";
		}
		// A password is asked for only when table and column names are anonymized; otherwise the
		// fixed one-character array goes to QueryAnonymizer.
		char[] password = { 'a' };
		if (workloadAnonymizer.anonymizeTableColumn) {
			password = CliUtils.getStrongPassword(workloadAnonymizer.deanonymize);
		}
		System.out.println("*********************************");
		try {
			if (workloadAnonymizer.deanonymize) {
				// The key file written by an earlier anonymizing run is read in full before the
				// QueryAnonymizer is built from it.
				InputStream is = new FileInputStream(workloadAnonymizer.keyFile);
				byte[] keyFileBlob = IOUtils.toByteArray(is);
				is.close();
				workloadAnonymizer.initializeQueryAnonymizer(password, keyFileBlob);
				workloadAnonymizer.deanonymizeWorkload(workloadAnonymizer.inputFile, workloadAnonymizer.outputFile);
			} else {
				workloadAnonymizer.initializeQueryAnonymizer(password, null);
				workloadAnonymizer.anonymizeWorkload(workloadAnonymizer.inputFile, workloadAnonymizer.outputFile);
				// The key blob is fetched after the workload has been processed and saved to
				// keyFile; this file must be kept for a later run with -d.
				byte[] keyFileBlob = workloadAnonymizer.queryAnonymizer.getEncryptor().getKeyBlob().keyBlob;
				FileOutputStream output = new FileOutputStream(new File(workloadAnonymizer.keyFile));
				IOUtils.write(keyFileBlob, output);
				output.close();
			}
			System.out.println("*********************************");
			System.out.println("Input file is : " + workloadAnonymizer.inputFile);
			System.out.println("Output file is : " + workloadAnonymizer.outputFile);
			System.out.println("Key file is : " + workloadAnonymizer.keyFile);
			System.out.println("Error rows/queries collected at : " + workloadAnonymizer.errorFile);
			System.out.println("*********************************");
			// The suffix reflects any per-query or file-level failure recorded in the error flag
			// during the run.
			String errorSuffix = workloadAnonymizer.error ? " with errors, Please check the error messages above" : "";
			System.out.println("Done Processing" + errorSuffix + ".");
		} catch (Exception e) {
			// Failures here, such as a missing key file or an unwritable key path, are reported
			// with ANON-9 and skip the summary lines.
			System.err.println("ANON-9 : " + e.getMessage());
		}
	}

}
