/*
 * Renders a parsed class file as Java Grinder–style assembly text on the inherited writer pw.
 * showClassFile writes a header comment, the version and the class declaration, then calls show()
 * on each field and method; showField and showMethod render single items, and showMethod shows the
 * method's Exceptions and Code attributes. showCodeAttribute first collects branch targets into a
 * label array with the inherited getLabels, then prints each instruction with decoded operands,
 * replacing relative offsets by label_N names and adding try/catch marker lines from the exception
 * table. Class names pass through processClassName, which shortens names directly in java.lang and
 * renders array descriptors. Each show method returns at once when its inherited disable flag is
 * set.
 */
package classfile.view;

import classfile.AccessFlags;
import classfile.ClassFile;
import classfile.Descriptor;
import classfile.InstructionPtr;
import classfile.util.StringUtil;

import java.io.Writer;
import java.text.DateFormat;
import java.util.BitSet;
import java.util.Date;
import java.util.Enumeration;

/**
 * Output in Java Grinder style.
 *
 * @see ClassFileView
 */
public class GrinderView extends LabeledView {

  /**
   * Default constructor
   */
  public GrinderView() {
  }

  /**
   * Construct a <tt>GrinderView</tt> with the given output.
   *
   * @param o output
   */
  public GrinderView(Writer o) {
    super(o);
  }

  /**
   * Collect jump targets found within this <tt>CodeAttribute</tt>'s
   * exception table.
   *
   * @param e code attribute
   * @param s bit set to fill
   */
  protected void getLabelsFromExceptionTable(
      ClassFile.CodeAttribute e, BitSet s) {

    /* Check exception handlers */
    int[] table = e.getExceptionTable();
    int sz = table.length;
    // The exception table is flat, four ints per entry (start pc, end pc, handler pc, catch type
    // index), so stepping by 4 visits each entry once. Only the handler pc is marked here, because
    // start and end pcs are rendered as try/catch marker lines rather than as jump labels.
    for (int i = 0; i < sz; i += 4) {
      s.set(table[i+2]); // Handler PC
    }
  }

  // Print the catch clauses whose protected range ends at pos
  private void outputCatch(int[] table, int pos, ClassFile cFile,
      int[] labels) {

    // Ensures the "catch" keyword is printed once per position, even when several entries end at
    // pos; every matching entry then adds its own " Type:label_N" item to that one line.
    boolean catchPoint = false;

    int tsz = table.length;
    for (int j = 0; j < tsz; j += 4) {
      // The second int of an entry is its end pc, so catch lines appear at the first instruction
      // after a protected range. For example, entries (0,8,12,Ex) and (0,8,20,0) at pos 8 give
      // "catch Ex:label_a :label_b" on one line.
      if (table[j+1] == pos) {
        if (!catchPoint) {
          catchPoint = true;
          pw.print("/*catch*/     catch");
        }
        pw.print(" ");
        // A catch type index of 0 marks a handler for every exception, so its type name is left
        // out and only the label is printed.
        if (table[j+3] != 0)  // this handles catch-all blocks
          pw.print(processClassName(cFile.getConstant(table[j+3])));
        pw.print(":label_" + LabeledView.getLabelNum(labels, table[j + 2]));
      }
    }
    if (catchPoint)
      pw.println();
  }

  /**
   * Prints a single try line when at least one entry's start pc equals pos; the loop stops at the
   * first match because further matches would add nothing.
   */
  private void outputTry(int[] table, int pos) {
    boolean tryPoint = false;
    int tsz = table.length;
    for (int j = 0; j < tsz; j += 4)
      if (table[j] == pos) {
        tryPoint = true;
        break;
      }

    if (tryPoint)
      pw.println("/*try*/       try");
  }

  /**
   * Process class name so that it's more readable for
   * Java Grinder users.
   *
   * @param name name
   */
  private static String processClassName(Object name) {
    // Overload for constant pool items and other objects: their string form is treated as a class
    // name.
    return processClassName(name.toString());
  }

  /**
   * Process class name so that it's more readable for
   * Java Grinder users.
   *
   * @param name name
   */
  private static String processClassName(String name) {

    // Find all arrays first.
    int i;
    // Counts leading '[' characters; any count above zero means an array descriptor, which
    // Descriptor turns into a readable field type before the java.lang check.
    for (i = 0; name.charAt(i) == '['; i++);
    if (i > 0)
      name = new Descriptor(name, false).fieldType(); // have Descriptor handle arrays

    if (name.startsWith("java.lang")) {
      // "java.lang" is 9 characters long, so rest is what follows that prefix, for example
      // ".String" for "java.lang.String". A name that is exactly "java.lang" yields an empty
      // string, which showMethod treats as having no return type.
      String rest = name.substring(9);
      if (rest.length() == 0)
        return "";

      /* Drop the package only for classes directly in java.lang */
      String simple = rest.substring(1);
      // rest.substring(1) drops the leading dot. The package is removed only when
      // StringUtil.removePackageName's result for the whole name equals this remainder; otherwise
      // the full name is kept.
      if (StringUtil.removePackageName(name).equals(simple))
        name = simple;
    }

    return name;
  }

  /* Output routines for Java classfile items */

  /**
   * Output a <tt>ClassFile</tt>
   */
  public void showClassFile(ClassFile cFile) {
    // disableClassFile suppresses the whole class output, including the flush at the end.
    if (disableClassFile) return;

    /* Print some introductory comments */
    showInfo();
    pw.println();

    ClassFile.Attribute attr;
    // The SourceFile attribute, when present, is written inside its own comment block so that the
    // output stays a comment there.
    if ((attr = cFile.findAttribute("SourceFile")) != null) {
      pw.println("/*");
      pw.print(" * ");
      attr.show();
      pw.println(" */");
      pw.println();
    }

    /* Version information */
    pw.println("/*");
    pw.println(" * Classfile version:");
    pw.println(" *     major: " + cFile.getMajorVersion());
    pw.println(" *     minor: " + cFile.getMinorVersion());
    pw.println(" */");

    /* Process access flags */
    pw.println();
    if (cFile.findAttribute("Deprecated") != null) {
      pw.println("// -Deprecated-");
    }

    // The access flags are printed before the class or interface keyword, so AccessFlags' string
    // form supplies any separating space itself.
    AccessFlags a = new AccessFlags(cFile.getAccessFlags(), true);
    pw.print(a);

    /* We know it's either a class or interface - print class name then */
    if (a.isInterface()) {
      pw.print("interface ");
    } else {
      pw.print("class ");
    }
    pw.print(cFile.getAtThisClass());

    /* Can we find a super class? */
    ClassFile.Constant cls = cFile.getAtSuperClass();
    // A null superclass prints no extends clause.
    if (cls != null)
      pw.print(" extends " + processClassName(cls));

    /* Output interfaces, if any */
    if (cFile.getInterfaces().size() > 0) {
      pw.println();
      // The first interface is printed with no leading comma; each later one is preceded by ",", a
      // line break and enough spaces to line up under the first name.
      Enumeration e = cFile.getInterfaces().elements();
      pw.print("    implements ");
      Integer ndx = (Integer) e.nextElement();
      pw.print(cFile.getConstant(ndx.intValue()));
      while (e.hasMoreElements()) {
        ndx = (Integer) e.nextElement();
        pw.println(",");
        pw.print("               " + cFile.getConstant(ndx.intValue()));
      }
      pw.println();
    } else {
      pw.print(" ");
    }
    pw.println("{");

    // Only a warning comment is written for InnerClasses; nothing from the attribute itself is
    // printed.
    if (cFile.findAttribute("InnerClasses") != null) {
      pw.println("// IMPORTANT NOTE:");
      pw.println("// This class contains the \"InnerClasses\" attribute.");
      pw.println("// Java Grinder does not currently support inner classes.");
      pw.println();
    }

    /* Display fields */
    Enumeration fList = cFile.getFields().elements();
    // Fields are printed before methods, and each method is preceded by a blank line.
    while (fList.hasMoreElements()) {
      Viewable v = (Viewable) fList.nextElement();
      v.show();
    }

    /* Render methods now */
    Enumeration mList = cFile.getMethods().elements();
    while (mList.hasMoreElements()) {
      pw.println();
      Viewable v = (Viewable) mList.nextElement();
      v.show();
    }

    pw.println("}");
    pw.flush();
  }

  /**
   * Output a <tt>CodeAttribute</tt>
   */
  public void showCodeAttribute(ClassFile.CodeAttribute attr) {

    if (disableCodeAttribute) return;

    // ptr walks the raw bytecode; after each nextElement it also reports the current instruction's
    // opcode, code position, wide prefix and switch data.
    InstructionPtr ptr = new InstructionPtr(attr.getCode());
    ClassFile cFile = attr.getClassFile();

    /* Collect labels quietly, with local variable table output disabled */
    boolean save = disableLocalVariableTableAttribute;
    // The flag is forced on only while getLabels runs and then restored, so any local variable
    // table output is suppressed during label collection while later calls keep the caller's
    // setting.
    disableLocalVariableTableAttribute = true;
    int[] labels = getLabels(attr);
    disableLocalVariableTableAttribute = save;

    pw.println("                maxstack " + attr.getMaxStack());
    pw.println("                //maxlocals " + attr.getMaxLocals());
    pw.println();

    /* Use an enumeration to loop through all instructions */
    Enumeration iter = ptr.instructions();
    int pos;

    /* Prepare exception table */
    int[] table = attr.getExceptionTable();

    while (iter.hasMoreElements()) {
      byte[] instr = (byte[]) iter.nextElement();
      int opcode = ptr.getOpcode();
      pos = ptr.getCodePos();
      int lbl;

      /* Print labels, if any */
      lbl = LabeledView.getLabelNum(labels, pos);
      if (lbl != 0)
        pw.println("label_" + lbl + ":");

      // The try line goes before the catch line, and both go before the instruction at pos, so one
      // position can close one range and open another.
      outputTry(table, pos);
      outputCatch(table, pos, cFile, labels);

      pw.print("                " + ptr);

      // After a wide prefix the local index is an unsigned 16-bit value and iinc's increment is a
      // signed 16-bit value. continue skips the ordinary switch below, which would otherwise read
      // these operands as single bytes. Widened opcodes not listed here fall through to it.
      if (ptr.isWidened()) {
        // Widened forms with 16-bit operands; anything else falls through
        switch (opcode) {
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
            pw.println(" " + ClassFileView.getUnsignedShort(instr, 1));
            continue;

          case OPC_iinc:
            // The wide iinc layout puts the two-byte index at offset 1 and the two-byte signed
            // increment at offset 3.
            pw.println(" " + ClassFileView.getUnsignedShort(instr, 1)
                + " " + ClassFileView.getShort(instr, 3));
            continue;
        }
      }

      switch (opcode) {
        case OPC_bipush:
          // bipush's operand is a signed byte, so instr[1] prints negative values directly, for
          // example 0xFF as -1.
          pw.println(" " + instr[1]);
          break;

        case OPC_sipush:
          pw.println(" " + ClassFileView.getShort(instr, 1));
          break;

        case OPC_ldc:
          // ldc carries a one-byte unsigned pool index, while ldc_w and ldc2_w below use two
          // bytes.
          pw.println(" " + cFile.getConstant(ClassFileView.getUnsignedByte(instr, 1)));
          break;

        case OPC_ldc_w:
        case OPC_ldc2_w:
          pw.println(" " + cFile.getConstant(ClassFileView.getUnsignedShort(instr, 1)));
          break;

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
          // Without wide, the local variable index is one unsigned byte, so values 128–255 print
          // as positive numbers.
          pw.println(" " + ClassFileView.getUnsignedByte(instr, 1));
          break;

        case OPC_iinc:
          // The iinc increment at instr[2] is signed, so a byte 0xFE prints as -2.
          pw.println(" " + ClassFileView.getUnsignedByte(instr, 1) + " "
              + instr[2]);
          break;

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
          // Branch offsets are signed 16-bit values relative to the branch instruction itself; for
          // example, a goto at pos 20 with offset -8 targets pc 12 and prints that pc's label.
          pw.println(" label_" + LabeledView.getLabelNum(labels, pos + ClassFileView.getShort(instr, 1)));
          break;

        case OPC_lookupswitch:
        {
          // Match pairs are interleaved: the key is at index 2i and its relative jump offset at
          // 2i+1. Keys are right-aligned to width 11, which any int fits.
          int nPairs = ptr.getNPairs();
          int[] matchOffsets = ptr.getMatchOffsets();

          // Only the opcode name stays on this line; each match pair and the default get their own
          // indented line.
          pw.println();

          /* Print switch pairs */
          for (int i = 0; i < nPairs; i++)
            pw.println("                        " +
                StringUtil.rightAlign(matchOffsets[i * 2], 11) +
                ": label_" + LabeledView.getLabelNum(labels, pos + matchOffsets[i * 2 + 1]));
          // The default offset is also relative to the switch instruction's own position, not to
          // the padded operand area.
          pw.println("                        default: label_" + LabeledView.getLabelNum(labels, pos + ptr.getDefault()));
          break;
        } // case lookupswitch

        case OPC_tableswitch:
        { 
          /* Obtain all information */
          int low = ptr.getLow();
          int high = ptr.getHigh();
          int[] jumps = ptr.getJumpOffsets();

          // low and high are printed on the opcode line; then one target line follows per key in
          // low..high, and then the default.
          pw.println(" " + low + ", " + high);

          /* Print all jump offsets; offset relative to this instruction */
          for (int i = low; i <= high; i++)
            pw.println("                        " + 
                "label_" + LabeledView.getLabelNum(labels, pos + jumps[i - low]) +
                "  // " + i);

          /* And don't forget the default */
          pw.println("                        " +
              "default: label_" + LabeledView.getLabelNum(labels, pos + ptr.getDefault()));
          break;
        } // case tableswitch

        case OPC_invokevirtual:
        case OPC_invokespecial:
        case OPC_invokestatic:
        case OPC_invokeinterface:
        { 
          // The two-byte operand indexes a method reference; its name-and-type entry supplies the
          // descriptor (parsed as a method descriptor, hence true) and the name, and its class
          // entry supplies the owner.
          ClassFile.Constant constant = cFile.getConstant(ClassFileView.getUnsignedShort(instr, 1));
          Descriptor desc = new Descriptor(constant.getAtNameAndTypeIndex()
              .getAtSigIndex().getBytes(), true);
          pw.print(" " + processClassName(desc.returnType()) + " " +
              processClassName(constant.getAtClassIndex()) + "." +
              constant.getAtNameAndTypeIndex().getAtNameIndex() + "(");
          Enumeration e = desc.paramTypes();
          if (e.hasMoreElements()) {
            pw.print(processClassName(e.nextElement()));
            while (e.hasMoreElements())
              pw.print("," + processClassName(e.nextElement()));
          }
          // invokeinterface also carries an argument count byte at offset 3, which is shown as a
          // trailing comment.
          if (opcode == OPC_invokeinterface)
            pw.println(")  // nargs=" + ClassFileView.getUnsignedByte(instr, 3));
          else
            pw.println(")");
          break;
        } // case invoke*

        case OPC_anewarray:
        case OPC_checkcast:
        case OPC_instanceof:
        case OPC_new:
          pw.println(" " + processClassName(cFile.getConstant(ClassFileView.getUnsignedShort(instr, 1))));
          break;

        case OPC_newarray:
        {
          // newarray uses its own set of type codes
          short val = ClassFileView.getUnsignedByte(instr, 1);
          String keyword = null;

          // Codes outside the listed T_ constants are printed as their plain number rather than a
          // keyword.
          switch (val) {
            case T_BOOLEAN: keyword = " boolean"; break;
            case T_CHAR: keyword = " char"; break;
            case T_FLOAT: keyword = " float"; break;
            case T_DOUBLE: keyword = " double"; break;
            case T_BYTE: keyword = " byte"; break;
            case T_SHORT: keyword = " short"; break;
            case T_INT: keyword = " int"; break;
            case T_LONG: keyword = " long"; break;
            default: keyword = " " + String.valueOf(val);
          }

          pw.println(keyword);
          break;
        }

        case OPC_getfield:
        case OPC_putfield:
        case OPC_getstatic:
        case OPC_putstatic:
        { 
          ClassFile.Constant constant = cFile.getConstant(ClassFileView.getUnsignedShort(instr, 1));
          // false parses the signature as a field descriptor, whose single type is printed before
          // the owner class and field name.
          Descriptor desc = new Descriptor(constant.getAtNameAndTypeIndex()
              .getAtSigIndex().getBytes(), false);
          pw.print(" " + processClassName(desc.fieldType()) + " " + 
              processClassName(constant.getAtClassIndex()) + "." + 
              constant.getAtNameAndTypeIndex().getAtNameIndex());
          pw.println();
          break;
        } // case field access

        case OPC_multianewarray:
        {
          ClassFile.Constant constant = cFile.getConstant(ClassFileView.getUnsignedShort(instr, 1));
          // The byte after the two-byte class index gives the number of dimensions to allocate.
          int dims = ClassFileView.getUnsignedByte(instr, 3);

          pw.println(" " + processClassName(constant) + " " + dims);
          break;
        }

        case OPC_goto_w:
        case OPC_jsr_w:
          // goto_w and jsr_w use a signed 32-bit offset, again relative to the instruction's own
          // position.
          pw.println(" label_" + LabeledView.getLabelNum(labels, pos +
              ClassFileView.getInt(instr, 1)));
          break;

        default: 
          pw.println();
      } // switch

    } // while

    // to account for extra label at the end                      
    pos = (int) attr.getCodeLength();
    int lbl;
    lbl = LabeledView.getLabelNum(labels, pos);
    if (lbl != 0)
      pw.println("label_" + lbl + ":");

    // Ranges whose end pc equals the code length close after the last instruction, so their catch
    // line is written here, after the trailing label.
    outputCatch(table, pos, cFile, labels);
  }

  // Output an exceptions attribute
  public void showExceptionsAttribute(ClassFile.ExceptionsAttribute attr) {

    if (disableExceptionsAttribute) return;

    /* Process the exceptions attribute */
    Enumeration en = attr.EITEntries();
    // Each entry is an int array whose first element is a constant pool index of a class; the
    // first one is printed after "throws".
    if (en.hasMoreElements()) {
      int el = ((int[]) en.nextElement())[0];
      pw.println("                throws " + 
          processClassName(attr.getClassFile().getConstant(el)));
    }
    // Every later exception goes on its own line, indented to line up under the first class name.
    while (en.hasMoreElements()) {
      int el = ((int[]) en.nextElement())[0];
      pw.println("                       " + 
          processClassName(attr.getClassFile().getConstant(el)));
    }
  }

  /**
   * Output a <tt>Field</tt>
   */
  public void showField(ClassFile.Field f) {
    if (disableField) return; 

    Descriptor desc;

    AccessFlags a = new AccessFlags(f.getAccessFlags());
    desc = new Descriptor(f.getAtSigIndex().getBytes(), false);

    pw.print("        ");

    // The type is printed before the name, and the line ends with ";" plus optional Deprecated and
    // Synthetic marker comments.
    pw.print(String.valueOf(a) + processClassName(desc.fieldType()) +
        " " + f.getAtNameIndex());

    // Output constant value (if any)
    ClassFile.Attribute attr = f.findAttribute("ConstantValue");
    if (attr != null) {
      ClassFile.Constant ci = ((ClassFile.ConstantValueAttribute) attr).getAtConstantValueIndex();
      pw.print(" = " + ci);
      // Float, double and long constants get a suffix letter after their value; other constant
      // kinds get none.
      switch (ci.getTag()) {
        case CONSTANT_Float:
          pw.print('f'); 
          break;
        case CONSTANT_Double:
          pw.print('d');
          break;
        case CONSTANT_Long:
          pw.print('L');
          break;
      }
    }
    pw.print(";");
    if (f.findAttribute("Deprecated") != null)
      pw.print("  // -Deprecated-");

    if (f.findAttribute("Synthetic") != null)
      pw.print("  // -Synthetic-");

    pw.println();
  }

  // Show some introductory information
  private void showInfo() {
    pw.println("/*");
    pw.println(" * Output created by GrinderView on " +
        DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date()));
    pw.println(" * mailto:maintainer@grinder.example");
    pw.println(" * Copyright (c) 1997-Present Alex Example");
    pw.println(" *");
    pw.println(" * Java Grinder can be found at:");
    pw.println(" *     http://www.grinder.example/java/");
    pw.println(" */");
  }

  /**
   * Output a <tt>LineNumberTableAttribute</tt>
   */
  public void showLineNumberTableAttribute(ClassFile.LineNumberTableAttribute attr) {
    // The disable check is kept even though nothing is printed, so every show method starts the
    // same way.
    if (disableLineNumberTableAttribute) return;

    // Nothing is shown for this attribute.
  }

  /**
   * Output a <tt>LocalVariableTableAttribute</tt>
   */
  public void showLocalVariableTableAttribute(ClassFile.LocalVariableTableAttribute attr) {
    if (disableLocalVariableTableAttribute) return;

    // Nothing is shown for this attribute.
  }

  /**
   * Output a <tt>Method</tt>
   */
  public void showMethod(ClassFile.Method meth) {
    Descriptor desc;

    if (disableMethod) return;

    AccessFlags a = new AccessFlags(meth.getAccessFlags());
    desc = new Descriptor(meth.getAtSigIndex().getBytes(), true);

    if (meth.findAttribute("Deprecated") != null)
      pw.println("        // -Deprecated-");

    if (meth.findAttribute("Synthetic") != null)
      pw.println("        // -Synthetic-");

    // Start to output the method
    String retType = processClassName(desc.returnType());
    pw.print("        " + a + retType +
        (retType.length() == 0 ? "" : " ")); // space between return type and method name

    pw.print(meth.getAtNameIndex());

    pw.print("(");
    Enumeration enum_ = desc.paramTypes();
    if (enum_.hasMoreElements())
      pw.print(processClassName(enum_.nextElement()));
    while (enum_.hasMoreElements())
      pw.print("," + processClassName(enum_.nextElement()));
    pw.print(")");
    // When an Exceptions attribute exists, the throws lines go between the parameter list and the
    // opening brace, and the indentation printed afterwards places " {" on a line of its own.
    ClassFile.Attribute attr = meth.findAttribute("Exceptions");
    if (attr != null) {
      pw.println();
      attr.show();
      pw.print("       ");
    } // if there are exceptions
    pw.println(" {");
    // A method without a Code attribute still gets an empty brace pair.
    attr = meth.findAttribute("Code");
    if (attr != null)
      attr.show();
    pw.println("        }");
  }

  /**
   * Output a <tt>SourceFileAttribute</tt>
   */
  public void showSourceFileAttribute(ClassFile.SourceFileAttribute attr) {
    if (disableSourceFileAttribute) return;
    // This line is what showClassFile places inside its first comment block when the SourceFile
    // attribute is shown.
    pw.println("Compiled from " + attr.getAtSourceFileIndex());
  }

} // class GrinderView
