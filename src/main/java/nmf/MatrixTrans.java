/*
 * Reads a tab-separated dense matrix through the Hadoop file system API and writes one
 * "row<TAB>column<TAB>value" line per non-zero cell, with 1-based indices. main parses the -i and
 * -o options with Commons CLI, prints usage on -h or when either option is missing, then runs
 * PreprocessMatrix and only prints any exception it throws.
 */
package nmf;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * This class converts a matrix stored in dense format into sparse format.
 */
public class MatrixTrans {

	/**
	 * Read a dense matrix and store it into sparse format
	 * 
	 * @throws Exception
	 */
	private static void PreprocessMatrix(String inputfile, String outputfile) throws Exception {
		System.out.print("Transforming matrix into sparse format");
		Path input = new Path(inputfile);
		Path output = new Path(outputfile);
		// The input is opened on the output path's file system, so both paths must resolve to the
		// same file system.
		FileSystem fs = output.getFileSystem(new Configuration());
		FSDataInputStream fin = fs.open(input);
		BufferedReader br = new BufferedReader(new InputStreamReader(fin));

		FSDataOutputStream fout = fs.create(output);
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fout));
		String s = new String();
		int i = 1;
		while ((s = br.readLine()) != null) {
			String[] vals = s.split("\t");
			for (int j = 1; j <= vals.length; j++) {
				if (Double.valueOf(vals[j - 1]) == 0)
					continue;
				bw.write(new StringBuilder().append(i).append("\t").append(j).append("\t").append(vals[j - 1]).append("\n")
						.toString());
			}
			i++;
		}
		// Closing the writer flushes its buffer; skipping this could leave the output truncated.
		bw.close();
		br.close();
	}

	public static void usage() {
		System.out.println("Usage:hadoop jar CloudNMF.jar nmf.MatrixTrans  -i inputfile -o outputfile");
		System.out.println("   -i: the input matrix which is stored in dense format seperated by tab");
		System.out.println("   -o: the output sparse format matrix, stored in the format of (row  colunm  value)");
	}

	public static void main(String[] args) {
		try {
			Options options = new Options();
			options.addOption("h", false, "Print help for this application");
			for (char opt : "io".toCharArray())
				options.addOption(String.valueOf(opt), true, "arg");

			// create the parser
			BasicParser parser = new BasicParser();

			CommandLine cl = parser.parse(options, args);
			if (cl.hasOption('h')) {
				usage();
				return;
			}
			// Both -i and -o are required; if either is absent, usage is printed and nothing is
			// converted.
			for (char opt : "io".toCharArray()) {
				if (!cl.hasOption(String.valueOf(opt))) {
					usage();
					return;
				}
			}

			String input = cl.getOptionValue("i");
			String output = cl.getOptionValue("o");

			PreprocessMatrix(input, output);
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
