package classfile.view;

import java.io.Writer;

/**
 * Prints a class file in the layout of <code>HexView</code>.
 */
public class DJavaView extends HexView {

	/**
	 * Writes to standard output.
	 */
	public DJavaView() { }

	/**
	 * Writes to the given writer.
	 */
	public DJavaView(Writer writer) { super(writer); }
}
