/*
 * Checks ClassFileBuilder end to end. It runs a hand-assembled method against a Java mirror and
 * compiles and runs BuilderView's generated programs, comparing their classes with Sample. It also
 * checks computed max_stack and max_locals against the stored ones and checks that bad input is
 * rejected.
 */
package classfile.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import classfile.ClassFile;
import classfile.Descriptor;
import classfile.Fixtures;
import classfile.view.BuilderView;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClassFileBuilderTest {

	/** Defines a class from its bytes in a class loader of its own. */
	private static Class<?> define(final String name, final byte[] b) {
		// The subclass reaches protected defineClass; a new loader per call lets one name be
		// defined again, and the parent resolves what the class refers to.
		return new ClassLoader(ClassFileBuilderTest.class.getClassLoader()) {
			Class<?> define() { return defineClass(name, b, 0, b.length); }
		}.define();
	}

	/** What the method that builtClassRuns assembles computes. */
	private static long expected(long x, int n) {
		long sum = 0;
		for (int i = 0; i < n; i++)
			sum += x;
		switch (n) {
			case 0: sum += 100; break;
			case 1: sum += 7; break;
		}
		try {
			sum = sum / (n - 2);
		} catch (ArithmeticException e) {
			sum = -sum;
		}
		// length counts the minus sign. n = 0: 100 / -2 = -50, plus 3 gives -47; n = 2 divides by
		// zero, so sum is -10 and the result -7.
		return new StringBuffer().append(sum).length() + sum;
	}

	@Test
	void builtClassLoadsAndRuns() throws Exception {
		ClassFileBuilder b = new ClassFileBuilder("public", "Built");
		b.addField("static final", "K", "I", 7);
		// Branch offsets, switch offsets and try bounds below count instructions, not bytes, as
		// the trailing numbers show: if_icmpge at instruction 6 plus 7 reaches 13.
		ClassFileBuilder.Method m = b.addMethod(b.new Method("public static", "f", "(long, int)long", true));
		m.addInst("lconst_0");
		// Locals: x in 0 and 1, n in 2, sum in 3 and 4, i in 5, hence max_locals 6.
		m.addInst("lstore", "3");                          // sum = 0
		m.addInst("iconst_0");
		m.addInst("istore", "5");                          // i = 0
		m.addInst("iload", "5");                           // 4: loop
		m.addInst("iload_2");
		m.addInst("if_icmpge", "7");                       // to 13
		m.addInst("lload_3");
		m.addInst("lload_0");
		m.addInst("ladd");
		m.addInst("lstore_3");                             // sum += x
		m.addInst("iinc", "5 1");
		m.addInst("goto", "-8");                           // to 4
		m.addInst("iload_2");                              // 13
		// Default, low, high, then one offset per key, from the switch at 14: 14 + 11 = 25, 14 + 1
		// = 15, 14 + 6 = 20.
		m.addInst("tableswitch", "11 0 1 1 6");            // default 25, 0: 15, 1: 20
		m.addInst("lload_3");                              // 15
		m.addInst("ldc2_w", "100");
		m.addInst("ladd");
		m.addInst("lstore_3");
		m.addInst("goto", "6");                            // to 25
		m.addInst("getstatic", "Built K I");               // 20
		m.addInst("i2l");
		m.addInst("lload_3");
		m.addInst("ladd");
		m.addInst("lstore_3");
		m.addInst("lload_3");                              // 25: try
		m.addInst("iload_2");
		m.addInst("iconst_2");
		m.addInst("isub");
		m.addInst("i2l");
		m.addInst("ldiv");
		m.addInst("lstore_3");
		m.addInst("goto", "5");                            // 32: to 37
		m.addInst("pop");                                  // 33: catch
		m.addInst("lload_3");
		m.addInst("lneg");
		m.addInst("lstore_3");
		m.addInst("new", "java/lang/StringBuffer");        // 37
		m.addInst("dup");
		m.addInst("invokespecial", "java/lang/StringBuffer <init> ()V");
		m.addInst("lload_3");
		m.addInst("invokevirtual", "java/lang/StringBuffer append (J)Ljava/lang/StringBuffer;");
		m.addInst("invokevirtual", "java/lang/StringBuffer length ()I");
		m.addInst("i2l");
		m.addInst("lload_3");
		m.addInst("ladd");
		m.addInst("lreturn");
		// Instructions 25 to 32 hold the ldiv; the handler at 33 pops the exception before
		// negating sum.
		m.addTryBlock(25, 32, 33, "java/lang/ArithmeticException");
		// a long parameter takes two of max_locals, though the code uses none
		ClassFileBuilder.Method g = b.addMethod(b.new Method("static", "g", "(long)int", true));
		g.addInst("iconst_1");
		g.addInst("ireturn");
		b.calcMaxStackOnResolve(true);
		b.calcMaxLocalsOnResolve(true);
		// Code is looked up on m only after resolve, which the two flags above make compute
		// max_stack and max_locals.
		b.resolve();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.write(new DataOutputStream(out));

		ClassFile.CodeAttribute code = (ClassFile.CodeAttribute) m.findAttribute("Code");
		// Four slots is the peak: two longs at lload_0, a long and two ints before isub, two
		// references and a long before append.
		assertEquals(4, code.getMaxStack());
		assertEquals(6, code.getMaxLocals());
		java.lang.reflect.Method f = define("Built", out.toByteArray()).getMethod("f", long.class, int.class);
		// n from 0 to 4 hits both switch cases, the default and the division by zero at n = 2.
		for (int n = 0; n < 5; n++)
			assertEquals(expected(5, n), f.invoke(null, 5L, n), "n = " + n);
	}

	@Test
	void builderViewProgramRebuildsTheFixture(@TempDir File dir) throws Exception {
		String[] names = { "Sample", "Sample$Inner" };
		for (String name : names) {
			File source = new File(dir, name + "Builder.java");
			FileWriter w = new FileWriter(source);
			ClassFile cf = Fixtures.read(name);
			// BuilderView writes the source of a program that rebuilds the class; it is compiled
			// against the test class path and run with dir as working directory, and it must exit
			// 0.
			cf.setView(new BuilderView(w));
			cf.show();
			w.close();
			String classpath = System.getProperty("java.class.path");
			assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
					"-cp", classpath, "-d", dir.getPath(), source.getPath()));
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
					"-cp", dir.getPath() + File.pathSeparator + classpath, name + "Builder")
					.directory(dir).inheritIO().start();
			assertEquals(0, p.waitFor());
		}
		Class<?> original = Class.forName("Sample");
		// The null parent keeps the test class path out, so Sample and the Sample$Inner that run
		// builds both load from dir.
		Class<?> rebuilt = new URLClassLoader(new URL[] { dir.toURI().toURL() }, null).loadClass("Sample");
		for (Class<?> c : new Class<?>[] { original, rebuilt }) {
			Runnable r = (Runnable) c.newInstance();
			r.run();
		}
		// compute(7, 5) reaches 100022 through the lookup switch; 250055.0 * 1.5f = 375082.5
		// truncates to 375082, plus 123 gives 375205. parse covers a trimmed number,
		// NumberFormatException and, with null, NullPointerException.
		Object[][] calls = { { "name", 2 }, { "name", 9 }, { "compute", 7, 5L }, { "parse", " 42 " },
				{ "parse", "x" }, { "parse", null }, { "describe", 3 } };
		for (Object[] call : calls)
			for (java.lang.reflect.Method method : original.getMethods())
				if (method.getName().equals(call[0])) {
					Object[] args = new Object[call.length - 1];
					System.arraycopy(call, 1, args, 0, args.length);
					assertEquals(method.invoke(null, args),
							rebuilt.getMethod(method.getName(), method.getParameterTypes()).invoke(null, args));
				}
	}

	@Test
	void calculatedMaxStackAndLocalsMatchJavac() throws Exception {
		for (String name : new String[] { "Sample", "Sample$Inner" }) {
			ClassFile cf = Fixtures.read(name);
			for (Enumeration e = cf.getMethods().elements(); e.hasMoreElements(); ) {
				ClassFile.Method m = (ClassFile.Method) e.nextElement();
				ClassFile.CodeAttribute code = (ClassFile.CodeAttribute) m.findAttribute("Code");
				int params = (m.getAccessFlags() & 8) == 0 ? 1 : 0;
				for (Enumeration p = new Descriptor(m.getAtSigIndex().getBytes(), true).paramSigs(); p.hasMoreElements(); ) {
					String sig = (String) p.nextElement();
					// Bit 8 is ACC_STATIC; without it slot 0 holds this. Long and double take two
					// slots, so static compute(int, long) starts at 3.
					params += sig.equals("J") || sig.equals("D") ? 2 : 1;
				}
				String where = name + "." + m.getAtNameIndex();
				assertEquals(code.getMaxStack(), code.calcMaxStack(), where);
				assertEquals(code.getMaxLocals(), code.calcMaxLocals(params), where);
			}
		}
	}

	@Test
	void builderRejectsBadInput() throws Exception {
		final ClassFileBuilder b = new ClassFileBuilder("Bad");
		assertThrows(ClassFileBuilderException.class, () -> b.addMethod("public bogus", "m", "()V"));
		final ClassFileBuilder.Method m = b.addMethod("static", "m", "()V");
		assertThrows(ClassFileBuilderException.class, () -> m.addTryBlock(0, 1, 1, null));
		assertThrows(ClassFileBuilderException.class, () -> m.addInst("noop"));
		// bipush takes a signed byte, -128 to 127, whether given as text or as an int after opcode
		// 16.
		assertThrows(ClassFileBuilderException.class, () -> m.addInst("bipush", "128"));
		assertThrows(ClassFileBuilderException.class, () -> m.addInst(16, -129));
		// Range 0 to 2 needs three offsets but has two; the text form gives three for range 0 to
		// 1.
		assertThrows(ClassFileBuilderException.class, () -> m.addInst(170, new int[] { 1, 0, 2, 1, 1 }));
		assertThrows(ClassFileBuilderException.class, () -> m.addInst("tableswitch", "1 0 1 1 1 1"));
		assertEquals(0, m.numInsts());
	}
}
