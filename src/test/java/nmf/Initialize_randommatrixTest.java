/*
 * Checks the random generators by reading back the files they leave in the working directory. One
 * test checks the sparse matrix that randomMatrix_norepeat writes. The other checks that the text
 * and binary forms of the initial W and H factors agree record for record.
 */
package nmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

/** The generators write into the working directory, which the build sets to target/. */
public class Initialize_randommatrixTest {

	@Test
	public void norepeatWritesEachPairOnceWithinTheSize() throws Exception {
		// A 4 by 5 matrix has 20 cells, so 20 lines with no repeated pair means each cell appears
		// exactly once.
		Initialize_randommatrix.randomMatrix_norepeat(4, 5, 5, 20);
		List<String> lines = Files.readAllLines(new File("matrix-4-5-20.txt").toPath());
		assertEquals(20, lines.size());
		HashSet<String> pairs = new HashSet<String>();
		for (String line : lines) {
			String[] f = line.split("\t");
			assertTrue(pairs.add(f[0] + "\t" + f[1]));
			assertTrue(Long.parseLong(f[0]) >= 1 && Long.parseLong(f[0]) <= 4);
			assertTrue(Long.parseLong(f[1]) >= 1 && Long.parseLong(f[1]) <= 5);
			assertTrue(Double.parseDouble(f[2]) >= 0 && Double.parseDouble(f[2]) < 5);
		}
	}

	@Test
	public void initialFactorsHoldTheSameRecordsInTextAndBinary() throws Exception {
		Initialize_randommatrix.initW(3, 4, 2, 5);
		Initialize_randommatrix.initH(3, 4, 2, 5);
		// The test expects 4 W records and 2 H records, each holding 3 values below 5.
		assertSameRecords("w_advance", 4, 3);
		assertSameRecords("h_advance", 2, 3);
	}

	private static void assertSameRecords(String name, int n, int k) throws Exception {
		List<String> lines = Files.readAllLines(new File(name + ".txt").toPath());
		assertEquals(n, lines.size());
		// Each binary record is one long id plus k doubles, at 8 bytes each; for W that is 4·8·4 =
		// 128 bytes.
		assertEquals(n * 8L * (k + 1), new File(name + ".dat").length());
		DataInputStream dat = new DataInputStream(new FileInputStream(name + ".dat"));
		for (String line : lines) {
			String[] vals = line.split("\t")[1].split(",");
			// The binary file is read in step with the text lines, so records must come in the
			// same order in both.
			assertEquals(Long.parseLong(line.split("\t")[0]), dat.readLong());
			assertEquals(k, vals.length);
			for (String val : vals) {
				double value = dat.readDouble();
				assertEquals(Double.parseDouble(val), value, 0);
				assertTrue(value >= 0 && value < 5);
			}
		}
		dat.close();
	}
}
