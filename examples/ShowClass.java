import classfile.ClassFile;
import classfile.util.ClassPath;
import classfile.view.ClassFileView;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Shows a class through one of the views in classfile.view.
 *
 * <pre>java -cp target/classes examples/ShowClass.java VIEW CLASS [CLASSPATH]</pre>
 *
 * VIEW is the simple name of a view class, such as JasminView; CLASS is
 * found on CLASSPATH, by default on java.class.path.
 */
public class ShowClass {
	public static void main(String[] args) throws Exception {
		ClassPath classPath = args.length > 2 ? new ClassPath(args[2]) : new ClassPath();
		InputStream in = classPath.getClassAsStream(args[1]);
		if (in == null) {
			System.err.println("Class not found: " + args[1]);
			System.exit(1);
		}
		ClassFile cf = new ClassFile();
		cf.read(new DataInputStream(in));
		// The view is looked up by simple name in package classfile.view and needs a public
		// no-argument constructor. A name not found there ends main with an exception.
		cf.setView((ClassFileView) Class.forName("classfile.view." + args[0]).getConstructor().newInstance());
		cf.show();
	}
}
