/*
 * Checks that ClassFile reads the Sample classes and writes them back byte for byte, and that
 * their pool, members and attributes parse as expected. Also checks format errors, Descriptor
 * parsing, AccessFlags names and InstructionPtr's walk over code with a wide prefix.
 */
package classfile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class ClassFileTest {

	@Test
	void fixtureClassesRoundTripByteForByte() throws Exception {
		// Sample$Inner is the nested class in its own class file; write must reproduce each input
		// exactly, and size() must count the same bytes.
		for (String name : new String[] { "Sample", "Sample$Inner" }) {
			byte[] original = Fixtures.bytes(name);
			ClassFile cf = Fixtures.read(original);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			cf.write(new DataOutputStream(out));
			assertArrayEquals(original, out.toByteArray(), name);
			assertEquals(original.length, cf.size(), name);
		}
	}

	@Test
	void readParsesPoolMembersAndAttributes() throws Exception {
		ClassFile cf = Fixtures.read("Sample");
		assertEquals("Sample", cf.getAtThisClass().toString());
		assertEquals("java.lang.Object", cf.getAtSuperClass().toString());
		// getInterfaces holds pool indices as Integers; the Class constant's name index leads to
		// the slash-form Utf8, while toString above gives dotted names.
		assertEquals("java/lang/Runnable", cf.getConstant(((Integer) cf.getInterfaces().elementAt(0)).intValue())
				.getAtNameIndex().getBytes());
		assertEquals("Sample.java", ((ClassFile.SourceFileAttribute) cf.findAttribute("SourceFile"))
				.getAtSourceFileIndex().getBytes());
		// Fields keep declaration order, so index 4 is GREETING; its ConstantValue prints as a
		// quoted literal with the quotes and newline escaped.
		ClassFile.Field greeting = (ClassFile.Field) cf.getFields().elementAt(4);
		assertEquals("\"Hi \\\"there\\\"\\n\"", ((ClassFile.ConstantValueAttribute) greeting.findAttribute("ConstantValue"))
				.getAtConstantValueIndex().toString());
		ClassFile.Method parse = (ClassFile.Method) cf.getMethods().elementAt(4);
		assertEquals("parse", parse.getAtNameIndex().toString());
		ClassFile.CodeAttribute code = (ClassFile.CodeAttribute) parse.findAttribute("Code");
		// Each entry is an int[] of start, end, handler and catch type, so element 3 is the caught
		// class's pool index; entries follow the catch clauses' order.
		Enumeration handlers = code.exceptionTableEntries();
		assertEquals("java.lang.NumberFormatException", cf.getConstant(((int[]) handlers.nextElement())[3]).toString());
		assertEquals("java.lang.NullPointerException", cf.getConstant(((int[]) handlers.nextElement())[3]).toString());
		// The table is flat, five values per entry: parse has three locals (s and two e's), so 3 *
		// 5 = 15.
		assertEquals(3 * 5, ((ClassFile.LocalVariableTableAttribute) code.findAttribute("LocalVariableTable")).getLVT().length);
		// the slot after a long or double constant stays empty
		Vector pool = cf.getConstantPool();
		for (int i = 1; i < pool.size(); i++) {
			int tag = ((ClassFile.Constant) pool.elementAt(i)).getTag();
			if (tag == ClassFileConstants.CONSTANT_Long || tag == ClassFileConstants.CONSTANT_Double)
				assertEquals(null, pool.elementAt(++i));
		}
	}

	@Test
	void badMagicOrUnknownTagIsAFormatError() throws Exception {
		byte[] bytes = Fixtures.bytes("Sample");
		bytes[0] = 0;
		assertThrows(ClassFileFormatException.class, () -> Fixtures.read(bytes));
		byte[] unknownTag = Fixtures.bytes("Sample");
		// Magic, both versions and the pool count fill bytes 0 to 9, so byte 10 is the first
		// entry's tag; 2 is not a defined tag.
		unknownTag[10] = 2;
		assertThrows(ClassFileFormatException.class, () -> Fixtures.read(unknownTag));
	}

	@Test
	void descriptorsGiveJavaAndDescriptorForms() {
		assertEquals("int", new Descriptor("I", false).fieldType());
		assertEquals("java.lang.String[][]", new Descriptor("[[Ljava/lang/String;", false).fieldType());
		Descriptor method = new Descriptor("(IJ[DLjava/lang/Object;)V", true);
		assertEquals("void", method.returnType());
		assertEquals("[int, long, double[], java.lang.Object]", list(method.paramTypes()));
		assertEquals("[I, J, [D, Ljava/lang/Object;]", list(method.paramSigs()));
		assertEquals("[]", list(new Descriptor("()[J", true).paramSigs()));
		assertEquals("long[]", new Descriptor("()[J", true).returnType());
		// These fail in typeEnd or its length check: no base type, a letter that is no field type,
		// an empty class name, a trailing type, a missing ';'.
		for (String bad : new String[] { "", "Q", "V", "L;", "[", "II", "Ljava/lang/String" })
			assertThrows(MalformedDescriptorException.class, () -> new Descriptor(bad, false), bad);
		// As methods: no ')' or no '(', no return type, V as a parameter, text after the return
		// type, Java names instead of letters.
		for (String bad : new String[] { "I", "()", "(I", "(V)V", "(I)VV", "(int)void", "I)V" })
			assertThrows(MalformedDescriptorException.class, () -> new Descriptor(bad, true), bad);
	}

	@Test
	void accessFlagsNameModifiersInJavaOrder() {
		// public, static, final, ACC_SUPER/synchronized, interface, abstract
		int flags = 0x1 | 0x8 | 0x10 | 0x20 | 0x200 | 0x400;
		// One boolean argument leaves the shared 0x20 bit unnamed, two also drop the trailing
		// space; the interface bit alone names nothing.
		assertEquals("public abstract static final synchronized ", new AccessFlags(flags).toString());
		assertEquals("public abstract static final ", new AccessFlags(flags, true).toString());
		assertEquals("public abstract static final", new AccessFlags(flags, true, true).toString());
		assertEquals("", new AccessFlags(0x200, true, true).toString());
		assertEquals("private transient volatile native ", new AccessFlags(0x2 | 0x40 | 0x80 | 0x100).toString());
	}

	@Test
	void instructionPtrNumbersAndWalksWidenedInstructions() {
		// wide iload 256, pop, return
		InstructionPtr iP = new InstructionPtr(new byte[] { (byte) 0xc4, 0x15, 1, 0, 0x57, (byte) 0xb1 });
		// wide counts as a one-byte instruction, so six bytes hold four: wide at 0, iload 256 at 1
		// (three bytes), pop at 4, return at 5.
		assertEquals(4, iP.doIndex());
		assertEquals(0, iP.currInstruction());
		iP.advance();
		assertEquals(1, iP.currInstruction());
		assertEquals(3, iP.getInstruction().length);
		assertEquals(3, iP.getInstructionLen());
		iP.advance();
		assertEquals(4, iP.getCodePos());
		assertEquals(2, iP.currInstruction());
		assertEquals(3, iP.instructionAt(5));
	}

	/**
	 * Collects an Enumeration into a Vector so its toString gives the bracketed list the
	 * assertions compare.
	 */
	private static String list(Enumeration e) {
		Vector v = new Vector();
		while (e.hasMoreElements())
			v.addElement(e.nextElement());
		return v.toString();
	}
}
