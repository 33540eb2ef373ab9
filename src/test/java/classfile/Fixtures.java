package classfile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the fixture classes that the build compiles into the test class path.
 */
public class Fixtures {

	/** Returns the bytes of a class on the test class path. */
	public static byte[] bytes(String className) throws IOException {
		// Gives null for a missing class, which then fails at read.
		InputStream in = Fixtures.class.getClassLoader().getResourceAsStream(className + ".class");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		// read returns -1 at the end of the stream.
		for (int n; (n = in.read(b)) > 0; )
			out.write(b, 0, n);
		in.close();
		return out.toByteArray();
	}

	/** Reads class file bytes into a ClassFile. */
	public static ClassFile read(byte[] bytes) throws IOException {
		ClassFile cf = new ClassFile();
		cf.read(new DataInputStream(new ByteArrayInputStream(bytes)));
		return cf;
	}

	/** Reads a class on the test class path into a ClassFile. */
	public static ClassFile read(String className) throws IOException {
		return read(bytes(className));
	}
}
