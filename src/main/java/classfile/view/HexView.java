/*
 * Turns a parsed class file into a text listing that pairs raw bytes in hex with their decoded
 * meaning, all written to the inherited print writer pw. showClassFile drives the whole listing: a
 * header, the source file, version numbers, comments, the class declaration line and its
 * interfaces, then the constant pool through showConstantPool, then each field and each method
 * through its own show call. Code attributes are walked one instruction at a time with an
 * InstructionPtr, printing the code offset, the opcode byte, the operand bytes and a decoded
 * operand, followed by the exception, line number and local variable tables. Each public show
 * method first checks its disable flag and returns without output when it is set, and the private
 * toHex overloads do all the hex formatting.
 */
package classfile.view;

import classfile.AccessFlags;
import classfile.ClassFile;
import classfile.ClassFileConstants;
import classfile.InstructionPtr;
import classfile.util.ByteArray;
import classfile.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.io.Writer;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A hex dump view of a classfile structure.
 */
public class HexView extends ClassFileView
             implements ClassFileConstants {
    /**
     * When true, showCommentsAttribute writes nothing, which silences the comment blocks of the
     * class, its fields and its methods at once, since all three print them through that method.
     */
    protected boolean disableCommentsAttribute;

    /**
     * Returns a short description of the specified constant: its value,
     * its class name, or its class, name and signature.
     * 
     * @param index a constant pool index
     */
    private String opConstant(ClassFile cfile, int index) {
        // Builds the operand text printed after ldc, field, method, type and invokeinterface
        // instructions; a tag without a case here, such as Utf8 or NameAndType, yields an empty
        // string rather than an error.
        ClassFile.Constant c = cfile.getConstant(index);
        switch (c.getTag()) {
        case CONSTANT_Integer:
        case CONSTANT_Long:
        case CONSTANT_Float:
        case CONSTANT_Double:
	case CONSTANT_String:
            return c.toString();
        case CONSTANT_Class:
            return c.getAtNameIndex().getProcessedBytes();
        case CONSTANT_Fieldref:
        case CONSTANT_Methodref:
        case CONSTANT_InterfaceMethodref:
            // Member references print as the owning class name followed by the member name and
            // signature in braces, the same shape showConstantPool prints for these three tags.
            return c.getAtClassIndex().getAtNameIndex()
		+ ", { "
		+ c.getAtNameAndTypeIndex().getAtNameIndex()
		+ ", "
		+ c.getAtNameAndTypeIndex().getAtSigIndex().getBytes()
		+ " }";
        }
        return "";
    }

    /**
     * Creates a <code>HexView</code> using the default output.
     */
    public HexView() {
        super();
    }

    /**
     * Creates a <code>HexView</code> with the given <code>Writer</code>
     * object.
     * 
     * @param w a <code>Writer</code> object
     */
    public HexView(Writer w) {
	super(w);
    }

    /*
     * Helper to process a class name, removing package names from java.lang.
     */
    private static String processClassName(Object o) {
        // Delegates to the String overload through the object's toString, so any object whose text
        // is a dotted class name can be passed.
        return processClassName(o.toString());
    }
    /*
     * Helper to process a class name, given as a fully-qualified Java-style
     * name.
     * 
     * Removes package names from java.lang.
     */
    private static String processClassName(String aClass) {
	if (aClass.startsWith("java.lang")) {
	    // Nine characters is the length of "java.lang", so s starts with whatever follows that
	    // prefix, normally the separating dot.
	    String s = aClass.substring(9);
	    // The bare prefix "java.lang" leaves nothing behind; returning here keeps substring(1)
	    // from running on an empty string, which would throw.
	    if (s.length() == 0) {
		return "";
	    }
	    s = s.substring(1);
	    // The short form is kept only when removing every package gives the same text:
	    // "java.lang.String" leaves "String" and is shortened, while a name whose remainder still
	    // holds a package, such as "java.lang.ref.Reference", falls through to the full name
	    // whenever removePackageName returns something other than that remainder.
	    if (StringUtil.removePackageName(aClass).equals(s)) {
		return s;
	    }
	}
	return aClass;
    }

    /**
     * Writes the specified attribute to the <code>PrintWriter</code>.
     * 
     * @param a attribute to show
     */
    public void showAttribute(ClassFile.Attribute a) {
        // Only the name and the declared length are written; the attribute's body bytes are not
        // dumped.
        if (disableAttribute) return;
        pw.print("    name = " + a.getAtNameIndex());
        pw.println(", length = " + a.getLength());
    }

    /**
     * Writes the specified <code>ClassFile</code> to the <code>
     * PrintWriter</code>.
     * 
     * @param cfile classfile to show
     */
    public void showClassFile(ClassFile cfile) {
        if (disableClassFile) return;
        // The header is printed before anything else, so every listing starts with the generation
        // date.
        showInfo();
	pw.println();
	ClassFile.Attribute attr;
	// A SourceFile attribute prints its own line through show, and the blank line after it is
	// printed only when it exists.
	attr = cfile.findAttribute("SourceFile");
        if (attr != null) {
            // We could cast to ClassFile.SourceFileAttribute here, but
            // we don't need to.
            attr.show();
            pw.println();
        }
        // Show version numbers.
        pw.println("Major version: " + cfile.getMajorVersion());
        pw.println("Minor version: " + cfile.getMinorVersion());
        pw.println();

        // Show comments, if any.
        attr = cfile.findAttribute("Comments");
        // Comments appear before the declaration line, in the framed block written by
        // showCommentsAttribute.
        if (attr != null) {
            showCommentsAttribute(attr);
            pw.println();
        }

	// The deprecation marker is printed before the flags, so it leads the declaration line, e.g.
	// "-Deprecated- public class ...".
	AccessFlags flags = new AccessFlags(cfile.getAccessFlags(), true);
        if (cfile.findAttribute("Deprecated") != null) {
            pw.print("-Deprecated- ");
        }
	pw.print(flags);
	if (flags.isInterface()) {
	    pw.print("interface ");
	} else {
            pw.print("class ");
        }
        // The class name comes from the this_class constant's name entry rather than from a stored
        // string.
        pw.print(cfile.getAtThisClass().getAtNameIndex());
        
	// If it is not Object, print the superclass name
        ClassFile.Constant aSuperClass = cfile.getAtSuperClass();
        // A null super class still ends the declaration line, so the ACC_SUPER line below always
        // starts on a new line.
        if (aSuperClass != null) {
            pw.println(" extends " + aSuperClass.getAtNameIndex());
        } else {
            pw.println();
        }
        // The ACC_SUPER bit is reported on its own indented line in both states, so its absence is
        // visible too.
        pw.print("    >> ACC_SUPER bit ");
        if (flags.isSuper()) {
            pw.println("set <<");
        } else {
            pw.println("not set <<");
        }

	// Print the interface list, if there are any.
	if (cfile.getInterfaces().size() > 0) {
	    pw.println();
	    // Interfaces are held as Integer constant pool indices, each resolved to its class
	    // constant and printed by that constant's name.
	    Enumeration interfaces = cfile.getInterfaces().elements();
	    pw.print("    implements ");
	    // Show the first interface now, all the others with delimiter
            int index = ((Integer) (interfaces.nextElement())).intValue();
            pw.print(cfile.getConstant(index).getAtNameIndex());
	    while (interfaces.hasMoreElements()) {
                index = ((Integer) (interfaces.nextElement())).intValue();
		pw.println(",");
                pw.print("               " +
                        cfile.getConstant(index).getAtNameIndex());
	    }
	    pw.println();
	}
	// Show the InnerClasses attribute if it exists.
        attr = cfile.findAttribute("InnerClasses");
        if (attr != null) {
            pw.println();
            attr.show();
        }

	pw.println();
	pw.println("constant_pool");
	pw.println();
	// The constant pool comes before fields and methods because their lines are decoded through
	// pool indices that the reader can look up in it.
	showConstantPool(cfile.getConstantPool());
	pw.println();
        pw.println("Fields:");
	pw.println();
	// Fields follow one another with no blank line, while each method below gets a blank line
	// before it.
	Enumeration fields = cfile.getFields().elements();
	while (fields.hasMoreElements()) {
	    ((Viewable)(fields.nextElement())).show();
	}
	Enumeration methods = cfile.getMethods().elements();
	while (methods.hasMoreElements()) {
            pw.println();
            ((Viewable)(methods.nextElement())).show();
        }
	// Flushing at the end pushes the whole listing through to the underlying writer in one step.
	pw.flush();
    }

    public void showCodeAttribute(ClassFile.CodeAttribute a) {
        if (disableCodeAttribute) return;
	// The header offsets are negative distances from the first code byte: name index (2 bytes) at
	// -14, length (4) at -12, max_stack (2) at -8, max_locals (2) at -6 and code_length (4) at -4,
	// together the 14 bytes that precede the code.
	pw.println("-000e : " + toHex(a.getNameIndex(), 2)
		  +"          : attribute_name_index " + a.getNameIndex());
	pw.println("-000c : " + toHex((int)a.getLength(), 4)
		  +"    : attribute_length     " + a.getLength());
	pw.println("-0008 : " + toHex(a.getMaxStack(), 2)
		  +"          : max_stack            " + a.getMaxStack());
	pw.println("-0006 : " + toHex(a.getMaxLocals(), 2)
		  +"          : max_locals           " + a.getMaxLocals());
	pw.println("-0004 : " + toHex((int)a.getCodeLength(), 4)
		  +"    : code_length          " + a.getCodeLength());
	pw.println("-------");
	// Instructions are decoded by ip, which hands back each instruction's bytes with the opcode at
	// index 0 and its operands from index 1.
	InstructionPtr ip = new InstructionPtr(a.getCode());
	byte[] instr;
	short opc;
	int codePos;
	ClassFile cfile = a.getClassFile();
	Enumeration instructions = ip.instructions();
	while (instructions.hasMoreElements()) {
	    instr = (byte[])instructions.nextElement();
            // The opcode and offset are read from ip after nextElement, so they describe the
            // instruction just returned.
            opc = ip.getOpcode();
            codePos = ip.getCodePos();
	    // Every instruction line starts with its code offset as four hex digits and the opcode
	    // byte as two.
	    pw.print(" " + toHex(codePos) + " : ");
	    pw.print(toHex(opc, 1) + " ");
	    // Handle the ones that can be widened here, then let the standard
            // ones handle the rest in case they were not widened.
            if (ip.isWidened()) {
                switch (opc) {
	        case OPC_iload : case OPC_lload :
                case OPC_fload : case OPC_dload :
                case OPC_aload : case OPC_istore : case OPC_lstore :
                case OPC_fstore : case OPC_dstore : case OPC_astore :
		    pw.print(toHex(instr, 1, 2) + "       : "
		        + StringUtil.leftAlign(ip, 16));
		    // A widened load or store carries a two-byte unsigned local index instead of one byte.
		    pw.println("local" + getUnsignedShort(instr, 1));
		    continue;
	        case OPC_iinc :
		    // A widened iinc has four operand bytes: a two-byte unsigned local index and a
		    // two-byte signed increment read from offset 3.
		    pw.print(toHex(instr, 1, 4) + " : "
			+ StringUtil.leftAlign(ip, 16));
		    pw.print("local" + getUnsignedShort(instr, 1));
		    pw.println(" by " + getShort(instr, 3));
		    continue;
	        case OPC_ret :
		    pw.print(toHex(instr, 1, 2) + "       : "
			+ StringUtil.leftAlign(ip, 16));
		    pw.println("with local" + getUnsignedShort(instr, 1));
		    continue;
                }
            }
            switch (opc) {
	    case OPC_bipush :
		// The bipush operand is printed as the signed byte itself, so 0xff shows as -1.
		pw.print(toHex(instr, 1, 1) + "          : bipush          ");
		pw.println(instr[1]);
		break;
	    case OPC_sipush :
		pw.print(toHex(instr, 1, 2) + "       : sipush          ");
		pw.println(getShort(instr, 1));
		break;
	    case OPC_ldc :
		pw.print(toHex(instr, 1, 1) + "          : ldc             ");
		// ldc carries a one-byte unsigned pool index, read unsigned so indices 128 to 255 stay
		// positive.
		pw.println(opConstant(cfile, getUnsignedByte(instr, 1)));
		break;
	    case OPC_iload : case OPC_lload : case OPC_fload :
	    case OPC_dload : case OPC_aload :
	    case OPC_istore : case OPC_lstore : case OPC_fstore :
	    case OPC_dstore : case OPC_astore :
                pw.print(toHex(instr, 1, 1) + "          : "
	                + StringUtil.leftAlign(ip, 16));
	        pw.println("local" + getUnsignedByte(instr, 1));
	        break;
	    case OPC_ifeq : case OPC_ifne : case OPC_iflt :
	    case OPC_ifge : case OPC_ifgt : case OPC_ifle :
	    case OPC_if_icmpeq :
	    case OPC_if_icmpne : case OPC_if_icmplt : case OPC_if_icmpge :
	    case OPC_if_icmpgt : case OPC_if_icmple :
	    case OPC_if_acmpeq :
	    case OPC_if_acmpne :
	    case OPC_goto :
	    case OPC_jsr :
            case OPC_ifnull :
            case OPC_ifnonnull :
		pw.print(toHex(instr, 1, 2) + "       : "
		        + StringUtil.leftAlign(ip, 16));
		// Branch targets are the signed 16-bit offset added to this instruction's offset; for
		// example codePos 0x0020 with operand bytes ff f8 (-8) prints 0018.
		pw.println(toHex(getShort(instr, 1) + codePos));
		break;
	    case OPC_ldc_w : case OPC_ldc2_w :
	    case OPC_getstatic : case OPC_putstatic :
	    case OPC_getfield :  case OPC_putfield : case OPC_invokevirtual:
	    case OPC_invokespecial :
	    case OPC_invokestatic :
	    case OPC_new : 
	    case OPC_anewarray:
	    case OPC_checkcast : case OPC_instanceof :
		pw.print(toHex(instr, 1, 2) + "       : "
		        + StringUtil.leftAlign(ip, 16));
		// These opcodes all carry a two-byte unsigned constant pool index, decoded to text by
		// opConstant.
		pw.println(opConstant(cfile, getUnsignedShort(instr, 1)));
		break;
	    case OPC_iinc :
		pw.print(toHex(instr, 1, 2) + "       : iinc            ");
		pw.print("local" + getUnsignedByte(instr, 1));
		// The plain iinc uses a one-byte unsigned local index and a one-byte signed increment,
		// printed as Java reads the byte.
		pw.println(" by " + instr[2]);
		break;
	    case OPC_multianewarray :
		pw.print(toHex(instr, 1, 3) + "       : multianewarray  ");
		// The fourth operand byte is the dimension count, printed as one "[x]" per dimension being
		// allocated.
		int dims = getUnsignedByte(instr, 3);
		while (dims-- > 0) pw.print("[x]");
		String s = cfile.getConstant(
                    getUnsignedShort(instr, 1)).getAtNameIndex().getBytes();
		int j = 0;
		// One "[]" is then printed per leading '[' in the class name; for example 2 dimensions
		// with class name "[[[I" prints "[x][x][][][]".
		while (s.charAt(j) == '[') {
		    j++;
		    pw.print("[]");
		}
		pw.println(" " + opConstant(cfile, getUnsignedShort(instr, 1)));
		break;
	    case OPC_invokeinterface :
		// invokeinterface has four operand bytes, all shown in hex, but only the two-byte pool
		// index is decoded.
		pw.print(toHex(instr, 1, 4) + " : invokeinterface ");
		pw.println(opConstant(cfile, getUnsignedShort(instr, 1)));
		break;
	    case OPC_ret:
		pw.print(toHex(instr, 1, 1) + "          : ret             ");
		pw.println("with local" + getUnsignedByte(instr, 1));
		break;
	    case OPC_jsr_w : case OPC_goto_w :
		pw.print(toHex(instr, 1, 4) + " : "
		        + StringUtil.leftAlign(ip, 16));
		// The wide jumps use a signed 32-bit offset; the target still goes through the four-digit
		// toHex, which shows only its low 16 bits.
		pw.println(toHex(getInt(instr, 1) + codePos));
		break;

	    case OPC_ret_w:
		pw.print(toHex(instr, 1, 2) + "       : ret_w           ");
		pw.println("with local" + getUnsignedShort(instr, 1));
		break;

	    case OPC_tableswitch: {
		// After the opcode come 0 to 3 padding bytes, and the loop below adds three spaces per
		// missing byte so the " : " column lines up; with no padding toHex returns an empty string
		// and all four gaps are spaces.
		pw.print(toHex(instr, 1, ip.getPadLen()));
		int t = 4 - ip.getPadLen();
		while ( (t--) > 0) pw.print("   ");
		pw.println(" : tableswitch");

		int low = ip.getLow();
		int high = ip.getHigh();
		// pos is the absolute offset of the default offset field, just past the opcode and
		// padding; pos - codePos turns it back into an index inside instr.
		int pos = codePos + 1 + ip.getPadLen();
		pw.print(" " + toHex(pos) + " : "
			+ toHex(instr, pos - codePos, 4));
		pw.println("    : ] default       "
			+ toHex(ip.getDefault() + codePos));
		pos += 4;
                pw.print(" " + toHex(pos) + " : "
                        + toHex(instr, pos - codePos, 4));
		pw.println("    : ] low           " + toHex(low));
		pos += 4;
                pw.print(" " + toHex(pos) + " : "
                        + toHex(instr, pos - codePos, 4));
		pw.println("    : ] high          " + toHex(high));
		pos += 4;
		int jump[] = ip.getJumpOffsets();
		// One jump row is printed for each value from low to high inclusive; for example low 1 and
		// high 3 print three rows, each target being its offset plus codePos.
		for (int i = low; i <= high; i++) {
		    pw.print(" " + toHex(pos) + " : "
			    + toHex(instr, pos - codePos, 4));
		    pw.println("    : ] jump          "
			    + toHex(jump[i-low] + codePos));
		    pos += 4;
		}
		break;
	    }
	    case OPC_lookupswitch: {
		pw.print(toHex(instr, 1, ip.getPadLen()));
		int t = 4 - ip.getPadLen();
		while ((t--) > 0) pw.print("   ");
		pw.println(" : lookupswitch");

                // lookupswitch shares the padding layout of tableswitch but stores a pair count
                // instead of low and high.
                int nPairs = ip.getNPairs();
		int pos = codePos + 1 + ip.getPadLen();
                pw.print(" " + toHex(pos) + " : "
                        + toHex(instr, pos - codePos, 4));
		pw.println("    : ] default       "
			+ toHex(ip.getDefault() + codePos));
		pos += 4;
                pw.print(" " + toHex(pos) + " : "
                        + toHex(instr, pos - codePos, 4));
		pw.println("    : ] npairs        " + toHex(nPairs));
		pos += 4;
		// The match values and jump offsets are interleaved in one array of length 2 * nPairs, so
		// each pass consumes two entries and prints two 4-byte rows.
		int matchJump[] = ip.getMatchOffsets();
		for (int i = 0; i < (nPairs << 1); i++) {
                    pw.print(" " + toHex(pos) + " : "
                            + toHex(instr, pos - codePos, 4));
		    // Match values are printed in decimal since they are case keys, not code offsets.
		    pw.println("    : ] match         " + matchJump[i]);
		    pos += 4;
                    pw.print(" " + toHex(pos) + " : "
                            + toHex(instr, pos - codePos, 4));
		    pw.println("    : ] jump          "
			    + toHex(matchJump[++i] + codePos));
		    //i incremented here to get the jump value as well
		    pos += 4;
		}
		break;
	    }
	    case OPC_newarray: {
                pw.print(toHex(instr, 1, 1) + "          : newarray        ");
		// The operand byte is the array element type code; a code with no case is printed as its
		// number.
		switch (getUnsignedByte(instr, 1)) {
		    case T_BOOLEAN: pw.println("boolean"); break;
		    case T_CHAR: pw.println("char"); break;
		    case T_FLOAT: pw.println("float"); break;
		    case T_DOUBLE: pw.println("double"); break;
		    case T_BYTE: pw.println("byte"); break;
		    case T_SHORT: pw.println("short"); break;
		    case T_INT: pw.println("int"); break;
		    case T_LONG: pw.println("long"); break;
		    default: pw.println(getUnsignedByte(instr, 1)); break;
		}
		break;
	    }
	    default:
		// Any opcode without a case prints only ip's own text, with no operand bytes.
		pw.println(
                     "            : " + ip); 
	    }
	}

	// Each exception table entry is an int array of start pc, end pc, handler pc and catch type
	// index.
	Enumeration exceptions = a.exceptionTableEntries();
	if ( exceptions.hasMoreElements()) {
	    pw.println("Exception Table:");
	    pw.println("   from   to  target type");
	    int e[];
	    while (exceptions.hasMoreElements()) {
		e = (int[])exceptions.nextElement();
		pw.print(StringUtil.rightAlign(e[0], 6));
		pw.print(StringUtil.rightAlign(e[1], 6));
		pw.print(StringUtil.rightAlign(e[2], 6));
		pw.print("    ");
		// A catch type of zero catches every exception, so it has no class constant to print.
		if (e[3] == 0) {
		    pw.println("< any >");
		} else {
		    pw.println(cfile.getConstant(e[3]));
		}
	    }
	}
	// The line number and local variable tables are nested attributes of the Code attribute, so
	// they are looked up on it rather than on the method.
	ClassFile.Attribute lineNumberTable =
            a.findAttribute("LineNumberTable");
	if (lineNumberTable != null) {
            lineNumberTable.show();
        }

	ClassFile.Attribute localVariableTable =
            a.findAttribute("LocalVariableTable");
	if (localVariableTable != null) {
            localVariableTable.show();
        }
    }

    public void showCommentsAttribute(ClassFile.Attribute a) {
        if (disableCommentsAttribute) return;
        // readUTF expects the attribute body to start with a two-byte length followed by that many
        // bytes of modified UTF-8.
        DataInputStream dis = new DataInputStream(
	    new ByteArrayInputStream(a.getInfo()));
        String c;
        try {
            c = dis.readUTF();
        } catch (UTFDataFormatException e) {
            pw.println("-<Error: Invalid UTF data in comments>-");
            return;
        } catch (IOException e) {
            pw.println("-<Error: Cannot read comments>-");
            return;
        }
        pw.println("-<--begin comments-->-");
        pw.println(c);
        pw.println("-<---end comments--->-");
    }

    public void showConstant(ClassFile.Constant c) {
        // constantTypeNames is indexed directly by the tag, so the tag must lie inside that array.
        pw.print(ClassFileConstants.constantTypeNames[c.getTag()]
            + ", value = ");
        pw.println(c.toString());
    }

    /*
     * Helper for showing the constant pool.
     */
    private void showConstantPool(Vector cp) {
        byte[] b;
        ClassFile.Constant c;
        int len = cp.size();
        // Index 0 of the pool is never used by the class file format, so printing starts at 1.
        for (int i = 1; i < len; i++) {
            c = (ClassFile.Constant)cp.elementAt(i);
            pw.print(toHex(i)); pw.print(" : ");
            pw.print(toHex(c.getTag(), 1)); pw.print(" ");
            switch (c.getTag()) {
            case CONSTANT_Utf8 :
                // The hex dump shows the encoded form, so its byte count can differ from the
                // string length when the text has non-ASCII characters.
                // stringToUtf8Bytes takes the escaped text and puts the two length bytes first,
                // which the listing leaves out.
                b = StringUtil.stringToUtf8Bytes(c.getProcessedBytes());
                b = new ByteArray(b).subArray(2, b.length - 2);
                // The printed length is the byte count of the encoded text, not its character
                // count.
                pw.print(toHex(b.length, 2));
                pw.println("       : CONSTANT_Utf8               : "+c);
                // Bytes are printed five per row; j steps by 5, so each row gets the "     : "
                // prefix.
                for (int j = 0; j < b.length; j += 5) {
                    if (j % 5 == 0) pw.print("     : ");
                    int r = b.length - j;
                    if (r < 5) {
                        pw.print(toHex(b, j, r));
                        // A short last row is padded by three spaces per missing byte so its
                        // closing colon lines up; for example 12 bytes print rows of 5, 5 and 2,
                        // the last with 9 spaces of padding.
                        int t = 5 - r;
                        while ((t--) > 0) pw.print("   ");
                        pw.println(" :");
                    } else {
                        pw.println(toHex(b, j, 5) + " :");
                    }
                }
                break;
            case CONSTANT_Integer :
                pw.print(toHex(c.getInteger(), 4));
                pw.print(" : CONSTANT_Integer            : ");
                pw.println(c);
                break;
            case CONSTANT_Float :
                pw.print(toHex(Float.floatToIntBits(c.getFloat()), 4));
                pw.print(" : CONSTANT_Float              : ");
                pw.println(c);
                break;
            case CONSTANT_Long :
                pw.print("            : CONSTANT_Long               : ");
                pw.println(c.getLong()+"L");
                // The long's 64 bits are printed as two rows of four bytes, high half first,
                // matching their order in the file.
                pw.print("     : "+toHex((int)(c.getLong() >>> 32), 4)+"    :");
                pw.println();
                pw.print("     : "+toHex((int)c.getLong(), 4)+"    :");
                pw.println();
                // Long and Double constants occupy two pool slots, so the index skips the unused
                // one that follows.
                i++;
                break;
            case CONSTANT_Double :
                pw.print("            : CONSTANT_Double             : ");
                pw.println(c.getDouble()+"d");
                // The double is converted back to its raw bits so both rows show the stored bytes
                // rather than the decimal value.
                long l = Double.doubleToLongBits(c.getDouble());
                pw.print("     : "+toHex((int)(l >>> 32), 4)+"    :");
                pw.println();
                pw.print("     : "+toHex((int)l, 4)+"    :");
                pw.println();
                i++;
                break;
            case CONSTANT_Class :
                pw.print(toHex(c.getNameIndex(), 2));
                pw.print("       : CONSTANT_Class              : ");
                pw.println(c.getAtNameIndex());
                break;
            case CONSTANT_String :
                pw.print(toHex(c.getStringIndex(), 2));
                pw.print("       : CONSTANT_String             : ");
                pw.println(c);
                break;
            case CONSTANT_Fieldref :
            case CONSTANT_Methodref :
            case CONSTANT_InterfaceMethodref :
                // Reference constants show the class index and the name-and-type index as two
                // 2-byte groups, then the resolved names.
                pw.print(toHex(c.getClassIndex(), 2));
                pw.print(" "+toHex(c.getNameAndTypeIndex(), 2));
                switch (c.getTag()) {
                case CONSTANT_Fieldref:
                    pw.print(" : CONSTANT_Fieldref           : ");
                    break;
                case CONSTANT_Methodref:
                    pw.print(" : CONSTANT_Methodref          : ");
                    break;
                case CONSTANT_InterfaceMethodref:
                    pw.print(" : CONSTANT_InterfaceMethodref : ");
                    break;
                }
                pw.println(c.getAtClassIndex().getAtNameIndex()
                    + ", { "
                    + c.getAtNameAndTypeIndex().getAtNameIndex()
                    + ", "
                    + c.getAtNameAndTypeIndex().getAtSigIndex().getBytes()
                    + " }");
                break;
            case CONSTANT_NameAndType :
                // A name-and-type shows its two 2-byte indices, then the resolved name and the raw
                // signature bytes.
                pw.print(toHex(c.getNameIndex(), 2));
                pw.print(" "+toHex(c.getSigIndex(), 2));
                pw.print(" : CONSTANT_NameAndType        : ");
                pw.println(c.getAtNameIndex()+", "+c.getAtSigIndex().getBytes());
                break;
            }
        }
    }

    public void showExceptionsAttribute(ClassFile.ExceptionsAttribute a) {
        if (disableExceptionsAttribute) return;
        int exceptionTable[] = a.getExceptionIndexTable();
        // An empty exception list prints nothing, not even an empty throws clause.
        if (exceptionTable.length == 0) return;
        ClassFile cfile = a.getClassFile();

        // The first class follows "throws", and each later one goes on its own line, indented to
        // sit under it.
        pw.print("    throws " + cfile.getConstant(exceptionTable[0]));
        for (int i = 1; i < exceptionTable.length; i++) {
            pw.println(",");
            pw.print("           " + cfile.getConstant(exceptionTable[i]));
        }
        pw.println();
    }

    public void showField(ClassFile.Field f) {
        if (disableField) return;
        pw.print("    ");
        ClassFile.Attribute a;
	a = f.findAttribute("Comments");
        // The comment block of a field is printed between the indent and the field's declaration
        // line.
        if (a != null) showCommentsAttribute(a);
	if (f.findAttribute("Deprecated") != null) pw.print("-Deprecated- ");
	if (f.findAttribute("Synthetic") != null)  pw.print("-Synthetic- ");
	// The declaration line is flags, name and raw signature, e.g. a static int field shows its
	// flags followed by the name and "I".
	pw.print(String.valueOf(new AccessFlags(f.getAccessFlags()))
	    + f.getAtNameIndex() + " " + f.getAtSigIndex().getBytes());
        ClassFile.ConstantValueAttribute cv =
            (ClassFile.ConstantValueAttribute)f.findAttribute("ConstantValue");
        if (cv != null) {
            pw.print(" = ");
            String s = f.getAtSigIndex().getBytes();
            ClassFile.Constant c = cv.getAtConstantValueIndex();
            // Boolean and char constants are stored as ints, so "Z" maps 0 to false and anything
            // else to true, and "C" turns the int back into one quoted character.
            if (s.equals("Z")) {
                pw.println(c.getInteger() == 0 ? "false" : "true");
            } else if (s.equals("C")) {
                pw.println("'" + StringUtil.processString(
                    new String(new char[] {(char)c.getInteger()})) + "'");
            } else {
                pw.println(c);
            }
        } else {
            pw.println();
        }
    }

    /*
     * The text to show at the top of the output.
     */
    private void showInfo() {
        // The date uses the default locale's medium date format at the time of the call, so the
        // first line differs between runs.
        pw.println("// Output created by HexView on " +
            DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date()));
        pw.println("// mailto:author@mail.example");
        pw.println("// Copyright (c) 1997-Present Example Author");
    }

    public void showInnerClassesAttribute(
            ClassFile.InnerClassesAttribute a) {
        if (disableInnerClassesAttribute) return;
        Enumeration cl = a.classesEntries();
        ClassFile cfile = a.getClassFile();
        // An attribute with no entries prints nothing, not even its heading.
        if (!cl.hasMoreElements()) return;
	pw.println("Inner Classes Information:");
	int entry[];
	while (cl.hasMoreElements()) {
	    // Each entry is an int array of inner class index, outer class index, simple name index
	    // and access flags, with 0 marking an absent index.
	    entry = (int[])cl.nextElement();
	    // Write the encoded name by default
	    pw.println(
                "      encoded name: " + cfile.getConstant(entry[0]));
	    // Defining scope, may be blank (i.e. zero)
	    pw.print(  "    defining scope: ");
	    if (entry[1] == 0) {
		pw.println("< none >");
	    } else {
		pw.println(cfile.getConstant(entry[1]));
	    }
	    pw.print(  "       simple name: ");
	    if (entry[2] == 0) {  //'anonymous' is shown
		pw.println("< anonymous >");
	    } else {
		pw.println(cfile.getConstant(entry[2]));
	    }
	    pw.println(
		"      access flags: "
		+ new AccessFlags(entry[3], false, true));
	    pw.println("                 ----");
	}
    }

    public void showLineNumberTableAttribute(
            ClassFile.LineNumberTableAttribute a) {
        if (disableLineNumberTableAttribute) return;
        Enumeration lnt = a.LNTEntries();
	// An empty table prints nothing, not even its heading.
	if (!lnt.hasMoreElements()) return;
	pw.println("Line Number Table:");
	pw.println("   pc   line");
	int entry[];
	while (lnt.hasMoreElements()) {
	    entry = (int[])lnt.nextElement();
	    // Each entry pairs a start pc, printed as four hex digits, with a source line number
	    // right-aligned to seven columns.
	    pw.print(" " + toHex(entry[0]));
	    pw.println(StringUtil.rightAlign(entry[1], 7));
	}
    }

    public void showLocalVariableTableAttribute(
            ClassFile.LocalVariableTableAttribute a) {
        if (disableLocalVariableTableAttribute) return;
        Enumeration lvt = a.LVTEntries();
        if (!lvt.hasMoreElements()) return;
	pw.println("Local Variable Table:");
	pw.println(" start length   slot");
	ClassFile cfile = a.getClassFile();
	int entry[];
	while (lvt.hasMoreElements()) {
	    // Each entry holds start pc, length, name index, descriptor index and slot, printed in the
	    // order start, length, slot, name:descriptor.
	    entry = (int[])lvt.nextElement();
	    pw.print(" " + toHex(entry[0]));
	    pw.print("   " + toHex(entry[1]));
	    pw.print(StringUtil.rightAlign(entry[4], 7));
	    pw.print("  " + cfile.getConstant(entry[2]) + ":");
	    pw.println(cfile.getConstant(entry[3]));
	}
    }

    /**
     * Writes the specified <code>Method</code> to the <code>PrintWriter</code>.
     * 
     * @param m the <code>Method</code> to show
     */
    public void showMethod(ClassFile.Method m) {
        if (disableMethod) return;
        ClassFile.Attribute a;
        // Comments, markers and the declaration line come before the Exceptions attribute, which
        // comes before the Code attribute, so the throws clause sits between the signature and the
        // bytecode.
        a = m.findAttribute("Comments");
        if (a != null) showCommentsAttribute(a);
        if (m.findAttribute("Deprecated") != null) pw.print("-Deprecated- ");
        if (m.findAttribute("Synthetic") != null) pw.print("-Synthetic- ");
        pw.print(new AccessFlags(m.getAccessFlags()));
        pw.println(m.getAtNameIndex() + " " + m.getAtSigIndex());
        a = m.findAttribute("Exceptions");
	if (a != null) a.show();
        a = m.findAttribute("Code");
	if (a != null) a.show();
    }

    public void showSourceFileAttribute(ClassFile.SourceFileAttribute a) {
        if (disableSourceFileAttribute) return;
	pw.println("Compiled from " + a.getAtSourceFileIndex());
    }

    /* The following methods format data as hex strings. */

    /*
     * Digits for the toHex methods.
     */
    private static char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6',
        '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    /*
     * Returns the <code>int</code> in a hex string format.  Example format:
     * 0000
     */
    private static String toHex(int i) {
	// Writes exactly four hex digits, one per nibble from bit 12 down, so only the low 16 bits
	// show; for example 300 gives "012c".
	char tmpBuffer[] = new char[4];
	int bufferIndex = 0;
	int offset;

	for (int k = 3; k >= 0; k--) {
	    offset = (i >> (k << 2)) & 0xf;
	    tmpBuffer[bufferIndex++] = hexDigits[offset];
	}
	return new String(tmpBuffer);
    }

    /*
     * Returns the <code>int</code> in its specified number of BYTE DIGITS of
     * hexadecimal format (length = 3 * byteDigits - 1).  Example format:
     * 00 00 00 00
     * 
     * @param byteDigits number of bytes to display in hex format
     */
    private static String toHex(int i, int byteDigits) {
	// Each byte takes two digits and a space; 33 chars hold at most 11 bytes, and byteDigits must
	// be at least 1 or the final length below turns negative and the String constructor throws.
	char tmpBuffer[] = new char[33];  //allow for all 32 bits to be used
	int bufferIndex = 0;
	int offset;

	for (int k = byteDigits - 1; k >= 0; k--) {
	    // Bytes are taken from the most significant end; toHex(300, 2) yields "01" then "2c",
	    // giving "01 2c".
	    offset = (i >> (k << 3)) & 0xff;
	    tmpBuffer[bufferIndex++] = hexDigits[offset / 16];
	    tmpBuffer[bufferIndex++] = hexDigits[offset % 16];
	    tmpBuffer[bufferIndex++] = ' ';
	}
	// The length is one less than the number of chars written, which drops the trailing space.
	return new String(tmpBuffer, 0, bufferIndex - 1);
    }

    /**
     * Returns the <code>byte[]</code> in a hex string format.  Example format:
     * 00 00 00
     */
    private static String toHex(byte b[]) {
	// Formats the whole array as space-separated two-digit bytes.
	return toHex(b, 0, b.length);
    }

    /**
     * Returns the length NUMBER OF ELEMENTS (not necessarily bytes) of the
     * <code>byte[]</code> in a hex string format, starting at the specified
     * offset.  Example format:
     * 00 00 00 00
     * 
     * @param offset where in the array to start converting to a hex string
     * @param length how many bytes to change to hex format
     */
    private static String toHex(byte b[], int offset, int length) {
	if (length == 0) {
	    return "";
	}

	// Length bytes need 3 * length - 1 chars, two digits each plus one space between neighbours;
	// for example bytes 0a and ff give "0a ff".
	char tmpBuffer[] = new char[3 * length - 1];
	int bufferIndex = 0;
	int val;
	for (int i = offset; i < offset + length; i++) {
	    if (i > offset) {
		tmpBuffer[bufferIndex++] = ' ';
	    }
	    // Masking with 0xff makes negative bytes index the digit table as 0 to 255, so -1 prints
	    // as "ff".
	    val = b[i] & 0xff;
	    tmpBuffer[bufferIndex++] = hexDigits[val / 16];
	    tmpBuffer[bufferIndex++] = hexDigits[val % 16];
	}

	return new String(tmpBuffer);
    }
}
