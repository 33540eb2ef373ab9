/*
 * A DJavaView whose output passes through a KRadFilterWriter and goes to buffered standard output
 * by default.
 */
package classfile.view;

import classfile.util.KRadFilterWriter;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;

public class KRadView extends DJavaView {

	public KRadView() { this(new BufferedWriter(new OutputStreamWriter(System.out))); }
	public KRadView(Writer writer) { pw = new PrintWriter(new KRadFilterWriter(writer)); }
}
