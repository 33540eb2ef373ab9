/*
 * Turns a parsed ClassFile into the Java source of a program that rebuilds the same class through
 * a ClassFileBuilder and writes it out as a .class file. showClassFile prints the header, imports
 * and opening of main, and declares the generated variables cfb, f and m. In between, it calls
 * show() on the class attributes, fields and methods. The other show* methods here print
 * statements addressed to those variables, so their output is only valid inside the main body that
 * showClassFile opens and closes. Every method writes to the inherited PrintWriter pw and returns
 * at once when its disable flag is set.
 */
package classfile.view;

import classfile.AccessFlags;
import classfile.ClassFile;
import classfile.ClassFile.Attribute;
import classfile.ClassFile.CodeAttribute;
import classfile.ClassFile.Constant;
import classfile.ClassFile.ConstantValueAttribute;
import classfile.ClassFile.ExceptionsAttribute;
import classfile.ClassFile.Field;
import classfile.ClassFile.InnerClassesAttribute;
import classfile.ClassFile.Method;
import classfile.ClassFile.SourceFileAttribute;
import classfile.ClassFileConstants;
import classfile.InstructionPtr;
import classfile.util.ByteArray;

import java.io.Writer;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This view gets the ClassFileBuilder to start off with in order to
 * create other class files.
 * 
 */
public class BuilderView extends ClassFileView implements ClassFileConstants
{

    /**
     * The superclass wraps System.out in a PrintWriter, so the generated source goes to standard
     * output.
     */
    public BuilderView()
    {
        super();
    }

    /**
     * The superclass reuses w if it is already a PrintWriter and wraps it otherwise.
     */
    public BuilderView(Writer w)
    {
        super(w);
    }

    /**
     * Builds the operand text for a constant-pool index. Numeric constants use their toString,
     * strings are quoted, classes give their name, and member references give three
     * space-separated parts. Any other tag gives an empty string.
     */
    private String opConstant(ClassFile cf, int index)
    {
        Constant c = cf.getConstant(index);
        switch (c.getTag())
        {
        case CONSTANT_Integer: // Output the String representation
        case CONSTANT_Float:
        case CONSTANT_Long:
        case CONSTANT_Double:
            return c.toString();
        case CONSTANT_String:
            // The quotes are emitted as backslash-quote because this text is placed inside a
            // string literal of the generated source.
            return "\\\"" + c.getAtStringIndex().getProcessedBytes()
                + "\\\"";
        case CONSTANT_Class:
            return c.getAtNameIndex().toString();
        case CONSTANT_Fieldref: // Field, method and interface method references:
        case CONSTANT_Methodref: // print the class name, member name and signature
        case CONSTANT_InterfaceMethodref:
            // For example, a Methodref to PrintStream.println(String) yields "java/io/PrintStream
            // println (Ljava/lang/String;)V".
            return c.getAtClassIndex().getAtNameIndex() + " "
                + c.getAtNameAndTypeIndex().getAtNameIndex() + " "
                + c.getAtNameAndTypeIndex().getAtSigIndex();
        default:
            return "";
        }
    }

    public void showClassFile(ClassFile cf)
    {
        // When disabled, nothing is printed at all, not even the header or the class skeleton.
        if (disableClassFile) return;
        showInfo();
        pw.println();
        pw.println("import classfile.builder.ClassFileBuilder;");
        pw.println("import classfile.builder.ClassFileBuilder.Field;");
        pw.println("import classfile.builder.ClassFileBuilder.Method;");
        pw.println("import java.io.IOException;");
        pw.println("import java.io.FileOutputStream;");
        pw.println("import java.io.BufferedOutputStream;");
        pw.println("import java.io.DataOutputStream;");
        pw.println();
        // The generated class name is the internal name with '/' turned into '_' plus "Builder",
        // e.g. java/lang/Object gives java_lang_ObjectBuilder.
        pw.println("public class " + cf.getAtThisClass().getAtNameIndex().toString().replace('/', '_') + "Builder {");
        pw.println("    public static void main(String[] args) throws Exception {");
        // The builder itself gets the internal name unchanged, slashes included.
        pw.println("        ClassFileBuilder cfb = new ClassFileBuilder(\"" + cf.getAtThisClass().getAtNameIndex() + "\");");
        
        Attribute a;
        
        // Output the SourceFile attribute, if present
        a = cf.findAttribute("SourceFile");
        // This runs after cfb is declared, because the source-file view prints a cfb.setSourceFile
        // call.
        if (a != null) a.show();

        // Output access flags for the class file

        int af = cf.getAccessFlags();
        // When ACC_INTERFACE is set, the word interface is appended to the flag text with a space,
        // or stands alone if that text is empty. For example, "public" becomes "public interface".
        String s = new AccessFlags(af, true, true).toString();
        
        // Output "interface"
        if ((af & ACC_INTERFACE) != 0)
            if (s.length() > 0)
                s += " interface";
            else
                s = "interface";
        pw.println("        cfb.setAccessFlags(\"" + s + "\");");
        
        
        // Print superclass

        Constant c = cf.getAtSuperClass();
        // A null superclass constant produces no setSuperClass line.
        if (c != null)
            pw.println("        cfb.setSuperClass(\"" + c.getAtNameIndex() + "\");");
                
        // Print implemented interfaces
        Vector v = cf.getInterfaces();
        // The interfaces vector holds Integer constant-pool indexes, and each is resolved to a
        // class constant whose name is emitted.
        for (int i = 0; i < v.size(); i++)
        {
            c = cf.getConstant(((Integer) v.elementAt(i)).intValue());
            pw.println("        cfb.addImplements(\"" + c.getAtNameIndex() + "\");");
        }
        pw.println();

        // Check if this class is deprecated
        a = cf.findAttribute("Deprecated");
        // Only the presence of the Deprecated attribute matters; its contents are not read.
        if (a != null) {
            pw.println("        cfb.setAsDeprecated();");
            pw.println();
        }
        
        // Output the InnerClass attribute
        a = cf.findAttribute("InnerClasses");
        if (a != null) {
            a.show();
            pw.println();
        }
        
        // Output information on the fields

        v = cf.getFields();
        // "Field f;" is declared once, just before the first field, so that each showField can
        // assign f. With no fields, neither the declaration nor the trailing blank line appears.
        for (int i = 0; i < v.size(); i++)
        {
            if (i == 0) pw.println("        Field f;");
            Viewable f = (Viewable) v.elementAt(i);
            f.show();
        }
        if (v.size() > 0) pw.println();

        // Output information on the methods.

        v = cf.getMethods();
        // As with fields, "Method m;" is declared before the first method only, and later methods
        // are separated by a blank line instead.
        for (int i = 0; i < v.size(); i++)
        {
            // Only insert new lines if we have proceeded up
            // to the second method.

            if (i == 0) // No blank line for first
                pw.println("        Method m;");
            else
                pw.println();

            Viewable m = (Viewable) v.elementAt(i);
            m.show();
        }
        if (v.size() > 0) pw.println();
        
        // The generated program resolves the builder before writing it, then writes to a file
        // named from the underscore form, e.g. java_lang_Object.class.
        pw.println("        cfb.resolve();");
        pw.println();
        pw.println("        FileOutputStream fos = new FileOutputStream(\"" + cf.getAtThisClass().getAtNameIndex().toString().replace('/', '_') + ".class\");");
        pw.println("        BufferedOutputStream bos = new BufferedOutputStream(fos);");
        pw.println("        DataOutputStream dos = new DataOutputStream(bos);");
        pw.println("        cfb.write(dos);");
        pw.println("        dos.flush();");
        pw.println("        dos.close();");
        pw.println("    }");
        pw.println("}");

        // The writer is flushed but not closed, so a caller-supplied writer stays usable.
        pw.flush();
    }
    
    /**
     * Makes two passes over the bytecode. The first maps each instruction's byte offset to its
     * ordinal. The second prints one m.addInst call per instruction, with branch targets rewritten
     * as differences in instruction count rather than byte offsets. The exception table then
     * follows, converted the same way.
     */
    public void showCodeAttribute(CodeAttribute ca)
    {
        if (disableCodeAttribute) return;
        
        // Enumerating advances ip, so getCodePos, getOpcode and the other getters describe the
        // instruction just returned.
        InstructionPtr ip = new InstructionPtr(ca.getCode());
        ClassFile cf = ca.getClassFile();
        Enumeration e;
        int ipIndex = 0;

        // Setup instruction index table.
        e = ip.instructions();
        // The array has one slot per code byte, but only slots at instruction starts are filled;
        // all other slots stay 0.
        int[] insIndex = new int[(int) ca.getCodeLength()];
        while (e.hasMoreElements())
        {
            e.nextElement();
            // For example, iload_0 (1 byte), ifeq (3 bytes), return gives insIndex[0]=0,
            // insIndex[1]=1 and insIndex[4]=2.
            insIndex[ip.getCodePos()] = ipIndex++;
        }

        // Print instructions

        e = ip.instructions();

        while (e.hasMoreElements())
        {
            // Print out instruction
            ByteArray inst = new ByteArray((byte[]) e.nextElement());
            // The first argument is ip's own string form of the current instruction; operands
            // follow as a second string argument.
            pw.print("        m.addInst(\"" + ip + "\"");

            // Instructions of length 1 have no operands.

            short opCode = ip.getOpcode();

            // opcLengths comes from ClassFileConstants; a length of 1 means the opcode has no
            // operand bytes.
            if (opcLengths[opCode] == 1)
                pw.println(");");
            else
            {
                // Output parameters

                pw.print(", \"");

                // Byte offset of the current instruction, which is the base that relative branch
                // offsets are added to.
                int codePos = ip.getCodePos();

                // Check for a widened instruction.

                if (ip.isWidened())
                    switch (opCode)
                    {
                    // In widened form, the local variable index is read as an unsigned 16-bit
                    // value at byte 1 of the instruction bytes. The continue then skips the
                    // operand switch below.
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
                        pw.println(inst.readUnsignedShort(1) + "\");");
                        continue;

                    // Widened iinc takes an unsigned 16-bit index followed by a signed 16-bit
                    // increment at byte 3.
                    case OPC_iinc:
                        pw.print(inst.readUnsignedShort(1));
                        pw.println(" " + inst.readShort(3) + "\");");
                        continue;
                    }

                    switch (opCode)
                    {

                    // Read as signed, so an operand byte 0xFF prints as -1.
                    case OPC_bipush:

                        // Get signed value
                        pw.println(inst.readByte(1) + "\");");
                        break;

                    case OPC_sipush:
                        pw.println(inst.readShort(1) + "\");");
                        break;

                    // Plain ldc has a one-byte unsigned constant-pool index; the wider forms below
                    // use two bytes.
                    case OPC_ldc:
                        short idx1 = inst.readUnsignedByte(1);
                        pw.println(opConstant(cf, idx1) + "\");");
                        break;

                    // All of these carry a two-byte unsigned constant-pool index at byte 1,
                    // resolved to text through opConstant.
                    case OPC_ldc2_w:
                    case OPC_ldc_w:

                    case OPC_checkcast:
                    case OPC_instanceof:

                    case OPC_anewarray:
                    case OPC_new:

                    case OPC_invokevirtual:
                    case OPC_invokespecial:
                    case OPC_invokestatic:

                    case OPC_getstatic:
                    case OPC_getfield:
                    case OPC_putstatic:
                    case OPC_putfield:
                        int index = inst.readUnsignedShort(1);
                        pw.println(opConstant(cf, index) + "\");");

                        break;

                    // Non-widened loads, stores and ret take a single unsigned index byte.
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
                        pw.println(inst.readUnsignedByte(1) + "\");");
                        break;

                    // For example, operand bytes 0x01 0xFF print as "1 -1": local 1, increment -1.
                    case OPC_iinc:
                        pw.print(inst.readUnsignedByte(1));
                        pw.println(" " + inst.readByte(2) + "\");");
                        break;

                    // These branches hold a signed 16-bit offset relative to the start of the
                    // instruction.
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

                    // The target's ordinal minus the branch's ordinal. In the earlier example,
                    // ifeq at offset 1 with offset +3 targets byte 4, giving insIndex[4] -
                    // insIndex[1] = 1.
                    int address = inst.readShort(1) + codePos;
                    pw.println((insIndex[address] - insIndex[codePos]) + "\");");
                    break;

                    // The array type code is mapped to a type keyword with a leading space, e.g.
                    // T_INT gives " int". Unknown codes are printed as numbers.
                    case OPC_newarray:
                        int ttype = inst.readUnsignedByte(1);
                        String st = "";

                        switch (ttype)
                        {
                        case T_BOOLEAN:
                            st = " boolean";
                            break;
                        case T_CHAR:
                            st = " char";
                            break;
                        case T_FLOAT:
                            st = " float";
                            break;
                        case T_DOUBLE:
                            st = " double";
                            break;
                        case T_BYTE:
                            st = " byte";
                            break;
                        case T_SHORT:
                            st = " short";
                            break;
                        case T_INT:
                            st = " int";
                            break;
                        case T_LONG:
                            st = " long";
                            break;

                        default:
                            st = " " + ttype;
                        }
                        pw.println(st + "\");");
                        break;

                    // Prints the array class, then the unsigned dimension count from byte 3.
                    case OPC_multianewarray:
                        int idx2 = inst.readUnsignedShort(1);
                        pw.print(opConstant(cf, idx2));
                        pw.println(" " + inst.readUnsignedByte(3) + "\");");
                        break;

                    // Prints the interface method reference, then the unsigned count byte at byte
                    // 3.
                    case OPC_invokeinterface:
                        int idx3 = inst.readUnsignedShort(1);
                        pw.print(opConstant(cf, idx3));
                        pw.println(" " + inst.readUnsignedByte(3) + "\");");
                        break;

                    // Same conversion as the short branches, but with a signed 32-bit offset.
                    case OPC_goto_w:
                    case OPC_jsr_w:

                        address = inst.readInt(1) + codePos;
                        pw.println((insIndex[address] - insIndex[codePos]) + "\");");

                        break;

                    case OPC_ret_w:
                        pw.println(inst.readUnsignedShort(1) + "\");");
                        break;

                    // Prints the default target, low, high, then high - low + 1 targets, all
                    // converted to instruction deltas. For example, low=1 and high=3 print three
                    // targets.
                    case OPC_tableswitch:

                        int low = ip.getLow();
                        int high = ip.getHigh();

                        pw.print((insIndex[ip.getDefault() + codePos] - insIndex[codePos]));
                        pw.print(" " + low + " " + high);

                        int[] offsets = ip.getJumpOffsets();
                        // The jump offsets are stored from index 0, hence i - low.
                        for (int i = low; i <= high; i++)
                            pw.print(" " + (insIndex[offsets[i - low] + codePos] - insIndex[codePos]));
                        pw.println("\");");
                        break;

                    // Prints the default target and the pair count, then each match key as-is with
                    // its target converted to an instruction delta.
                    case OPC_lookupswitch:
                        int npairs = ip.getNPairs();
                        pw.print((insIndex[ip.getDefault() + codePos] - insIndex[codePos]));
                        pw.print(" " + npairs);

                        offsets = ip.getMatchOffsets();
                        // Match keys and offsets are interleaved in one array of 2*npairs entries.
                        // The ++i inside the body moves to the offset, so each loop pass consumes
                        // one pair.
                        for (int i = 0; i < npairs << 1; i++)
                            pw.print(" " + offsets[i] + " " + (insIndex[offsets[++i] + codePos] - insIndex[codePos]));
                        pw.println("\");");
                    }
            }
        }
        
        // exception_table
        Enumeration e2 = ca.exceptionTableEntries();
        // Each entry is {start_pc, end_pc, handler_pc, catch_type}, with the pcs given as byte
        // offsets and converted to instruction ordinals.
        while (e2.hasMoreElements())
        {
            int[] vals = (int[]) e2.nextElement();
            pw.print("        m.addTryBlock(" + insIndex[vals[0]]); // start_pc
            // An end_pc equal to the code length points past the last instruction and is outside
            // insIndex, so it is emitted as -1.
            pw.print(", " + (vals[1] >= insIndex.length ? -1 : insIndex[vals[1]])); // end_pc
            pw.print(", " + insIndex[vals[2]] + ", "); // handler_pc
            // A catch_type of 0 means the handler catches any exception, so the builder gets null
            // instead of a class name.
            if (vals[3] == 0)
                pw.println("null);"); // catch_type
            else
                pw.println("\"" + cf.getConstant(vals[3]).getAtNameIndex() + "\");");
                // catch_type name
        }
        // Stack and local limits are copied unchanged from the Code attribute.
        pw.println("        m.setMaxStack(" + ca.getMaxStack() + ");");
        pw.println("        m.setMaxLocals(" + ca.getMaxLocals() + ");");
    }
    
    /**
     * An empty exception table prints nothing. Otherwise each index is resolved to a class
     * constant and emitted as its own addThrows call.
     */
    public void showExceptionsAttribute(ExceptionsAttribute ea)
    {
        if (disableExceptionsAttribute) return;
        int[] it = ea.getExceptionIndexTable();
        if (it.length == 0) return;

        ClassFile cf = ea.getClassFile();
        for (int i = 0; i < it.length; i++)
            pw.println("        m.addThrows(\"" + cf.getConstant(it[i]).getAtNameIndex() + "\");");
    }
    

    /**
     * Assigns the generated f, which showClassFile declares before the first field, and then emits
     * the optional marker and constant-value calls.
     */
    public void showField(Field f)
    {
        if (disableField) return;
        
        pw.println("        f = cfb.addField(\"" + new AccessFlags(f.getAccessFlags(), false, true) + "\", \"" + f.getAtNameIndex() + "\", \"" + f.getAtSigIndex() + "\");");

        // Print Synthetic, if set
        Attribute a = f.findAttribute("Synthetic");
        if (a != null) 
            pw.println("        f.setAsSynthetic();");
        
        // Print Deprecated, if set
        a = f.findAttribute("Deprecated");
        if (a != null)
            pw.println("        f.setAsDeprecated();");

        // Print the constant value, if set
        ConstantValueAttribute cva = (ConstantValueAttribute) f.findAttribute("ConstantValue");
        // The attribute found under the name ConstantValue is cast to ConstantValueAttribute.
        if (cva != null)
        {
            pw.print("        f.setConstantValue(");
            Constant c = cva.getAtConstantValueIndex();
            // Float, Long and Double values get an f, L or D suffix so they form literals of that
            // type in the generated source. NaN and the infinities are printed as named constants,
            // since they have no numeric literal form.
            switch (c.getTag())
            {
            case CONSTANT_Integer:
            case CONSTANT_String:
                pw.print(c);
                break;

            case CONSTANT_Float:
                float fVal = c.getFloat();
                if (Float.isNaN(fVal))
                    pw.print("Float.NaN");
                else if (fVal == Float.NEGATIVE_INFINITY)
                    pw.print("Float.NEGATIVE_INFINITY");
                else if (fVal == Float.POSITIVE_INFINITY)
                    pw.print("Float.POSITIVE_INFINITY");
                else
                {
                    pw.print(c);
                    pw.print('f');
                }
                break;

            case CONSTANT_Long:
                pw.print(c);
                pw.print('L');
                break;

            case CONSTANT_Double:
                double dVal = c.getDouble();
                if (Double.isNaN(dVal))
                    pw.print("Double.NaN");
                else if (dVal == Double.NEGATIVE_INFINITY)
                    pw.print("Double.NEGATIVE_INFINITY");
                else if (dVal == Double.POSITIVE_INFINITY)
                    pw.print("Double.POSITIVE_INFINITY");
                else
                {
                    pw.print(c);
                    pw.print('D');
                }
                break;
            }
            pw.println(");"); 
        }
    }

    /**
     * Prints the header comment lines.
     */
    private void showInfo()
    {
        // The generated source starts with comment lines, the first of which carries the
        // generation date in the default locale's medium style.
        pw.println("// Output created by BuilderView on " + DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date()));
        pw.println("// mailto:jreyes@mail.example");
        pw.println("// Copyright (c) 1997-Present Jordan Reyes");
    }

    /**
     * Prints the inner class entries.
     */
    public void showInnerClassesAttribute(InnerClassesAttribute ica)
    {
        // Each entry holds four ints: inner class index, outer class index, inner name index and
        // flags. A zero outer or name index is emitted as null.
        if (disableInnerClassesAttribute) return;

        Constant innerClass, outerClass, innerName;
        AccessFlags af;
        int[] entry;
        Enumeration e = ica.classesEntries();
        ClassFile cf = ica.getClassFile();

        while (e.hasMoreElements())
        {
            entry = (int[]) e.nextElement();
            innerClass = cf.getConstant(entry[0]);
            pw.print("        cfb.addInnerClassEntry(\"");
            pw.print(innerClass.getAtNameIndex() + "\", ");

            if (entry[1] == 0)
                pw.print("null, "); // no outer class
            else
            {
                outerClass = cf.getConstant(entry[1]);
                pw.print("\"" + outerClass.getAtNameIndex() + "\", ");
            }
            
            // Output name of inner class
            if (entry[2] == 0)
                pw.print("null, \""); // no inner name
            else
            {
                innerName = cf.getConstant(entry[2]);
                pw.print("\"" + innerName + "\", \"");
            }
            // The word interface is appended directly after the flag text, whose right-hand space
            // is kept in that case and trimmed in all others.
            af = new AccessFlags(entry[3], true, false);
            String aff = af.toString();

            // Hard-code interface
            if (af.isInterface())
                aff += "interface";
            else
                aff = aff.trim(); // remove space on the right

            pw.println(aff + "\");");
        }
    }

    /**
     * Assigns the generated m, then prints the marker calls, then the Code and Exceptions
     * attributes, so every addInst, addTryBlock, setMax and addThrows line targets this method.
     */
    public void showMethod(Method m)
    {
        if (disableMethod) return;
        
        // Print access flags
        pw.println("        m = cfb.addMethod(\"" + new AccessFlags(m.getAccessFlags(), false, true) + "\", \"" + m.getAtNameIndex() + "\", \"" + m.getAtSigIndex() + "\");");
        
        // Print Synthetic, if set
        Attribute a = m.findAttribute("Synthetic");
        if (a != null)
            pw.println("        m.setAsSynthetic();");
        
        // Print Deprecated, if set
        a = m.findAttribute("Deprecated");
        if (a != null)
            pw.println("        m.setAsDeprecated();");
        
        // Output the Code attribute if available.
        
        Attribute a2 = m.findAttribute("Code");
        if (a2 != null) a2.show();
        
        // Output the Exceptions attribute if available.
        a2 = m.findAttribute("Exceptions");
        if (a2 != null) a2.show();
    }


    /**
     * Emits the source file name from the attribute's constant-pool reference as the argument of
     * cfb.setSourceFile.
     */
    public void showSourceFileAttribute(SourceFileAttribute a)
    {
        if (disableSourceFileAttribute) return;

        pw.println("        cfb.setSourceFile(\"" + a.getAtSourceFileIndex() + "\");");
    }


}
