import java.io.IOException;

/**
 * A class for the tests to read, view and rebuild: fields with constant
 * values, a try/catch, both kinds of switch, a loop and an inner class.
 */
public class Sample implements Runnable {

	public static final int LIMIT = 100000;
	static final long BIG = 1234567890123L;
	static final double RATIO = 2.5;
	static final float SCALE = 1.5f;
	/**
	 * The test reads this as the fifth field and checks that its quotes and newline come back
	 * escaped.
	 */
	static final String GREETING = "Hi \"there\"\n";
	static final boolean FLAG = true;
	static final char LETTER = 'x';

	private int count;

	/** Counts up by the size of the inner class's list. */
	public void run() {
		count += new Inner(3).size();
	}

	/** Names a number, through a table switch. */
	public static String name(int n) {
		// Consecutive cases, for a table switch.
		switch (n) {
			case 1: return "one";
			case 2: return "two";
			case 3: return "three";
			default: return GREETING;
		}
	}

	/** Sums, through a lookup switch, a loop, longs, floats and doubles. */
	public static long compute(int n, long seed) throws IOException {
		long sum = seed;
		for (int i = 0; i < n; i++) {
			// Keys 0, 5000 and 100000 lie far apart, for a lookup switch.
			switch (i * 1000) {
				case 0: sum += 1; break;
				case 5000: sum += LIMIT; break;
				case 100000: sum -= 7; break;
				default: sum += i;
			}
		}
		double d = sum * RATIO;
		float f = (float) d * SCALE;
		return (long) f + BIG % 1000;
	}

	/** Parses a number, or gives -1, through a try/catch. */
	public static int parse(String s) {
		// The test expects the two handlers in this order; a null s reaches the second through
		// trim.
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return -1;
		} catch (NullPointerException e) {
			return -2;
		}
	}

	/** Builds a string and a two-dimensional array. */
	public static String describe(int rows) {
		int[][] grid = new int[rows][2];
		StringBuffer b = new StringBuffer();
		for (int r = 0; r < grid.length; r++) {
			grid[r][1] = r;
			b.append(grid[r][1]).append(LETTER);
		}
		return b.toString() + FLAG;
	}

	static class Inner {
		private final Object[] items;

		Inner(int n) { items = new Object[n]; }

		int size() { return items.length; }
	}
}
