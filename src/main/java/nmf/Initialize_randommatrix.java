package nmf;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashSet;
import java.util.Random;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class Initialize_randommatrix {

	/**
	 * This function generate the initial matrix for W. The matrix's row number
	 * is n, colunm number is k, its value are randomly within the range [0,
	 * maxval)
	 * 
	 * @param k
	 * @param n
	 * @param m
	 * @param maxval
	 * @throws IOException
	 */
	public static void initW(int k, long n, long m, double maxval)
			throws IOException {
		System.out.println("Initializing W");
		// Fixed file names in the working directory, so each call replaces the previous output.
		DataOutputStream dos = new DataOutputStream(new FileOutputStream(
				new File("w_advance.dat")));
		FileWriter fw = new FileWriter(new File("w_advance.txt"));
		for (long i = 0; i < n; i++) {
			fw.write(String.valueOf(i + 1) + "\t");
			// Binary row layout is the 1-based row index as a long, then k doubles, all
			// big-endian. The text file mirrors it as "index\tv1,...,vk".
			dos.writeLong(i + 1);
			for (int j = 0; j < k; j++) {
				// Each value lies in [0, maxval).
				double value = new Random().nextDouble() * maxval;
				dos.writeDouble(value);
				fw.write(value + "");
				if (j != k - 1)
					fw.write(",");
				else
					fw.write("\n");
			}

		}
		fw.flush();
		fw.close();
		dos.close();
	}

	/**
	 * This function generate the initial matrix for H. The matrix's row number
	 * is m, colunm number is k, its value are randomly within the range [0,
	 * maxval)
	 * 
	 * @param k
	 * @param n
	 * @param m
	 * @param maxval
	 * @throws IOException
	 */
	public static void initH(int k, long n, long m, double maxval)
			throws IOException {
		System.out.println("Initializing H");
		DataOutputStream dos = new DataOutputStream(new FileOutputStream(
				new File("h_advance.dat")));
		FileWriter fw = new FileWriter(new File("h_advance.txt"));
		for (long i = 0; i < m; i++) {
			fw.write(String.valueOf(i + 1) + "\t");
			dos.writeLong(i + 1);
			for (int j = 0; j < k; j++) {
				double value = new Random().nextDouble() * maxval;
				dos.writeDouble(value);
				fw.write(String.valueOf(value));
				if (j != k - 1)
					fw.write(",");
				else
					fw.write("\n");
			}

		}
		fw.flush();
		fw.close();
		dos.close();
	}

	/**
	 * This function generates the initial matrix for W. The matrix's row number
	 * is n, colunm number is k, its value are randomly within the range [0,
	 * maxval). It also write the W matrix to hdfs
	 * 
	 * @param k
	 * @param n
	 * @param m
	 * @param maxval
	 * @param middledir
	 *            the hdfs dir which is used to store initial W
	 */
	public static void initW_hdfs(int k, long n, long m, double maxval,
			Path middledir) {
		try {
			System.out.println("Initializing W");
			FileSystem fs = middledir.getFileSystem(new Configuration());
			Path matrix = new Path(middledir, "matrix");
			Path file = new Path(matrix, "w_advance.dat");
			// fs.create overwrites an existing file by default, so a rerun replaces the earlier
			// matrix.
			FSDataOutputStream fd = fs.create(file);
			Path file2 = new Path(matrix, "w_advance.txt");
			FSDataOutputStream fd2 = fs.create(file2);
			BufferedWriter fw = new BufferedWriter(new OutputStreamWriter(fd2));
			for (long i = 0; i < n; i++) {
				fw.write(String.valueOf(i + 1) + "\t");
				fd.writeLong(i + 1);
				for (int j = 0; j < k; j++) {
					double value = new Random().nextDouble() * maxval;
					fd.writeDouble(value);
					fw.write(String.valueOf(value));
					if (j != k - 1)
						fw.write(",");
					else
						fw.write("\n");
				}

			}
			// Closing fw also closes fd2 underneath it.
			fw.flush();
			fw.close();
			fd.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * This function generates the initial matrix for H. The matrix's row number
	 * is m, colunm number is k, its value are randomly within the range [0,
	 * maxval). It also write the H matrix to hdfs
	 * 
	 * @param k
	 * @param n
	 * @param m
	 * @param maxval
	 * @param middledir
	 *            the hdfs dir which is used to store initial H
	 */
	public static void initH_hdfs(int k, long n, long m, double maxval,
			Path middledir) {
		try {
			System.out.println("Initializing H");
			FileSystem fs = middledir.getFileSystem(new Configuration());
			Path matrix = new Path(middledir, "matrix");
			Path file = new Path(matrix, "h_advance.dat");
			FSDataOutputStream fd = fs.create(file);
			Path file2 = new Path(matrix, "h_advance.txt");
			FSDataOutputStream fd2 = fs.create(file2);
			BufferedWriter fw = new BufferedWriter(new OutputStreamWriter(fd2));
			for (long i = 0; i < m; i++) {
				fw.write(String.valueOf(i + 1) + "\t");
				fd.writeLong(i + 1);
				for (int j = 0; j < k; j++) {
					double value = new Random().nextDouble() * maxval;
					fd.writeDouble(value);
					fw.write(String.valueOf(value));
					if (j != k - 1)
						fw.write(",");
					else
						fw.write("\n");
				}

			}
			fw.flush();
			fw.close();
			fd.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @param n
	 *            row size of to be generated matrix
	 * @param m
	 *            colunm size of to be generated matrix
	 * @param maxval
	 *            the maximum non-zero value of the matrix
	 * @param number
	 *            the matrix will have about "number" non-zero value
	 * @throws IOException
	 */
	public static void randomMatrix(long n, long m, int maxval, long number)
			throws IOException {
		// The division is integral: with n = m = 10000 and number = 1000000 this is 100 * 0.9 =
		// 90. A number above n * m gives zero here.
		long probability = (long) (n * m / number * 0.9);
		FileWriter fw = new FileWriter(new File(String.format(
				"matrix1-%d-%d-%d.txt", n, m, number)));
		for (long i = 0; i < n; i++) {
			for (int j = 0; j < m; j++) {
				double randvalue = Math.abs(new Random().nextLong()
						% probability);
				// A cell is kept when the remainder is 1 or -1, about one cell in 90 for the
				// example above. That yields roughly number / 0.9 entries, not exactly number.
				if (randvalue == 1) {
					double value = new Random().nextDouble() * maxval;
					fw.write(new StringBuilder().append(i + 1).append("\t")
							.append(j + 1).append("\t").append(value)
							.append("\n").toString());
				}
			}
		}
		fw.flush();
		fw.close();
	}

	public static void randomMatrix_norepeat(long n, long m, int maxval,
			long number) throws IOException {

		FileWriter fw = new FileWriter(new File(String.format(
				"matrix-%d-%d-%d.txt", n, m, number)));
		HashSet<String> set = new HashSet<String>();
		// A line is written only for a pair not drawn before, so the loop writes exactly number
		// lines and no pair twice.
		while (set.size() < number) {
			Random rand = new Random();
			// The remainder is taken before abs, so each index stays in [0, n) or [0, m), even for
			// Long.MIN_VALUE. Indices are written 1-based.
			long[] data = { Math.abs(rand.nextLong() % n),
					Math.abs(rand.nextLong() % m) };
			if (set.add(data[0] + "\t" + data[1]))
				fw.write(new StringBuilder().append(data[0] + 1).append("\t")
						.append(data[1] + 1).append("\t")
						.append(rand.nextDouble() * maxval).append("\n").toString());
		}

		fw.flush();
		fw.close();
	}

	void test() {
		return;
	}

	/**
	 * Generates random sparse test matrices of several fixed sizes.
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		try {

			int[][] list = { { 10000, 10000 }, { 100000, 10000 },
					{ 100000, 100000 }, { 1000000, 100000 } };
			for (int[] i : list) {
				// Four sizes, each with 1,000,000 entries valued in [0, 5), written to
				// matrix-<n>-<m>-1000000.txt.
				Initialize_randommatrix.randomMatrix_norepeat(i[0], i[1], 5,
						1000000);

			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
