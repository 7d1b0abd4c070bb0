/*
 * Map and reduce steps that compute a new k-length row w_i for each key i from sparse entries "i,
 * j, a_ij", a binary file of k-length rows h_j at "hpath", and the current rows w_i, the same
 * scheme as ComputeH with rows and columns swapped. wmap1 and wreduce1 key each entry by j, scale
 * h_j by a_ij and re-key it by i, and wmap2 and wreduce2 sum these into x_i tagged "x:". wmap3 and
 * wreduce3 sum outer products of input rows into a k*k matrix C, which wmap4 reads from "c" to
 * form y_i tagged "y:". wmap5 and wreduce5 join w_i, x_i and y_i by key and output w_i·x_i/y_i per
 * element; checkPath removes a path if it exists.
 */
package nmf;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;

public class ComputeW {

	
	/********************* Mapper 1 ***********************/
	public static class wmap1 extends Mapper<LongWritable, Text, LongWritable, Text> {

		/**
		 * Parses like hmap1, but the second field j becomes the key and the value is "i\ta_ij", so
		 * one wreduce1 call sees every entry of column j and reads h_j only once.
		 */
		public void map(LongWritable key, Text value, Context context)  throws IOException,NumberFormatException,InterruptedException {
			
			String delim = new String();
			
			if (value.toString().contains("\t")){
				delim = "\t";

			}
			else if (value.toString().contains("::")){
				delim = "::";
			}
			
			String [] vals=value.toString().split(delim);
			
			context.write(new LongWritable(Long.parseLong(vals[1])),new Text(vals[0]+"\t"+vals[2]));
		}
	}

	/********************* Mapper 2 ***********************/
	public static class wmap2 extends Mapper<LongWritable, Text, LongWritable, Text> {

		/**
		 * Re-keys "key\tvalue" lines by their numeric first field so every value for one key
		 * reaches the same wreduce2 call; further fields are dropped.
		 */
		public void map(LongWritable key, Text value, Context context)  throws IOException,InterruptedException {
			
			String []vals = value.toString().split("\t");
			
			context.write(new LongWritable(Long.parseLong(vals[0])), new Text(vals[1]));

		}
	}

	/********************* Mapper 3 ***********************/
	public static class wmap3 extends Mapper<LongWritable, Text, LongWritable, Text> {

		/**
		 * All rows share key 0, so one reduce call sums every outer product into a single k*k
		 * matrix.
		 */
		public void map(LongWritable key, Text value, Context context) throws IOException,InterruptedException {
			
			int k = Integer.parseInt(context.getConfiguration().get("k"));

			context.write(new LongWritable(0),compute(value,k));
		}
		
		/**
		 * Takes the first k comma-separated values of the second tab field and returns v·vᵀ
		 * flattened row by row; for k=2 and v=(3,1) the text is "9.0,3.0,3.0,1.0".
		 */
		private Text compute(Text value, int k) {
			
			ArrayList<Double> list = new ArrayList<Double>();

			String [] fields = value.toString().split("\t");
			
			String[] vals = fields[1].split(",");

			for (int counter = 0; counter < k; counter++) {
				list.add(Double.parseDouble(vals[counter]));
			}

			String result = "";

			for (int row = 0; row < k; row++){
				for (int column = 0; column < k; column++) {
					result += list.get(row) * list.get(column);

					if(row != k-1 || column != k-1){
						result += ",";
					}
				}
			}

			return new Text(result);
		}
	}

	/********************* Mapper 4 ***********************/
	public static class wmap4 extends Mapper<LongWritable , Text, LongWritable , Text> {
		
		/**
		 * Filled from this job's "c" on the first call of each task; "c" must hold k*k values in
		 * row-major order.
		 */
		private ArrayList<Double> clist = new ArrayList<Double>();

		public void map(LongWritable key, Text value, Context context) throws IOException {

			// clist is kept across map calls of one task, so "c" is parsed only for the first
			// record.
			if(clist.isEmpty()) {
				String c = context.getConfiguration().get("c");
				convertToArray(c);
			}

			String [] vals = value.toString().split("\t");

			// map declares only IOException, so an InterruptedException from write is caught and
			// printed here, and that record is not written.
			try {
				int k = Integer.parseInt(context.getConfiguration().get("k"));
	
				context.write(new LongWritable(Long.parseLong(vals[0])), compute(vals[1], k));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}

		/**
		 * Unlike hmap4, C is walked by columns: entry col is the sum of
		 * C[counter][col]*w[counter], that is wᵀC. For k=2, c="1,2,3,4" and w=(5,6): 1*5+3*6=23
		 * and 2*5+4*6=34, giving "y:23.0,34.0". Since C is a sum of outer products and so
		 * symmetric, this equals C·w.
		 */
		private Text compute(String s, int k) throws IOException{
			double value=0.0;
			String[] vals = s.split(",");
			String out="";
			out += "y:";

			for (int col = 0; col < k; col++) {
				value = 0.0;
				
			for (int counter = 0; counter < k; counter++) {
					value += (readMatrix(counter, col, k)) * Double.parseDouble(vals[counter]);
			}
			out+=value;
			if(col!=(k-1)){
				out+=",";}
			}
			
			return new Text(out);
		}

		private void convertToArray(String c){
			String[] vals = c.split(",");

			for(int counter = 0; counter < vals.length; counter++){
				clist.add(Double.parseDouble(vals[counter]));
			}

		}

		/**
		 * Row-major lookup at row*k+column; with k=3, element (2,1) is index 7.
		 */
		private double readMatrix(int row, int column, int k) throws IOException{
			int index = (row*k) + column;
			return clist.get(index);
		}
	}

	/********************* Mapper 5 ***********************/
	public static class wmap5 extends Mapper<LongWritable, Text, LongWritable, Text> {

		public void map(LongWritable key, Text value, Context context)  throws IOException,NumberFormatException,InterruptedException {
			
			String []vals;
			// A colon marks an already tagged "x:" or "y:" line, which passes through; any other
			// line is a current w row and gets "w:" so wreduce5 can tell the inputs apart.
			if(value.toString().contains(":")){
				 vals = value.toString().split("\t");
			}
			else{
				 vals = value.toString().split("\t");
				vals[1]= "w:" + vals[1];
			}
			
			context.write(new LongWritable(Long.parseLong(vals[0])), new Text(vals[1]));
		}
	}

	/********************* Reducer 1 ***********************/
	public static class wreduce1 extends Reducer<LongWritable, Text, LongWritable, Text> {

		
		/**
		 * Keys are 1-based row numbers into the hpath file. Each call opens the file, reads row
		 * j's k big-endian doubles, then for every "i\ta_ij" emits a_ij times h_j keyed by i; any
		 * failure is rethrown as a RuntimeException and fails the task.
		 */
		public void reduce(LongWritable key, Iterable<Text> values, Context context)  {

			int k = Integer.parseInt(context.getConfiguration().get("k"));

			try {
				
				String hpath=(context.getConfiguration().get("hpath"));
				
				Path file=new Path(hpath);

				// The file system comes from a new default Configuration, not the job's context
				// configuration.
				FileSystem fs = file.getFileSystem(new Configuration());

				FSDataInputStream ds = fs.open(file);

				// each record holds k+1 doubles; skip the first one of the record for this key
				long start=(key.get()-1)*8*(k+1);

				// For k=2 and key 3, start is 2*8*3=48, so reading begins at byte 56 and covers
				// bytes 56 to 71.
				ds.seek(start+8);


				DoubleVectorWritable h = new DoubleVectorWritable(k);
				for(int counter = 0; counter < k; counter++){
					h.addDouble(ds.readDouble());
				}

				for (Text value : values) {

					String data = value.toString();
					String []vals = data.split("\t");
					long i =Long.parseLong(vals[0]);
					double aij =Double.parseDouble(vals[1]);
					String result  = "";
					for(int counter=0;counter<k;counter++){

						result += (aij * h.getDouble(counter));
						if(counter != k-1){
							result += ",";
						}
					}

					context.write(new LongWritable(i),new Text(result));
				}
		
			ds.close();	
			}
			catch(Exception e){
				throw new RuntimeException(e);
			}
		}
	}

	/********************* Reducer 2 ***********************/
	public static class wreduce2 extends Reducer<LongWritable , Text, LongWritable , Text> {

		/**
		 * Sums the k-length vectors of one key element by element, ignoring fields past the first
		 * k, and tags the sum "x:"; for k=3, "1,0,2" and "1,1,1" give "x:2.0,1.0,3.0".
		 */
		public void reduce(LongWritable key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
			ArrayList<Double> list = null;
			int k = Integer.parseInt(context.getConfiguration().get("k"));

			for(Text value: values) {
				if(list == null){
					list = new ArrayList<Double>();
					String []vals = value.toString().split(",");

					for(int counter = 0; counter < k; counter++){
						list.add(Double.parseDouble((vals[counter])));
					}
				}
				else{
					String []vals = value.toString().split(",");

					for(int counter = 0; counter < k; counter++){
						list.set(counter, list.get(counter) + Double.parseDouble((vals[counter])));
					}

				}
			}

			String result  = "x:";
			for(int counter=0;counter<k;counter++){
				result += list.get(counter);
				if(counter != k-1){
					result += ",";
				}
			}

			context.write(key, new Text(result));
		}
	}

	/********************* Reducer 3 ***********************/
	public static class wreduce3 extends Reducer<LongWritable , Text, LongWritable , Text> {

		
		/**
		 * Adds every k*k-value matrix of one key element by element and writes the untagged sum in
		 * the row-major comma layout that wmap4 parses from "c".
		 */
		public void reduce(LongWritable key, Iterable<Text> values,Context context) throws IOException, InterruptedException {

			ArrayList<Double> result = null;

			int k = Integer.parseInt(context.getConfiguration().get("k"));

			for(Text value : values){
				String []vals = value.toString().split(",");
				if(result == null) {

					result = new ArrayList<Double>();

					for(int counter = 0; counter < k*k; counter++){
						result.add(Double.parseDouble(vals[counter]));
					}
				}
				else {
					for(int counter = 0; counter < k*k; counter++){
						result.set(counter, result.get(counter) + Double.parseDouble(vals[counter]));
					}
				}

			}

			String out = "";

			for(int counter = 0; counter < k*k; counter++){
				out += result.get(counter);

				if(counter != k*k - 1){
					out += ",";
				}
			}

			context.write(key, new Text(out));
		}
	}

	/********************* Reducer 5 ***********************/
	public static class wreduce5 extends Reducer<LongWritable, Text, LongWritable, Text> {

		/**
		 * Instance fields: each vector is replaced when its tag arrives and otherwise keeps its
		 * value between reduce calls.
		 */
		private ArrayList<Double> w;
		private ArrayList<Double> x;
		private ArrayList<Double> y;

		/**
		 * Each key should receive one "w:", one "x:" and one "y:" value, in any order. Output
		 * entry c is w[c]*x[c]/y[c]; for w=4, x=1, y=2 it is 2.0, and y=0 yields Infinity or NaN.
		 */
		public void reduce(LongWritable key, Iterable<Text> values, Context context) throws IOException,InterruptedException {

			String result = "";
			int k = Integer.parseInt(context.getConfiguration().get("k"));

			for (Text value : values){
				TextToArray(value);
			}

			for(int counter = 0; counter < k; counter++){
				result += (w.get(counter) * x.get(counter)) / ( y.get(counter));
				if(counter != k-1){
					result += ",";
				}
			}

			context.write(key, new Text(result));
		}

		private void TextToArray(Text t){
			// Strips the two-character tag before splitting and chooses the list by its first
			// character; every value is kept, and other tags are ignored.
			String []vals = t.toString().substring(2).split(",");

			if(t.toString().startsWith("w")){
				w = new ArrayList<Double>();
				for(int counter = 0; counter < vals.length; counter++){
					w.add(Double.parseDouble(vals[counter]));
				}
			}
			else if(t.toString().startsWith("x")){
				x = new ArrayList<Double>();
				for(int counter = 0; counter < vals.length; counter++){
					x.add(Double.parseDouble(vals[counter]));
				}
			}
			else if(t.toString().startsWith("y")){
				y = new ArrayList<Double>();
				for(int counter = 0; counter < vals.length; counter++){
					y.add(Double.parseDouble(vals[counter]));
				}
			}
		}
	}

	/********************* Function to delete existing file ***********************/
	public static void checkPath(Path path) throws IOException{
		// Uses a new default Configuration; delete is recursive, so a directory is removed with
		// its contents, and a missing path is left alone.
		FileSystem fs = path.getFileSystem(new Configuration());
		if (fs.exists(path))
			fs.delete(path, true);
	}
	
	/********************* DoubleVectorWritable ***********************/
	public static class DoubleVectorWritable implements Writable {

		/**
		 * Values in insertion order, filled by addDouble and read by getDouble in wreduce1.
		 */
		ArrayList<Double> v = new ArrayList<Double>();

		int k = 0;
		int type = 0;

		/**
		 * k fixes only how many doubles readFields reads; v may hold any number.
		 */
		public DoubleVectorWritable(int k) {
			this.k = k;
		}

		public void setType(int i){
			this.type = i;
		}

		public int getType(){
			return this.type;
		}

		public void addDouble(double d){
			v.add(d);
		}

		public double getDouble(int index) {
			return v.get(index);
		}

		public void setDouble(int index, double d){
			v.set(index, d);
		}

		@Override
		public void readFields(DataInput in) throws IOException {
			// Reads an int type and then exactly k doubles, appending them to v; it matches write
			// only when v held k values.
			this.type = in.readInt();
			for (int counter = 0; counter < k; counter++) {
				v.add(in.readDouble());
			}		
		}

		public static DoubleVectorWritable read(DataInput in, int k) throws IOException {
			DoubleVectorWritable w = new DoubleVectorWritable(k);
			w.readFields(in);
			return w;
		}

		@Override
		public void write(DataOutput out) throws IOException {
			// Writes the int type, then every element of v, as big-endian values through
			// DataOutput.
			out.writeInt(type);
			for (int counter = 0; counter < v.size(); counter++) {
				out.writeDouble(v.get(counter));
			}		
		}
	}
}
