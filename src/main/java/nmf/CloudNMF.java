/*
 * Runs an iterative matrix factorization as a chain of Hadoop MapReduce jobs, with all working
 * files under a scratch directory on HDFS. main parses the command line and calls runprogram,
 * which seeds the factor files and then alternates computeH and computeW. Each compute step runs
 * five jobs whose task classes live in ComputeH or ComputeW. After each step, updateH or updateW
 * turns the fifth job's text output into a binary .dat file and a .txt file in the "matrix"
 * folder, and the next step reads from that folder. At the end the "matrix" folder is moved to the
 * output path and the elapsed seconds are returned.
 */
package nmf;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

public class CloudNMF {
	/**
	 * Runs five jobs in a fixed order. job1 reads the input matrix, and job2 reads job1's part
	 * files. job3 reads w_advance.txt and yields one line whose value is handed to job4 as "c".
	 * job4 reads h_advance.txt. job5 merges h_advance.txt with the part files of output2 and
	 * output4 into output5, which updateH then loads. Each output folder is deleted before use,
	 * because FileOutputFormat rejects an output directory that already exists.
	 */
	public static void computeH(Path input, Path middledir, int k) throws IOException,
			InterruptedException, ClassNotFoundException {
		Configuration conf = new Configuration();
		String tmpdir = middledir.toString();
		String wpath = tmpdir + "/matrix/w_advance.dat";
		String hpath = tmpdir + "/matrix/h_advance.dat";
		// The task classes receive the binary factor file locations through these keys; updateH
		// and updateW rewrite both files after every step.
		conf.set("wpath", wpath);
		conf.set("hpath", hpath);

		// Gives each task JVM a 400 MB heap, lets a sort merge up to 100 streams at once, and sets
		// a 128-byte I/O buffer.
		conf.set("mapred.child.java.opts", "-Xmx400m");
		conf.setInt("io.sort.factor", 100);
		conf.setInt("io.file.buffer.size", 128);

		// k goes into the configuration as text so every task of these jobs receives the factor
		// width.
		conf.set("k", k + "");

		Job job1 = new Job(conf, "mapreduce");
		job1.setJarByClass(ComputeH.class);
		// With 13 reducers, output1 holds one part file per reducer, and the loop below feeds all
		// of them to job2.
		job1.setNumReduceTasks(13);
		job1.setJobName("mapreduce");
		job1.setOutputKeyClass(LongWritable.class);
		job1.setOutputValueClass(Text.class);
		job1.setMapperClass(ComputeH.hmap1.class);
		job1.setReducerClass(ComputeH.hreduce1.class);
		job1.setInputFormatClass(TextInputFormat.class);
		job1.setOutputFormatClass(TextOutputFormat.class);
		FileInputFormat.addInputPath(job1, input);

		Path file = new Path(middledir, "output1");

		FileSystem fs = file.getFileSystem(new Configuration());

		checkPath(file, fs);

		FileOutputFormat.setOutputPath(job1, file);

		// A reducer that cannot read its factor row fails the job; the steps after it must not run.
		if (!job1.waitForCompletion(true)) {
			throw new IOException("job 1 of computeH failed");
		}

		Job job2 = new Job(conf, "mapreduce2");
		job2.setJarByClass(ComputeH.class);
		job2.setJobName("mapreduce2");
		job2.setOutputKeyClass(LongWritable.class);
		job2.setOutputValueClass(Text.class);
		job2.setNumReduceTasks(13);
		job2.setMapperClass(ComputeH.hmap2.class);
		job2.setReducerClass(ComputeH.hreduce2.class);
		job2.setInputFormatClass(TextInputFormat.class);
		job2.setOutputFormatClass(TextOutputFormat.class);

		// Only listings whose path contains "part" become input, so marker files such as _SUCCESS
		// in the folder are not read.
		for (Path p : FileUtil.stat2Paths(fs.listStatus(file))) {
			if (p.toString().contains("part")) {
				FileInputFormat.addInputPath(job2, p);
			}
		}
		file = new Path(middledir, "output2");
		checkPath(file, fs);
		FileOutputFormat.setOutputPath(job2, file);

		job2.waitForCompletion(true);

		Job job3 = new Job(conf, "mapreduce3");
		job3.setJarByClass(ComputeH.class);
		job3.setJobName("mapreduce3");
		job3.setOutputKeyClass(LongWritable.class);
		job3.setOutputValueClass(Text.class);
		job3.setMapperClass(ComputeH.hmap3.class);
		// A single reducer, with hreduce3 also run as combiner to shrink map output first, leaves
		// job3 with one part file.
		job3.setNumReduceTasks(1);
		job3.setReducerClass(ComputeH.hreduce3.class);
		job3.setCombinerClass(ComputeH.hreduce3.class);
		job3.setInputFormatClass(TextInputFormat.class);
		job3.setOutputFormatClass(TextOutputFormat.class);
		FileInputFormat.addInputPath(job3, new Path(tmpdir + "/matrix/w_advance.txt"));

		file = new Path(middledir, "output3");
		checkPath(file, fs);
		FileOutputFormat.setOutputPath(job3, file);

		job3.waitForCompletion(true);

		String c = "";

		// c ends up holding the first line of the last part file listed, and with one reducer
		// there is only one. job3 must write at least one line: on an empty file readLine returns
		// null and the substring below throws.
		for (Path p : FileUtil.stat2Paths(fs.listStatus(file))) {
			if (p.toString().contains("part")) {
				FSDataInputStream ds = fs.open(p);
				c = ds.readLine();
				ds.close();
			}
		}

		// conf4 is a fresh configuration, so job4 sees only "c" and "k", not the paths or the
		// memory and sort settings.
		Configuration conf4 = new Configuration();
		// Keeps the text after the first tab, that is, the value of a key-tab-value line. For
		// example, "0\t1.5,2.0" gives "1.5,2.0". A line without a tab makes indexOf return -1, so
		// the whole line is kept.
		conf4.set("c", c.substring(c.indexOf("\t") + 1));
		conf4.set("k", k + "");

		Job job4 = new Job(conf4, "mapreduce4");
		job4.setJarByClass(ComputeH.class);
		job4.setJobName("mapreduce4");
		job4.setOutputKeyClass(LongWritable.class);
		job4.setOutputValueClass(Text.class);
		job4.setMapperClass(ComputeH.hmap4.class);
		// No reducer class is set, so Hadoop's identity reducer passes the map output through,
		// sorted by key, into 13 part files.
		job4.setNumReduceTasks(13);
		job4.setInputFormatClass(TextInputFormat.class);
		job4.setOutputFormatClass(TextOutputFormat.class);

		FileInputFormat.addInputPath(job4, new Path(tmpdir + "/matrix/h_advance.txt"));

		file = new Path(middledir, "output4");
		checkPath(file, fs);
		FileOutputFormat.setOutputPath(job4, file);

		job4.waitForCompletion(true);

		// job5 reuses the first configuration and sets no reducer count. Under Hadoop's default of
		// one reducer, output5 holds a single part file.
		Job job5 = new Job(conf, "mapreduce5");
		job5.setJarByClass(ComputeH.class);
		job5.setJobName("mapreduce5");
		job5.setOutputKeyClass(LongWritable.class);
		job5.setOutputValueClass(Text.class);
		job5.setMapperClass(ComputeH.hmap5.class);
		job5.setReducerClass(ComputeH.hreduce5.class);
		job5.setInputFormatClass(TextInputFormat.class);
		job5.setOutputFormatClass(TextOutputFormat.class);

		FileInputFormat.addInputPath(job5, new Path(tmpdir + "/matrix/h_advance.txt"));

		file = new Path(middledir, "output5");
		checkPath(file, fs);

		FileOutputFormat.setOutputPath(job5, file);

		// The same variable is reused to list job2's results, which are added as extra input next
		// to h_advance.txt.
		file = new Path(middledir, "output2");

		for (Path p : FileUtil.stat2Paths(fs.listStatus(file))) {

			if (p.toString().contains("part")) {
				FileInputFormat.addInputPath(job5, p);
			}

		}

		file = new Path(middledir, "output4");

		for (Path p : FileUtil.stat2Paths(fs.listStatus(file))) {

			if (p.toString().contains("part")) {
				FileInputFormat.addInputPath(job5, p);
			}

		}

		job5.waitForCompletion(true);

	}

	/**
	 * Mirrors computeH with the roles of the factors swapped: job3 reads h_advance.txt, and job4
	 * and job5 read w_advance.txt. Unlike computeH, job4 runs one reducer and the memory and sort
	 * settings are not applied. Paths built from tmpdir and from middledir name the same folders.
	 */
	public static void computeW(Path input, Path middledir, int k) throws IOException,
			InterruptedException, ClassNotFoundException {
		Configuration conf = new Configuration();
		String tmpdir = middledir.toString();
		String wpath = tmpdir + "/matrix/w_advance.dat";
		String hpath = tmpdir + "/matrix/h_advance.dat";

		conf.set("wpath", wpath);
		conf.set("hpath", hpath);

		conf.set("k", k + "");

		Job job1 = new Job(conf, "mapreduce");
		job1.setJarByClass(ComputeW.class);
		job1.setJobName("mapreduce");
		job1.setOutputKeyClass(LongWritable.class);
		job1.setOutputValueClass(Text.class);
		job1.setNumReduceTasks(13);

		// Providing the mapper and reducer class names
		job1.setMapperClass(ComputeW.wmap1.class);
		job1.setReducerClass(ComputeW.wreduce1.class);
		job1.setInputFormatClass(TextInputFormat.class);
		job1.setOutputFormatClass(TextOutputFormat.class);
		FileInputFormat.addInputPath(job1, input);

		Path file = new Path(tmpdir, "output1");

		FileSystem fs = file.getFileSystem(new Configuration());

		if (fs.exists(file)) {
			fs.delete(file, true);
		}

		FileOutputFormat.setOutputPath(job1, file);

		// Only job1's result is checked; a failure there throws and stops the whole run before any
		// file in "matrix" is replaced.
		if (!job1.waitForCompletion(true)) {
			throw new IOException("job 1 of computeW failed");
		}

		Job job2 = new Job(conf, "mapreduce2");
		job2.setJarByClass(ComputeW.class);
		job2.setJobName("mapreduce2");

		job2.setOutputKeyClass(LongWritable.class);
		job2.setOutputValueClass(Text.class);
		job2.setMapperClass(ComputeW.wmap2.class);
		job2.setReducerClass(ComputeW.wreduce2.class);
		job2.setNumReduceTasks(13);
		job2.setInputFormatClass(TextInputFormat.class);
		job2.setOutputFormatClass(TextOutputFormat.class);

		file = new Path(tmpdir, "output1");

		for (Path p : FileUtil.stat2Paths(fs.listStatus(file))) {

			if (p.toString().contains("part")) {
				FileInputFormat.addInputPath(job2, p);
			}

		}

		file = new Path(tmpdir, "output2");

		checkPath(file, fs);

		FileOutputFormat.setOutputPath(job2, file);

		job2.waitForCompletion(true);

		Job job3 = new Job(conf, "mapreduce3");
		job3.setJarByClass(ComputeW.class);
		job3.setJobName("mapreduce3");

		job3.setOutputKeyClass(LongWritable.class);
		job3.setOutputValueClass(Text.class);
		job3.setMapperClass(ComputeW.wmap3.class);
		job3.setReducerClass(ComputeW.wreduce3.class);
		job3.setNumReduceTasks(1);
		job3.setCombinerClass(ComputeW.wreduce3.class);
		job3.setInputFormatClass(TextInputFormat.class);
		job3.setOutputFormatClass(TextOutputFormat.class);
		FileInputFormat.addInputPath(job3, new Path(tmpdir + "/matrix/h_advance.txt"));

		file = new Path(middledir, "output3");
		checkPath(file, fs);
		FileOutputFormat.setOutputPath(job3, file);

		job3.waitForCompletion(true);

		String c = "";

		for (Path p : FileUtil.stat2Paths(fs.listStatus(file))) {
			if (p.toString().contains("part")) {
				FSDataInputStream ds = fs.open(p);
				c = ds.readLine();
				ds.close();
			}
		}

		Configuration conf4 = new Configuration();

		conf4.set("k", k + "");
		// As in computeH, "c" carries the value part of job3's single output line to wmap4.
		conf4.set("c", c.substring(c.indexOf("\t") + 1));
		Job job4 = new Job(conf4, "mapreduce4");
		job4.setJarByClass(ComputeW.class);
		job4.setJobName("mapreduce4");
		job4.setOutputKeyClass(LongWritable.class);
		job4.setOutputValueClass(Text.class);
		job4.setMapperClass(ComputeW.wmap4.class);
		job4.setNumReduceTasks(1);
		job4.setInputFormatClass(TextInputFormat.class);
		job4.setOutputFormatClass(TextOutputFormat.class);

		FileInputFormat.addInputPath(job4, new Path(tmpdir + "/matrix/w_advance.txt"));

		file = new Path(middledir, "output4");
		checkPath(file, fs);
		FileOutputFormat.setOutputPath(job4, file);

		job4.waitForCompletion(true);

		Job job5 = new Job(conf, "mapreduce5");
		job5.setJarByClass(ComputeW.class);
		job5.setJobName("mapreduce5");
		job5.setOutputKeyClass(LongWritable.class);
		job5.setOutputValueClass(Text.class);
		job5.setMapperClass(ComputeW.wmap5.class);
		job5.setReducerClass(ComputeW.wreduce5.class);
		job5.setInputFormatClass(TextInputFormat.class);
		job5.setOutputFormatClass(TextOutputFormat.class);

		FileInputFormat.addInputPath(job5, new Path(tmpdir + "/matrix/w_advance.txt"));

		file = new Path(middledir, "output5");

		checkPath(file, fs);

		FileOutputFormat.setOutputPath(job5, file);

		file = new Path(middledir, "output2");

		for (Path p : FileUtil.stat2Paths(fs.listStatus(file))) {

			if (p.toString().contains("part")) {
				FileInputFormat.addInputPath(job5, p);
			}

		}

		file = new Path(middledir, "output4");

		for (Path p : FileUtil.stat2Paths(fs.listStatus(file))) {

			if (p.toString().contains("part")) {
				FileInputFormat.addInputPath(job5, p);
			}

		}

		job5.waitForCompletion(true);

	}

	/**
	 * Recursively removes the path if it exists and does nothing otherwise, so a job can be
	 * pointed at a fresh output directory.
	 */
	private static void checkPath(Path path, FileSystem fs) throws IOException {
		if (fs.exists(path)) {
			fs.delete(path, true);
		}
	}

	/**
	 * Reads every part file under input, where each line has the form "key\tv0,v1,...". For each
	 * line it writes the key as an 8-byte long and then the first k values as 8-byte doubles. For
	 * example, with k=2 the line "3\t0.5,1.25,9" becomes 24 bytes holding 3, 0.5 and 1.25, and the
	 * extra value is ignored. A line with fewer than k values throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static void updateH(Path input, Path output, int k) throws IOException {

		FileSystem fs = input.getFileSystem(new Configuration());
		String line = "";
		Path h = new Path(output, "h_advance.dat");
		Path h1 = new Path(output, "h_advance.txt");
		// Both targets are removed first so that create starts an empty file and the rename below
		// can take the .txt name.
		fs.delete(h, true);
		fs.delete(h1, true);

		FSDataOutputStream dos = fs.create(h);

		for (Path p : FileUtil.stat2Paths(fs.listStatus(input))) {
			if (p.toString().contains("part")) {
				BufferedReader br = new BufferedReader(new InputStreamReader(fs.open(p)));
				while ((line = br.readLine()) != null) {

					String[] vals = line.split("\t")[1].split(",");
					dos.writeLong(Long.parseLong(line.substring(0, line.indexOf("\t"))));
					for (int counter = 0; counter < k; counter++) {
						dos.writeDouble(Double.parseDouble(vals[counter]));
					}
				}
				br.close();

				// Once read, the part file becomes h_advance.txt, the text copy that later jobs
				// use as input.
				fs.rename(p, h1);
			}
		}
		dos.flush();
		dos.close();

	}

	/**
	 * Does the same as updateH for the W factor, writing w_advance.dat and renaming the part file
	 * to w_advance.txt.
	 */
	private static void updateW(Path input, Path output, int k) throws IOException {
		FileSystem fs = input.getFileSystem(new Configuration());

		String line = "";
		Path w = new Path(output, "w_advance.dat");
		Path w1 = new Path(output, "w_advance.txt");

		fs.delete(w, true);
		fs.delete(w1, true);

		FSDataOutputStream dos = fs.create(w);

		for (Path p : FileUtil.stat2Paths(fs.listStatus(input))) {
			if (p.toString().contains("part")) {
				BufferedReader br = new BufferedReader(new InputStreamReader(fs.open(p)));

				while ((line = br.readLine()) != null) {

					String[] vals = line.split("\t")[1].split(",");
					dos.writeLong(Long.parseLong(line.substring(0, line.indexOf("\t"))));
					for (int counter = 0; counter < k; counter++) {
						dos.writeDouble(Double.parseDouble(vals[counter]));
					}
				}
				br.close();
				fs.rename(p, w1);
			}

		}
		dos.flush();
		dos.close();

	}

	/**
	 * Returns wall-clock seconds measured from after initialization through the final move. For
	 * example, 90500 ms gives 90.5.
	 */
	public static double runprogram(long n, long m, int iteration, int k, double range, Path inputpath,
			Path outpath) throws Exception {

		FileSystem fs = inputpath.getFileSystem(new Configuration());

		// The scratch directory is fixed and wiped at the start of every run, so nothing from an
		// earlier run is reused.
		Path middledir = new Path("hdfs:///tmpresult");

		checkPath(middledir, fs);
		fs.mkdirs(middledir);

		Path matrix = new Path(middledir, "matrix");

		if (!fs.exists(matrix)) {
			fs.mkdirs(matrix);
		}

		// Arguments go in the order (k, n, m). Because main calls runprogram(m, n, ...), the n
		// here holds the -m value and the m here holds the -n value.
		Initialize_randommatrix.initW_hdfs(k, n, m, range, middledir);
		Initialize_randommatrix.initH_hdfs(k, n, m, range, middledir);

		long start = System.currentTimeMillis();
		// The loop and the final pass after it run iteration times, alternating H then W, each
		// followed by loading its output5 back into "matrix".
		for (int i = 0; i < iteration - 1; i++) {
			computeH(inputpath, middledir, k);

			updateH(new Path(middledir, "output5"), new Path(middledir, "matrix"), k);

			computeW(inputpath, middledir, k);

			updateW(new Path(middledir, "output5"), new Path(middledir, "matrix"), k);
		}

		computeH(inputpath, middledir, k);
		updateH(new Path(middledir, "output5"), new Path(middledir, "matrix"), k);
		computeW(inputpath, middledir, k);
		updateW(new Path(middledir, "output5"), new Path(middledir, "matrix"), k);

		// The finished factors are in the "matrix" folder, which is moved to the output path here;
		// rename needs the parent directory to exist.
		fs.mkdirs(outpath.getParent());
		fs.rename(matrix, outpath);

		long end = System.currentTimeMillis();
		long time = end - start;
		// Converts milliseconds to seconds as a double, so fractions of a second are kept.
		double totaltime = ((double) time) / 1000;
		return totaltime;

	}

	/**
	 * Prints the option summary to standard output; main calls it for -h and when a required
	 * option is missing.
	 */
	public static void usage() {
		System.out
				.print("Usage: hadoop jar CloudNMF.jar nmf.CloudNMF -i inputmatrixfile -k dimension -t iteration -o outputdirectory -m matrixrownumber -n matrixcolumnnnumber -r range  \n");
		System.out
				.print("    -i: path to the input matrixfile, the file must be stored on the hdfs system,and in spare matrix format\n");
		System.out.print("    -o: path to the output directory, must be a directory  on the hdfs system\n");
		System.out.print("    -m: matrix rownumber\n");
		System.out.print("    -n: matrix columnnumber\n");
		System.out
				.print("    -t: iterations to run for the matrix factorization, basically 50 t0 100 will be enough for most matrices\n");
		System.out.print("    -k: the dimension number to be reduced to, default 8\n");
		System.out.print("    -r: the range value for the matrix elements, default 5 , which  means the value would be 0 to 5\n");
	}

	/**
	 * Run the Mapreduce program
	 * 
	 */
	public static void main(String[] args) throws Exception {
		Options options = new Options();
		// Defaults used when -k or -r is absent. iter is always replaced, because -t is required.
		int k = 8;
		int iter = 5;
		double range = 5;
		// Each of these single-letter options takes a value, and "h" is registered separately as a
		// flag.
		char[] charset = "mniokrt".toCharArray();
		options.addOption("h", false, "Print help for this application");

		for (char s : charset) {
			options.addOption(String.valueOf(s), true, "arg");
		}

		BasicParser parser = new BasicParser();
		CommandLine cl = parser.parse(options, args);
		if (cl.hasOption('h')) {
			usage();
			return;
		}

		// -m, -n, -i, -o and -t are required; if any is missing, usage is printed and nothing
		// runs.
		char[] requireset = "mniot".toCharArray();
		for (char s : requireset) {
			if (!cl.hasOption(String.valueOf(s))) {
				usage();
				return;
			}
		}

		// Long.valueOf throws NumberFormatException for a non-numeric value, which ends main with
		// that exception.
		long m = Long.valueOf(cl.getOptionValue("m"));
		long n = Long.valueOf(cl.getOptionValue("n"));
		if (cl.hasOption("r")) {
			range = Double.valueOf(cl.getOptionValue("r"));
		}
		if (cl.hasOption("k")) {
			k = Integer.valueOf(cl.getOptionValue("k"));
		}
		String input = cl.getOptionValue("i");
		String outdir = cl.getOptionValue("o");

		iter = Integer.valueOf(cl.getOptionValue("t"));

		Path outpath = new Path(outdir);
		Path inputpath = new Path(input);

		// The row count (-m) is passed first and the column count (-n) second.
		double time = runprogram(m, n, iter, k, range, inputpath, outpath);
		// Prints the elapsed seconds from runprogram with no trailing newline.
		System.out.print("time:" + time);

	}

}
