package classfile.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * This class finds classes, which must be located in a directory, a .jar or
 * .zip file, or at a URL.
 * 
 * <p>
 * A valid classpath is a list of entries separated by the path separator,
 * where each entry is one of:
 * 
 * <pre>
 * directory
 * .jar file
 * .zip file
 * "directory URL ending in /"
 * ".jar file URL"
 * ".zip file URL"
 * </pre>
 * 
 * For example, on a Windows machine, System.getProperty("java.class.path")
 * might return:
 * 
 * <pre>
 * c:\example\classes;c:\example\lib\classes.zip;c:\example\lib\tools.jar
 * </pre>
 */
public final class ClassPath {

	private String classpath;
	private StreamTokenizer st;

	/**
	 * Creates a new ClassPath object which sets its classpath property from
	 * <code>System.getProperty("java.class.path")</code> (the CLASSPATH
	 * environment variable).
	 */
	public ClassPath() {
		this(System.getProperty("java.class.path"));
	}

	/**
	 * Creates a new ClassPath object with the specified classpath. Entries in
	 * the classpath string must be separated by the path separator character.
	 * Entries enclosed in double quotes are treated as URLs.
	 * 
	 * @param classpath
	 *           a classpath String
	 */
	public ClassPath(final String classpath) {
		this.classpath = classpath;
	}

	/**
	 * Gets an <code>InputStream</code> from the specified class file. If the
	 * class is not found, <code>null</code> is returned.
	 * 
	 * @param className
	 *           a <code>String</code> identifying a classfile
	 * @return an <code>InputStream</code> for the specified class file
	 */
	public InputStream getClassAsStream(final String className) {
		init();
		InputStream is = null;

		// A dotted name maps to its file path, e.g. a.b.C becomes a/b/C.class.
		final String classpathName = className.replace('.', '/').concat(
				".class");

		try {
			// Entries are tried in classpath order and the first one yielding a stream wins; an
			// I/O error while tokenizing ends the whole search with null.
			while (st.nextToken() != StreamTokenizer.TT_EOF) {
				switch (st.ttype) {
					// A quoted token is treated as a URL.
					case '\"' :
						is = getClassStreamFromURL(classpathName, st.sval);
						break;
					default :
						is = getClassStreamFromFile(classpathName, st.sval);
				}

				if (is != null) {
					return is;
				}
			}
		} catch (final IOException e) {
			return null;
		}
		return null;
	}

	// from directory or zip/jar file
	private InputStream getClassStreamFromFile(final String className,
			final String path) {
		final File f = new File(path);
		if (!f.exists()) {
			return null;
		}

		if (f.isDirectory()) {
			final File classF = new File(f, className);
			if (classF.exists()) {
				try {
					return new FileInputStream(classF);
				} catch (final IOException iox) {
					return null;
				}
			}
		}

		else if (f.isFile()) {
			ZipFile jaf = null;
			try {
				// On success the ZipFile stays open, since closing it would end the stream being
				// returned.
				jaf = new ZipFile(f);
			} catch (final IOException iox) {
				return null;
			}

			final ZipEntry ze = jaf.getEntry(className);
			if (ze == null) {
				try {
					jaf.close();
				} catch (final IOException ioe) {
					// nothing was read from it
				}
				return null;
			}
			try {
				return jaf.getInputStream(ze);
			} catch (final IOException ioe) {
				return null;
			}
		}
		return null;
	}

	// from remote directory, jar or zip file
	private InputStream getClassStreamFromURL(final String className,
			final String urlPath) {
		URL url;
		String s;
		InputStream is = null;

		try {
			url = new URL(urlPath);

			s = url.getFile();
			// A URL whose file part ends in / is a directory, and the class path is appended to
			// it; any other URL is read as a zip stream.
			if (s.endsWith("/")) {
				url = new URL(url.toString().concat(className));
				is = url.openStream();
				return is;
			} else {
				final ZipInputStream zis = new ZipInputStream(url.openStream());
				ZipEntry ze;
				try {
					while ((ze = zis.getNextEntry()) != null) {
						if (ze.getName().equals(className)) {
							is = zis;
							return is;
						}
					}
				} finally {
					// Only the stream that is handed back stays open.
					if (is == null) {
						zis.close();
					}
				}
			}
		} catch (final IOException iox) {
			return null;
		}
		return null;
	}

	/**
	 * Gets the names of the class files that exist in the specified package.
	 * 
	 * @param fullPackageName
	 *           String representing the full package name
	 * @return an array of the names of the classes in the package. The length of
	 *         this array can be 0.
	 */
	public String[] getClassesInPackage(final String fullPackageName) {
		init();
		final String pkgpath = fullPackageName.replace('.', '/');
		final Vector classes = new Vector();

		try {
			while (st.nextToken() != StreamTokenizer.TT_EOF) {
				switch (st.ttype) {
					case '\"' :
						// URL entries are skipped, so package listings come only from local
						// directories and archives.
						break;
					default :
						this.getClassesInPackageFromFile(pkgpath, st.sval,
								classes);
				}
			}

		} catch (final IOException iox) {
			// classpath something broken
		}

		final String[] ids = new String[classes.size()];
		classes.copyInto(ids);
		return ids;
	}

	// jar zip etc
	private void getClassesInPackageFromFile(final String pkgpath,
			final String path, final Vector classes) {
		// directory
		File dir;

		final File f = new File(path);
		if (!f.exists()) {
			return;
		}

		if (f.isDirectory()) {
			dir = new File(f, pkgpath);
			if (dir.exists() && dir.isDirectory()) {
				this.putArrayIntoVector(dir.list(), classes);
			}
		}

		// jar zip file
		else if (f.isFile()) {
			ZipFile jaf;
			try {
				jaf = new ZipFile(f);
			} catch (final IOException iox) {
				return;
			}

			final String pkgpath2 = pkgpath + "/";
			final Enumeration e = jaf.entries();
			while (e.hasMoreElements()) {
				final String name = ((ZipEntry) e.nextElement()).getName();

				// look for a class file in the package.
				if (!name.startsWith(pkgpath2)
						|| name.indexOf('/', pkgpath2.length()) != -1) {
					continue;
				}

				final int loc = name.indexOf(".class");
				if (loc != -1) {
					final String classname = name.substring(pkgpath2.length(),
							loc);
					// The same class found in several entries is listed once, keeping first-seen
					// order.
					if (!classes.contains(classname)) {
						classes.addElement(classname);
					}
				}
			}
			try {
				jaf.close();
			} catch (final IOException iox) {
				// the names are already read
			}
		}

	}

	// Splits the classpath at the path separator; quoted entries are URLs.
	private void init() {
		// A fresh tokenizer per call lets each lookup scan the classpath from the start; the
		// shared field means concurrent calls interfere.
		st = new StreamTokenizer(new StringReader(classpath));
		st.resetSyntax();
		// Every character is a word character, so only the separator and quote chars set below
		// split entries; spaces stay inside paths.
		st.wordChars(0, 65535);

		final char P = File.pathSeparatorChar;
		st.whitespaceChars(P, P);

		st.quoteChar('\"');
	}

	// only called from getClassesInPackageFromFile
	private void putArrayIntoVector(final String[] s, final Vector classes) {

		for (int i = 0; i < s.length; i++) {

			final String name = s[i];

			// The name is cut at the first .class, so other files in the directory not containing
			// it are ignored.
			final int loc = name.indexOf(".class");

			if (loc != -1) {
				final String classname = name.substring(0, loc);
				if (!classes.contains(classname)) {
					classes.addElement(classname);
				}
			}
		}
	}

}
