package nmf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the programs against an in-process HDFS on the port that the test core-site.xml makes the
 * default file system.
 */
public class CloudNMFTest {
	private static MiniDFSCluster cluster;
	private static FileSystem fs;

	@BeforeClass
	public static void startHdfs() throws IOException {
		Configuration conf = new Configuration();
		conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, new File("minidfs").getAbsolutePath());
		cluster = new MiniDFSCluster.Builder(conf).nameNodePort(9001).numDataNodes(1).build();
		fs = cluster.getFileSystem();
	}

	@AfterClass
	public static void stopHdfs() {
		cluster.shutdown();
	}

	/** A rank-one A with k = 1: one H update and one W update give W·Hᵀ = A exactly; -o's parent is new. */
	@Test
	public void factorizesAndWritesBothFactors() throws Exception {
		double[] u = { 1, 2, 3, 4 }, v = { 2, 1, 3 };
		StringBuilder a = new StringBuilder();
		for (int i = 0; i < u.length; i++) {
			// Every other row uses the "::" separator.
			String sep = i % 2 == 0 ? "\t" : "::";
			for (int j = 0; j < v.length; j++) {
				a.append(i + 1).append(sep).append(j + 1).append(sep).append(u[i] * v[j]).append("\n");
			}
		}
		write("/a.txt", a.toString());

		CloudNMF.main(new String[] { "-i", "/a.txt", "-m", "4", "-n", "3", "-k", "1", "-t", "1", "-o", "/runs/nmf" });

		double[][] w = factor(new Path("/runs/nmf"), "w", 4, 1);
		double[][] h = factor(new Path("/runs/nmf"), "h", 3, 1);
		for (int i = 0; i < u.length; i++) {
			for (int j = 0; j < v.length; j++) {
				assertEquals(u[i] * v[j], w[i][0] * h[j][0], 1e-9);
			}
		}
	}

	/** Two factor pairs in turn, in one JVM: each step must use its own WᵀW or HᵀH. */
	@Test
	public void updateStepsFollowTheMultiplicativeRules() throws Exception {
		double[][] a = { { 1, 2 }, { 3, 0.5 }, { 4, 6 } };
		write("/steps/a.txt", "1\t1\t1\n1\t2\t2\n2\t1\t3\n2\t2\t0.5\n3\t1\t4\n3\t2\t6\n");
		double[][][] ws = { { { 1, 2 }, { 0.5, 1 }, { 3, 1 } }, { { 2, 0.1 }, { 1, 4 }, { 0.2, 0.3 } } };
		double[][][] hs = { { { 1, 1 }, { 2, 0.5 } }, { { 0.3, 2 }, { 5, 1 } } };
		Path steps = new Path("/steps");
		for (int s = 0; s < ws.length; s++) {
			layOut(steps, "w", ws[s]);
			layOut(steps, "h", hs[s]);
			CloudNMF.computeH(new Path("/steps/a.txt"), steps, 2);
			assertClose(update(transpose(a), ws[s], hs[s]), rows(new Path(steps, "output5/part-r-00000"), 2, 2));
			CloudNMF.computeW(new Path("/steps/a.txt"), steps, 2);
			assertClose(update(a, hs[s], ws[s]), rows(new Path(steps, "output5/part-r-00000"), 3, 2));
		}
	}

	/** Row 4 and column 3 lie past the three rows of W and the two of H: each step must fail, not drop them. */
	@Test
	public void indexPastTheFactorFailsTheStep() throws Exception {
		Path steps = new Path("/past");
		layOut(steps, "w", new double[][] { { 1 }, { 2 }, { 3 } });
		layOut(steps, "h", new double[][] { { 1 }, { 2 } });
		write("/past/a.txt", "1\t1\t1\n4\t2\t1\n2\t3\t1\n");
		try {
			CloudNMF.computeH(new Path("/past/a.txt"), steps, 1);
			fail("computeH ran on");
		} catch (IOException e) {
		}
		try {
			CloudNMF.computeW(new Path("/past/a.txt"), steps, 1);
			fail("computeW ran on");
		} catch (IOException e) {
		}
	}

	@Test
	public void matrixTransWritesNonZeroCells() throws Exception {
		write("/dense.txt", "1\t0\t2.5\n0\t0\t0\n0\t-3\t-0.0\n");
		MatrixTrans.main(new String[] { "-i", "/dense.txt", "-o", "/sparse.txt" });
		assertEquals("1\t1\t1\n1\t3\t2.5\n3\t2\t-3\n", read(new Path("/sparse.txt")));
	}

	@Test
	public void helpOrMissingOptionPrintsUsageAndRunsNothing() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			CloudNMF.main(new String[] { "-h", "-i", "/a.txt", "-m", "4", "-n", "3", "-t", "1", "-o", "/h" });
			CloudNMF.main(new String[] { "-i", "/a.txt", "-m", "4", "-n", "3", "-o", "/t" });
			MatrixTrans.main(new String[] { "-i", "/dense.txt" });
		} finally {
			System.setOut(out);
		}
		String printed = buf.toString();
		assertEquals(3, printed.split("Usage").length - 1);
		assertFalse(printed.contains("Initializing") || printed.contains("Transforming"));
		assertFalse(fs.exists(new Path("/h")) || fs.exists(new Path("/t")));
	}

	/** Reads a factor from the output directory: the .txt, and the .dat that must hold the same records. */
	private static double[][] factor(Path dir, String name, int n, int k) throws IOException {
		double[][] txt = rows(new Path(dir, name + "_advance.txt"), n, k);
		Path dat = new Path(dir, name + "_advance.dat");
		assertEquals(n * 8L * (k + 1), fs.getFileStatus(dat).getLen());
		DataInputStream in = fs.open(dat);
		for (int i = 0; i < n; i++) {
			long id = in.readLong();
			for (int c = 0; c < k; c++) {
				double value = in.readDouble();
				assertEquals(txt[(int) id - 1][c], value, 0);
				assertTrue(value >= 0 && !Double.isInfinite(value));
			}
		}
		in.close();
		return txt;
	}

	/** Parses "id\tv1,...,vk" lines, one per id from 1 to n. */
	private static double[][] rows(Path file, int n, int k) throws IOException {
		String[] lines = read(file).split("\n");
		assertEquals(n, lines.length);
		double[][] m = new double[n][];
		for (String line : lines) {
			String[] f = line.split("\t");
			double[] row = m[Integer.parseInt(f[0]) - 1] = new double[k];
			String[] vals = f[1].split(",");
			for (int c = 0; c < k; c++) {
				row[c] = Double.parseDouble(vals[c]);
			}
		}
		return m;
	}

	/** Writes a factor into dir/matrix as the program lays it out: text and binary records. */
	private static void layOut(Path dir, String name, double[][] m) throws IOException {
		StringBuilder txt = new StringBuilder();
		FSDataOutputStream dat = fs.create(new Path(dir, "matrix/" + name + "_advance.dat"));
		for (int i = 0; i < m.length; i++) {
			txt.append(i + 1).append("\t");
			dat.writeLong(i + 1);
			for (int c = 0; c < m[i].length; c++) {
				txt.append(m[i][c]).append(c < m[i].length - 1 ? "," : "\n");
				dat.writeDouble(m[i][c]);
			}
		}
		dat.close();
		write(dir + "/matrix/" + name + "_advance.txt", txt.toString());
	}

	/** G ∘ (b·F) / (G·FᵀF), row by row: H's update with b = Aᵀ, F = W, G = H, and W's with b = A, F = H, G = W. */
	private static double[][] update(double[][] b, double[][] f, double[][] g) {
		int k = g[0].length;
		double[][] out = new double[g.length][k];
		for (int j = 0; j < g.length; j++) {
			for (int c = 0; c < k; c++) {
				double x = 0, y = 0;
				for (int i = 0; i < f.length; i++) {
					x += b[j][i] * f[i][c];
					for (int d = 0; d < k; d++) {
						y += f[i][c] * f[i][d] * g[j][d];
					}
				}
				out[j][c] = g[j][c] * x / y;
			}
		}
		return out;
	}

	private static double[][] transpose(double[][] m) {
		double[][] t = new double[m[0].length][m.length];
		for (int i = 0; i < m.length; i++) {
			for (int j = 0; j < m[0].length; j++) {
				t[j][i] = m[i][j];
			}
		}
		return t;
	}

	private static void assertClose(double[][] expected, double[][] actual) {
		for (int i = 0; i < expected.length; i++) {
			assertArrayEquals(expected[i], actual[i], 1e-9);
		}
	}

	private static void write(String path, String text) throws IOException {
		FSDataOutputStream out = fs.create(new Path(path));
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.close();
	}

	private static String read(Path file) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		IOUtils.copyBytes(fs.open(file), buf, 4096, true);
		return buf.toString("UTF-8");
	}
}
