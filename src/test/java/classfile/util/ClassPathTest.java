/*
 * Tests that ClassPath returns class bytes from directories, jar archives and quoted file URLs
 * joined by the platform path separator, that it lists a package's classes, and that it leaves no
 * archive handle open after a miss. Each test first builds its layout in the JUnit temporary
 * directory with layOut. Streams are then read fully and compared with the fixture's bytes.
 */
package classfile.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import classfile.Fixtures;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClassPathTest {

	@TempDir
	File dir;

	/** Lays out the fixture as pkg/Sample.class in a directory and in a jar, and returns the jar. */
	private File layOut() throws Exception {
		byte[] sample = Fixtures.bytes("Sample");
		File pkg = new File(dir, "classes/pkg");
		pkg.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(pkg, "Sample.class"));
		out.write(sample);
		out.close();
		// A non-class file beside Sample.class, which the package listing must leave out.
		new File(pkg, "notes.txt").createNewFile();
		File jar = new File(dir, "lib.jar");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar));
		// All three entries hold the Sample bytes, so any successful lookup must return exactly
		// the fixture; Deeper sits in a subpackage of pkg.
		for (String name : new String[] { "pkg/Sample.class", "pkg/Other.class", "pkg/sub/Deeper.class" }) {
			zip.putNextEntry(new ZipEntry(name));
			zip.write(sample);
			zip.closeEntry();
		}
		zip.close();
		return jar;
	}

	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads a byte at a time until read returns -1, and closes the stream itself.
		for (int b; (b = in.read()) >= 0; )
			out.write(b);
		in.close();
		return out.toByteArray();
	}

	@Test
	void findsClassesInDirectoriesArchivesAndUrls() throws Exception {
		File jar = layOut();
		byte[] sample = Fixtures.bytes("Sample");
		String classes = new File(dir, "classes").getPath();
		String sep = File.pathSeparator;

		// The leading "missing" entry does not exist, so the lookup has to go past it to the
		// classes directory.
		assertArrayEquals(sample, read(new ClassPath("missing" + sep + classes).getClassAsStream("pkg.Sample")));
		assertArrayEquals(sample, read(new ClassPath(jar.getPath()).getClassAsStream("pkg.Other")));
		// An entry wrapped in double quotes is given as a URL, here the file: URI of the
		// directory.
		String url = "\"" + new File(dir, "classes").toURI() + "\"";
		assertArrayEquals(sample, read(new ClassPath(url).getClassAsStream("pkg.Sample")));
		String jarUrl = "\"" + jar.toURI() + "\"";
		assertArrayEquals(sample, read(new ClassPath(classes + sep + jarUrl).getClassAsStream("pkg.sub.Deeper")));
		// A name found in no entry of any kind gives null.
		assertNull(new ClassPath(classes + sep + jar.getPath() + sep + url).getClassAsStream("pkg.Absent"));
	}

	@Test
	void listsTheClassesOfAPackage() throws Exception {
		File jar = layOut();
		String[] names = new ClassPath(new File(dir, "classes") + File.pathSeparator + jar).getClassesInPackage("pkg");
		Arrays.sort(names);
		// Sorting removes any dependence on entry order; Sample, in both the directory and the
		// jar, appears once, and pkg/sub/Deeper is not counted as part of pkg.
		assertEquals("[Other, Sample]", Arrays.asList(names).toString());
		assertEquals(0, new ClassPath(jar.getPath()).getClassesInPackage("none").length);
	}

	/** Counts this process's open file handles on the file, as /proc lists them. */
	private static int handlesOn(File file) throws Exception {
		int n = 0;
		for (File fd : new File("/proc/self/fd").listFiles())
			try {
				// isSameFile follows each /proc fd link to its target before comparing it with the
				// file.
				if (Files.isSameFile(fd.toPath(), file.toPath()))
					n++;
			} catch (IOException closedMeanwhile) {
				// the listing's own handle, or one another thread has closed
			}
		return n;
	}

	@Test
	void leavesNoArchiveOpenWhenTheClassIsNotThere() throws Exception {
		assumeTrue(new File("/proc/self/fd").isDirectory());
		File jar = layOut();
		// Each call misses, so any handle counted right after it was left open by ClassPath.
		new ClassPath(jar.getPath()).getClassAsStream("pkg.Absent");
		assertEquals(0, handlesOn(jar), "archive");
		new ClassPath("\"" + jar.toURI() + "\"").getClassAsStream("pkg.Absent");
		assertEquals(0, handlesOn(jar), "URL");
		new ClassPath(jar.getPath()).getClassesInPackage("pkg");
		assertEquals(0, handlesOn(jar), "package listing");
	}
}
