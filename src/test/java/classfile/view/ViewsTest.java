/*
 * Checks the text each ClassFileView produces when a ClassFile is given the view through setView
 * and printed with show. Most views write to a StringWriter that the test reads back afterwards;
 * KRadView takes no writer, so its output is captured by swapping System.out and restoring it in a
 * finally block. Disable switches on a view are checked by asserting that the matching output is
 * gone. One case builds a class with ClassFileBuilder, writes it to bytes and reads it back, to
 * see how repeated comments and source file settings are stored.
 */
package classfile.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import classfile.ClassFile;
import classfile.Fixtures;
import classfile.builder.ClassFileBuilder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

class ViewsTest {

	/** Shows the fixture class through a view that writes to out. */
	private static String show(ClassFileView view, StringWriter out) throws Exception {
		// The view must already be built around out, because the result is read from that writer
		// only after showing the Sample fixture.
		show(Fixtures.read("Sample"), view);
		return out.toString();
	}

	private static void show(ClassFile cf, ClassFileView view) {
		// setView comes first because show prints through whichever view is set at that moment.
		cf.setView(view);
		cf.show();
	}

	private static void assertLines(String text, String... lines) {
		// Wrapping each expected line in newlines makes it match only a whole line, so a line at
		// the very start or end of text can never match.
		for (String line : lines)
			assertTrue(text.contains("\n" + line + "\n"), line);
	}

	@Test
	void jasminViewPrintsAssemblerSource() throws Exception {
		StringWriter w = new StringWriter();
		// Expected lines are compared whole, leading spaces included, so the indentation of
		// directives and instructions is part of the check.
		String s = show(new JasminView(w), w);
		assertLines(s, ".source Sample.java", ".class  public Sample", ".super  java/lang/Object",
				".implements java/lang/Runnable", ".field public static final LIMIT I = 100000",
				".field static final GREETING Ljava/lang/String; = \"Hi \\\"there\\\"\\n\"",
				".method public static compute(IJ)J", "    .throws java/io/IOException",
				"    .limit stack 4", "    .limit locals 8", ".var 1 is seed J from Label1 to Label12",
				"    lookupswitch", "             100000 : Label6", "        default : Label7",
				"    tableswitch 1 ; high = 3", "    ldc2_w 2.5", "    iinc 5 1", "    goto Label3",
				"    multianewarray [[I 2", "    invokevirtual java/lang/String/trim()Ljava/lang/String;",
				".catch java/lang/NumberFormatException from Label1 to Label2 using Label3", ".end method");
		w = new StringWriter();
		JasminView v = new JasminView(w);
		// Turning off fields and line number tables must drop every .field and .line directive
		// while methods still print.
		v.disableField(true);
		v.disableLineNumberTableAttribute(true);
		s = show(v, w);
		assertFalse(s.contains(".field") || s.contains(".line"));
		assertTrue(s.contains(".method public run()V"));
	}

	@Test
	void grinderViewPrintsJavaLikeListing() throws Exception {
		StringWriter w = new StringWriter();
		String s = show(new GrinderView(w), w);
		assertLines(s, "public class Sample extends Object", "        static final float SCALE = 1.5f;",
				"        public static long compute(int,long)", "                throws java.io.IOException",
				"                             100000: label_4", "/*try*/       try",
				"                invokestatic int Integer.parseInt(String)",
				"/*catch*/     catch NumberFormatException:label_1 NullPointerException:label_2",
				"                multianewarray int[][] 2", "                getfield int Sample.count");
		w = new StringWriter();
		GrinderView v = new GrinderView(w);
		// With the Code attribute disabled, none of the maxstack text for method bodies appears.
		v.disableCodeAttribute(true);
		assertFalse(show(v, w).contains("maxstack"));
	}

	@Test
	void hexViewPrintsTheDump() throws Exception {
		StringWriter w = new StringWriter();
		String s = show(new HexView(w), w);
		assertLines(s, "Major version: 52", "    >> ACC_SUPER bit set <<",
				"     : 6a 61 76 61 2f :", " 0001 : aa 00 00       : tableswitch",
				" 0004 : 00 00 00 24    : ] default       0025", " 0008 : 00 00 00 01    : ] low           0001",
				" 002c : 00 01 86 a0    : ] match         100000", " 0008 : a2 00 51       : if_icmpge       0059",
				"     0     7    11    java.lang.NullPointerException", "    static final LETTER C = 'x'");
		// The four dots accept any offset column, and (?s) lets the outer .* run across newlines
		// around the Utf8 constant line.
		assertTrue(s.matches("(?s).*\n.... : 01 00 10       : CONSTANT_Utf8               : java/lang/Object\n.*"));

		// comments, set twice, are one attribute that the dump shows between its markers
		ClassFileBuilder b = new ClassFileBuilder("public", "Commented");
		b.addComments("first");
		b.addComments("second line");
		b.setSourceFile("Other.java");
		b.setSourceFile("Commented.java");
		b.resolve();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		b.write(new DataOutputStream(bytes));
		ClassFile cf = Fixtures.read(bytes.toByteArray());
		// Two attributes remain after two calls to each setter, so a repeated call replaces the
		// earlier value instead of adding another, and the dump shows only the second line and
		// Commented.java.
		assertEquals(2, cf.getAttributesCount());
		w = new StringWriter();
		show(cf, new HexView(w));
		assertLines(w.toString(), "Compiled from Commented.java",
				"-<--begin comments-->-\nsecond line\n-<---end comments--->-");
	}

	@Test
	void dJavaViewAndKRadViewPrintTheHexLayout() throws Exception {
		StringWriter hex = new StringWriter();
		StringWriter djava = new StringWriter();
		String hexText = show(new HexView(hex), hex);
		String djavaText = show(new DJavaView(djava), djava);
		// Everything after the first line must be identical, so DJavaView may differ from HexView
		// only in its opening line.
		assertEquals(hexText.substring(hexText.indexOf('\n')), djavaText.substring(djavaText.indexOf('\n')));

		PrintStream saved = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// KRadView prints to System.out, so a capturing stream is put in its place for the call.
		System.setOut(new PrintStream(out, false));
		try {
			show(Fixtures.read("Sample"), new KRadView());
		} finally {
			// Restoring in finally puts the real console back even if show throws.
			System.setOut(saved);
		}
		// The expected lines are hex dump lines from the test above, with letters written as
		// look-alike digits and symbols.
		assertLines(out.toString(), "C0mp1|3d fr0m 54mp|3.j4v4", "M4j0r v3r510n: 52", "    >> 4CC_5UP3R b17 537 <<");
	}
}
