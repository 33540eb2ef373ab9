/*
 * Renders a parsed class file as assembler-style source text, written to the inherited pw writer.
 * showClassFile writes a comment header, the version, and the class, super and interface
 * directives, then asks each field and method to show itself. showMethod prints a method header
 * and asks its Exceptions and Code attributes to show themselves; showExceptionsAttribute and
 * showCodeAttribute print those kinds of attribute. showCodeAttribute first builds the sorted
 * label pcs with getLabels, then walks the instructions once, printing a label line before each
 * targeted pc and naming every branch, switch, variable range and handler by the same label
 * numbers. Every show method returns without output when its matching disable flag is set.
 */
package classfile.view;

import classfile.AccessFlags;
import classfile.ClassFile;
import classfile.InstructionPtr;
import classfile.util.StringUtil;

import java.io.Writer;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;

public class JasminView extends LabeledView {

	public JasminView() { }

	public JasminView(Writer writer) { super(writer); }

	/**
	 * Output follows directive order: header comments and version first, then the optional source
	 * line, the class line with its access flags, the super and interface lines, and finally
	 * fields before methods.
	 */
	public void showClassFile(ClassFile cF) {
		if (disableClassFile) return;

		showInfo();
		pw.println();
		pw.println("; Classfile version:");
		pw.println(";     major: " + cF.getMajorVersion());
		pw.println(";     minor: " + cF.getMinorVersion());
		pw.println();

		// The SourceFile attribute is optional; when it is present it shows itself ahead of the
		// class line.
		ClassFile.Attribute at = cF.findAttribute("SourceFile");
		if (at != null) {
			at.show();
			pw.println();
		}

		// Only the presence of a Deprecated attribute is tested, and it is written as a comment
		// line just above the class directive.
		AccessFlags af = new AccessFlags(cF.getAccessFlags(), true);
		if (cF.findAttribute("Deprecated") != null) pw.println("; -Deprecated-");
		if (af.isInterface()) pw.print(".interface ");
		else pw.print(".class  ");
		pw.print(af);
		// No separator is added here between the flags text and the class name.
		pw.println(cF.getAtThisClass().getAtNameIndex());

		// A null super class entry skips the super directive, but the line is still ended.
		ClassFile.Constant c = cF.getAtSuperClass();
		if (c != null) pw.print(".super  " + c.getAtNameIndex());
		pw.println();

		// Each interface element is an Integer constant-pool index, resolved to a class constant
		// and printed by name.
		for (Enumeration e = cF.getInterfaces().elements(); e.hasMoreElements(); )
			pw.println(".implements " + cF.getConstant(((Integer) e.nextElement()).intValue()).getAtNameIndex());

		pw.println();

		// Inner class information is not reproduced; only a warning comment block is written when
		// the attribute exists.
		if (cF.findAttribute("InnerClasses") != null) {
			pw.println("; IMPORTANT NOTE:");
			pw.println("; This class contains the \"InnerClasses\" attribute.");
			pw.println("; Jasmin does not currently support inner classes.");
			pw.println();
		}

		for (Enumeration e = cF.getFields().elements(); e.hasMoreElements(); )
			((Viewable) e.nextElement()).show();

		// Methods are numbered from 1 in a comment line before each one, so the third prints "; >>
		// METHOD 3 <<".
		int i = 0;

		for (Enumeration e = cF.getMethods().elements(); e.hasMoreElements(); ) {
			pw.println();
			pw.println("; >> METHOD " + (++i) + " <<");
			((Viewable) e.nextElement()).show();
		}

		// Flushing here pushes the whole class out of a buffering writer once all members are
		// shown.
		pw.flush();
	}

	/**
	 * Label numbers come from the ascending pc array built by getLabels, so every reference
	 * printed below uses the same 1-based numbering, and getLabelNum yields 0 for a pc that is not
	 * in the array.
	 */
	public void showCodeAttribute(ClassFile.CodeAttribute cA) {
		if (disableCodeAttribute) return;

		InstructionPtr iP = new InstructionPtr(cA.getCode());
		ClassFile cF = cA.getClassFile();
		int[] labels = getLabels(cA);

		pw.println("    .limit stack " + cA.getMaxStack());
		pw.println("    .limit locals " + cA.getMaxLocals());

		if (!disableLocalVariableTableAttribute) {
			ClassFile.Attribute at = cA.findAttribute("LocalVariableTable");
			if (at != null) {
				// The table is flat in groups of five ints: start pc, length, name index,
				// signature index and slot index; the end is start plus length, so start 4 with
				// length 10 ends at the label for pc 14.
				int[] LVT = ((ClassFile.LocalVariableTableAttribute) at).getLVT();
				int LVTLength = LVT.length;
				for (int i = 0; i < LVTLength; i += 5)
					pw.println(".var " +
						LVT[i + 4] // index
						+
						" is " +
						cF.getConstant(LVT[i + 2]) // name
						+
						" " +
						cF.getConstant(LVT[i + 3]) // sig
						+
						" from Label" +
						getLabelNum(labels, LVT[i]) // start_pc
						+					" to Label" +
						getLabelNum(labels, LVT[i] + LVT[i + 1]) // end_pc = (start_pc + length)
				);
			}
		}

		// Prepare line numbers...
		int[] LNT = null, pcs = null;

		// Line numbers are flat (pc, line) pairs, and pcs keeps only the even entries so binsearch
		// can find a pc; this lookup relies on the table being in ascending pc order.
		if (!disableLineNumberTableAttribute) {
			ClassFile.Attribute at = cA.findAttribute("LineNumberTable");
			if (at != null) {
				LNT = (((ClassFile.LineNumberTableAttribute) at).getLNT());
				int LNTLength = LNT.length >> 1;
				pcs = new int[LNTLength];
				for (int i = 0; i < LNTLength; i++)
					pcs[i] = LNT[i * 2 + 0];
			}
		}

		pw.println(";----");

		// Each pass prints, in order, an optional line directive, an optional label line, and then
		// the instruction with its operands; every branch below must end the output line because
		// the instruction text is written with print.
		for (Enumeration e = iP.instructions(); e.hasMoreElements(); ) {
			byte[] instruction = (byte[]) e.nextElement();
			// This is the position of the instruction just returned, and it is the base for every
			// relative branch offset below.
			int pc = iP.getCodePos();
			int i;

			if (!disableLineNumberTableAttribute) {
				if (pcs != null) {
					i = binsearch(pcs, pc);
					if (i >= 0)
						pw.println(".line " + LNT[i * 2 + 1]);
				}
			}

			if ((i = getLabelNum(labels, pc)) != 0)
				pw.println("Label" + i + ":");

			// The instruction pointer's text starts the line, and operands are appended after it
			// on the same line.
			pw.print("    " + iP);

			// A widened instruction carries a two-byte local index, plus a two-byte increment for
			// iinc; continue skips the ordinary switch, which would otherwise read one-byte
			// operands and print a second line.
			if (iP.isWidened()) {
				switch (iP.getOpcode()) {
					case OPC_iload:
					case OPC_lload:
					case OPC_fload:
					case OPC_dload:
					case OPC_aload:
					case OPC_istore:
					case OPC_lstore:
					case OPC_fstore:
					case OPC_dstore:
					case OPC_astore:
					case OPC_ret:
						// <i>wide indexbyte1 indexbyte2
						// indexbyte1, indexbyte2
						pw.println(" " + getUnsignedShort(instruction, 1)); continue;

					// Wide iinc holds the index at offset 1 and a signed 16-bit increment at
					// offset 3.
					case OPC_iinc:
						// <i>wide indexbyte1 indexbyte2
						// constbyte1, constbyte2
						pw.println(" " + getUnsignedShort(instruction, 1) +
							" " +
							getShort(instruction, 3)
						); continue;
				}
			}

				switch (iP.getOpcode()) {
					// The bipush operand is a signed byte, so instruction[1] prints as a value
					// from -128 to 127.
					case OPC_bipush:
						// <i>bipush byte
						// byte
						pw.println(" " + instruction[1]);
						break;

					// The sipush operand is read as a signed 16-bit value.
					case OPC_sipush:
						// <i>sipush byte1 byte2
						// byte1, byte2
						pw.println(" " + getShort(instruction, 1)); break;

					// ldc has a one-byte unsigned pool index, so only the first 256 entries are
					// reachable; ldc_w and ldc2_w use two bytes.
					case OPC_ldc:
						// <i>ldc index
						// index
						pw.println(" " + cF.getConstant(getUnsignedByte(instruction, 1)));
						break;

					case OPC_ldc_w:
					case OPC_ldc2_w:
						// <i>ldc_w/ldc2_w indexbyte1 indexbyte2
						// indexbyte1, indexbyte2
						pw.println(" " + cF.getConstant(getUnsignedShort(instruction, 1))); break;

					case OPC_iload:
					case OPC_lload:
					case OPC_fload:
					case OPC_dload:
					case OPC_aload:
					case OPC_istore:
					case OPC_lstore:
					case OPC_fstore:
					case OPC_dstore:
					case OPC_astore:
					case OPC_ret:
						// <i>iload indexbyte
						// indexbyte
						pw.println(" " + getUnsignedByte(instruction, 1)); break;

					// The index is unsigned, but the increment is the raw signed byte, so 0xFF
					// prints as -1.
					case OPC_iinc:
						// <i>iinc indexbyte constbyte
						// indexbyte, constbyte
						pw.println(" " + getUnsignedByte(instruction, 1) +
							" " +
							instruction[2]
						); break;

					// Branch offsets are signed 16-bit values relative to this instruction's pc; a
					// goto at pc 20 with offset -8 targets pc 12 and prints that pc's label
					// number.
					case OPC_ifeq:
					case OPC_ifne:
					case OPC_iflt:
					case OPC_ifge:
					case OPC_ifgt:
					case OPC_ifle:
					case OPC_if_icmpeq:
					case OPC_if_icmpne:
					case OPC_if_icmplt:
					case OPC_if_icmpge:
					case OPC_if_icmpgt:
					case OPC_if_icmple:
					case OPC_if_acmpeq:
					case OPC_if_acmpne:
					case OPC_goto:
					case OPC_jsr:
					case OPC_ifnull:
					case OPC_ifnonnull:
						// <i>if__ branchbyte1 branchbyte2
						// branchbyte1,2
						pw.println(" Label" + getLabelNum(labels, pc + getShort(instruction, 1))); break;

					case OPC_tableswitch:
						// low value, then one label per jump offset, then the default label
						int[] jTable = iP.getJumpOffsets();
						// jTable is indexed from zero for the value low: low 3 and high 5 give the
						// three entries jTable[0..2], and each target is pc plus its offset.
						int low = iP.getLow();
						pw.println(" " + low + " ; high = " + iP.getHigh());
						for (i = low; i <= iP.getHigh(); i++)
							pw.println("          Label" + getLabelNum(labels, pc + jTable[i - low]));
						pw.println("        default : Label" + getLabelNum(labels, pc + iP.getDefault()));
						break;

					case OPC_lookupswitch:
						// match/offset pairs, then the default label
						int npairs = iP.getNPairs();
						// The opcode line is ended first, so each pair gets a line of its own.
						pw.println();
						int[] mOffsets = iP.getMatchOffsets();
						// mOffsets is flat (match, offset) pairs. Matches are right-aligned to
						// eleven characters, which any int fits, so the labels line up.
						for (i = 0; i < npairs; i++)
							pw.println("        " +
								StringUtil.rightAlign(mOffsets[i * 2], 11)
								+ " : Label" +
								getLabelNum(labels, pc + mOffsets[i * 2 + 1])
							);
						pw.println("        default : Label" + getLabelNum(labels, pc + iP.getDefault()));
						break;

					case OPC_getstatic:
					case OPC_putstatic:
					case OPC_getfield:
					case OPC_putfield:
						// Field references resolve through the class and name-and-type entries and
						// print as class/name, a space, then the signature.
						int index = getUnsignedShort(instruction, 1);
						ClassFile.Constant c = cF.getConstant(index);
						pw.println(" " +
							c.getAtClassIndex().getAtNameIndex() // class
							+
							"/" +
							c.getAtNameAndTypeIndex().getAtNameIndex() // name
							+
							" " +
							c.getAtNameAndTypeIndex().getAtSigIndex() // sig
						);
						break;

					// Method references print class/name immediately followed by the signature,
					// without the space used for fields.
					case OPC_invokevirtual:
					case OPC_invokespecial:
					case OPC_invokestatic:
						index = getUnsignedShort(instruction, 1);
						c = cF.getConstant(index);
						pw.println(" " +
							c.getAtClassIndex().getAtNameIndex() // class
							+
							"/" +
							c.getAtNameAndTypeIndex().getAtNameIndex() // name
							+
							c.getAtNameAndTypeIndex().getAtSigIndex() // sig
						);
						break;

					// invokeinterface also prints its count byte, which follows the two-byte pool
					// index at offset 3.
					case OPC_invokeinterface:
						index = getUnsignedShort(instruction, 1);
						c = cF.getConstant(index);
						pw.println(" " +
							c.getAtClassIndex().getAtNameIndex() // class
							+
							"/" +
							c.getAtNameAndTypeIndex().getAtNameIndex() // name
							+
							c.getAtNameAndTypeIndex().getAtSigIndex() // sig
							+
							" " +
							getUnsignedByte(instruction, 3) // count
						);
						break;

					// Each of these four opcodes names a class constant, which is printed by its
					// name entry.
					case OPC_new:
					case OPC_anewarray:
					case OPC_checkcast:
					case OPC_instanceof:
						// <i>new indexbyte1 indexbyte2
						// indexbyte1, indexbyte2
						pw.println(" " + cF.getConstant(getUnsignedShort(instruction, 1)).getAtNameIndex());
						break;

					// The one-byte array type code maps to a primitive type name; an unrecognised
					// code is printed as its number.
					case OPC_newarray:
						short type = getUnsignedByte(instruction, 1);
						String id;
						switch (type) {
							case T_BYTE: id = " byte"; break;
							case T_CHAR: id = " char"; break;
							case T_DOUBLE: id = " double"; break;
							case T_FLOAT: id = " float"; break;
							case T_INT: id = " int"; break;
							case T_LONG: id = " long"; break;
							case T_SHORT: id = " short"; break;
							case T_BOOLEAN: id = " boolean"; break;
							default: id = " " + type;
						}
						pw.println(id);
						break;

					// The type's class constant comes from the two-byte index, and the dimension
					// count comes from the byte at offset 3.
					case OPC_multianewarray:
						pw.println(" " +
							cF.getConstant(getUnsignedShort(instruction, 1)).getAtNameIndex() // type
							+
							" " +
							getUnsignedByte(instruction, 3) // dimensions
						); break;

					// These forms use a signed 32-bit offset from this pc.
					case OPC_goto_w:
					case OPC_jsr_w:
						// <i>goto_w branchbyte1 branchbyte2 branchbyte3 branchbyte4
						// branchbyte1,2,3,4
						pw.println(" Label" + getLabelNum(labels, pc + ClassFileView.getInt(instruction, 1))); break;

					case OPC_ret_w:
						pw.println(" with local" + getUnsignedShort(instruction, 1)); break;

					// Opcodes without printed operands still need their line ended.
					default:
						pw.println();
				}
		}

		// A label can sit at the code length, one past the last instruction, when a variable or
		// exception range ends there; it is printed after the final instruction so that references
		// to it resolve.
		int i = getLabelNum(labels, (int) cA.getCodeLength());
		if (i != 0)
			pw.println("Label" + i + ":");

		// Exception handlers follow the code, each as one catch line that uses labels for its
		// range and its handler.
		Enumeration e = cA.exceptionTableEntries();
		if (e.hasMoreElements()) {
			pw.println(";----");

			for (; e.hasMoreElements(); ) {
				// start_pc, end_pc, handler_pc, catch_type
				int[] intData = (int[]) e.nextElement();
				pw.print(".catch ");
				// A catch type of 0 means the handler catches everything and is printed as "all";
				// otherwise the pool entry names the class.
				if (intData[3] == 0) pw.print("all");
				else pw.print(cF.getConstant(intData[3]).getAtNameIndex());
				pw.println(" from Label" +
					getLabelNum(labels, intData[0]) // start_pc
					+
					" to Label" +
					getLabelNum(labels, intData[1]) // end_pc
					+
					" using Label" +
					getLabelNum(labels, intData[2]) // handler_pc
				);
			}
		}
	}

	public void showExceptionsAttribute(ClassFile.ExceptionsAttribute eAT) {
		if (disableExceptionsAttribute) return;
		// Each entry's first int is a constant-pool index of a class, printed by name as a throws
		// directive.
		for (Enumeration e = eAT.EITEntries(); e.hasMoreElements();) {
			int[] intData = (int[]) e.nextElement();
			pw.println("    .throws " +
				eAT.getClassFile().getConstant(intData[0]).getAtNameIndex()
			);
		}
	}

	public void showField(ClassFile.Field f) {
		if (disableField) return;

		// The field line holds flags, name and signature; a ConstantValue appends an initial
		// value, and Deprecated and Synthetic markers trail as comments on the same line before it
		// is ended.
		AccessFlags af = new AccessFlags(f.getAccessFlags());
		pw.print(".field " + af + f.getAtNameIndex() + ' ' + f.getAtSigIndex());

		// now check to see if there is a ConstantValue attribute
		ClassFile.ConstantValueAttribute cva = (ClassFile.ConstantValueAttribute)
			f.findAttribute("ConstantValue");
		if (cva != null) pw.print(" = " + cva.getAtConstantValueIndex());
		if (f.findAttribute("Deprecated") != null) pw.print(" ; -Deprecated-");
		if (f.findAttribute("Synthetic") != null) pw.print(" ; -Synthetic-");
		pw.println();
	}

	/**
	 * The header consists only of comment lines and embeds today's date in the default locale's
	 * medium style, so the output differs from day to day.
	 */
	private void showInfo() {
		pw.println(";");
		pw.println("; Output created by JasminView on " +
			DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(new Date()));

		pw.println("; mailto:author@mail.example");
		pw.println("; Copyright (c) 1997-Present Jane Doe");
		pw.println(";");
		pw.println("; Jasmin can be found at:");
		pw.println(";     http://www.jasmin-home.example/jasmin/");
		pw.println(";");
	}

	/**
	 * Nothing is printed here; .line directives are written inline by showCodeAttribute at each
	 * matching pc.
	 */
	public void showLineNumberTableAttribute(ClassFile.LineNumberTableAttribute lNTA) {
		if (disableLineNumberTableAttribute) return;
	}

	/**
	 * Nothing is printed here; .var lines are written by showCodeAttribute.
	 */
	public void showLocalVariableTableAttribute(ClassFile.LocalVariableTableAttribute lVTA) {
		if (disableLocalVariableTableAttribute) return;
	}

	public void showMethod(ClassFile.Method m) {
		if (disableMethod) return;

		AccessFlags af = new AccessFlags(m.getAccessFlags());
		// Deprecated and Synthetic are marked by comment lines just above the method directive.
		if (m.findAttribute("Deprecated") != null) pw.println("; -Deprecated-");
		if (m.findAttribute("Synthetic") != null) pw.println("; -Synthetic-");
		pw.println(".method " + af
			+
			m.getAtNameIndex()
			+
			m.getAtSigIndex()
		);
		// Print out the "Exceptions" and "Code" attributes...
		ClassFile.Attribute at = m.findAttribute("Exceptions");
		// Exceptions is shown before Code, so throws lines come before the limit lines and
		// instructions inside the method block.
		if (at != null) at.show();
		at = m.findAttribute("Code");
		if (at != null) at.show();
		pw.println(".end method");
	}

	public void showSourceFileAttribute(ClassFile.SourceFileAttribute sFAT) {
		if (disableSourceFileAttribute) return;
		pw.println(".source " + sFAT.getAtSourceFileIndex());
	}
}
