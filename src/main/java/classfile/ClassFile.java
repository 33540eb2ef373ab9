package classfile;

import classfile.util.ByteArray;
import classfile.util.StringUtil;
import classfile.view.ClassFileView;
import classfile.view.Viewable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A Java class file: its constant pool, fields, methods and attributes,
 * as they are read from and written to a <code>.class</code> file.
 * Constant pool references are kept as indices; each <code>getAt…</code>
 * method returns the constant that an index names.
 *
 * <p>The class file, its fields, methods and attributes are shown
 * through the view set by <code>setView</code>.
 */
public class ClassFile implements ReadableWritable, Viewable, ClassFileConstants
  {
    /**
     * The change of the operand stack's depth, in words, made by each
     * opcode up to 207. Field access, invocation and
     * <code>multianewarray</code> depend on their operands.
     */
    private static final int[] stackEffects = {
	 0,  1,  1,  1,  1,  1,  1,  1,  1,  2,  2,  1,  1,  1,  2,  2,  // 0 to 15
	 1,  1,  1,  1,  2,  1,  2,  1,  2,  1,  1,  1,  1,  1,  2,  2,  // 16 to 31
	 2,  2,  1,  1,  1,  1,  2,  2,  2,  2,  1,  1,  1,  1, -1,  0,  // 32 to 47
	-1,  0, -1, -1, -1, -1, -1, -2, -1, -2, -1, -1, -1, -1, -1, -2,  // 48 to 63
	-2, -2, -2, -1, -1, -1, -1, -2, -2, -2, -2, -1, -1, -1, -1, -3,  // 64 to 79
	-4, -3, -4, -3, -3, -3, -3, -1, -2,  1,  1,  1,  2,  2,  2,  0,  // 80 to 95
	-1, -2, -1, -2, -1, -2, -1, -2, -1, -2, -1, -2, -1, -2, -1, -2,  // 96 to 111
	-1, -2, -1, -2,  0,  0,  0,  0, -1, -1, -1, -1, -1, -1, -1, -2,  // 112 to 127
	-1, -2, -1, -2,  0,  1,  0,  1, -1, -1,  0,  0,  1,  1, -1,  0,  // 128 to 143
	-1,  0,  0,  0, -3, -1, -1, -3, -3, -1, -1, -1, -1, -1, -1, -2,  // 144 to 159
	-2, -2, -2, -2, -2, -2, -2,  0,  1,  0, -1, -1, -1, -2, -1, -2,  // 160 to 175
	-1,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  1,  0,  0,  0, -1,  // 176 to 191
	 0,  0, -1, -1,  0,  0, -1, -1,  0,  1,  0,  0,  0,  0,  0,  0   // 192 to 207
    };

    private int minorVersion = 3;
    private int majorVersion = 45;
    /**
     * Written as stored. read keeps it equal to the pool's size, so code that adds constants must
     * also call setCPCount.
     */
    private int cpCount;
    private Vector constantPool = new Vector();
    private int accessFlags;
    private int thisClass;
    private int superClass;
    /**
     * Each count is written as stored, while write loops over the vector. A count must equal its
     * vector's size for the output to read back.
     */
    private int interfacesCount;
    private Vector interfaces = new Vector();
    private int fieldsCount;
    private Vector fields = new Vector();
    private int methodsCount;
    private Vector methods = new Vector();
    private int attributesCount;
    private Vector attributes = new Vector();

    /**
     * The view that <code>show</code> prints through.
     */
    private ClassFileView view;

    /**
     * Constructs an empty class file of version 45.3.
     */
    public ClassFile () { }

    /** Returns the major version. */
    public int getMajorVersion () { return majorVersion; }

    /** Returns the minor version. */
    public int getMinorVersion () { return minorVersion; }

    /** Returns the access flags. */
    public int getAccessFlags () { return accessFlags; }

    /** Sets the access flags. */
    public void setAccessFlags (int flags) { accessFlags = flags; }

    /** Returns the constant pool index of this class. */
    public int getThisClass () { return thisClass; }

    /** Sets the constant pool index of this class. */
    public void setThisClass (int index) { thisClass = index; }

    /** Returns the class constant of this class. */
    public Constant getAtThisClass () { return getConstant(thisClass); }

    /** Returns the constant pool index of the superclass, 0 if none. */
    public int getSuperClass () { return superClass; }

    /** Sets the constant pool index of the superclass. */
    public void setSuperClass (int index) { superClass = index; }

    /**
     * Returns the class constant of the superclass, or <code>null</code>
     * if this class has none.
     */
    public Constant getAtSuperClass () {
	// Index 0 means no superclass and holds null in the pool, so it is not looked up.
	return superClass == 0 ? null : getConstant(superClass);
    }

    /** Returns the constant pool indices of the interfaces, as <code>Integer</code>s. */
    public Vector getInterfaces () { return interfaces; }

    /** Returns the interface count. */
    public int getInterfacesCount () { return interfacesCount; }

    /** Sets the interface count. */
    public void setInterfacesCount (int count) { interfacesCount = count; }

    /** Returns the fields. */
    public Vector getFields () { return fields; }

    /** Returns the field count. */
    public int getFieldsCount () { return fieldsCount; }

    /** Sets the field count. */
    public void setFieldsCount (int count) { fieldsCount = count; }

    /** Returns the methods. */
    public Vector getMethods () { return methods; }

    /** Returns the method count. */
    public int getMethodsCount () { return methodsCount; }

    /** Sets the method count. */
    public void setMethodsCount (int count) { methodsCount = count; }

    /** Returns the attributes of the class. */
    public Vector getAttributes () { return attributes; }

    /** Returns the attribute count of the class. */
    public int getAttributesCount () { return attributesCount; }

    /** Sets the attribute count of the class. */
    public void setAttributesCount (int count) { attributesCount = count; }

    /** Sets the constant pool count, one more than the last index. */
    public void setCPCount (int count) { cpCount = count; }

    /**
     * Returns the constant pool; element i is the constant at index i,
     * and index 0 and the index after a long or double are
     * <code>null</code>.
     */
    public Vector getConstantPool () { return constantPool; }

    /**
     * Returns the constant at the given constant pool index.
     */
    public Constant getConstant (int index) {
	// Index 0 and the slot after a long or double give null. An index at or past the pool's size
	// throws ArrayIndexOutOfBoundsException.
	return (Constant) constantPool.elementAt(index);
    }

    /**
     * Returns the class attribute with the given name, or
     * <code>null</code>.
     */
    public Attribute findAttribute (String name) {
	return ClassFile.findAttribute(attributes, name);
    }

    /**
     * Sets the view that <code>show</code> prints through.
     */
    public void setView (ClassFileView view) { this.view = view; }

    /**
     * Shows this class file through its view.
     */
    public void show () { view.showClassFile(this); }

    /**
     * Reads a whole class file.
     *
     * @exception ClassFileFormatException if the magic number or a
     * constant pool tag is wrong
     */
    public void read (DataInput in) throws IOException {
	// A wrong magic number throws before any field changes. A failure further on leaves the object
	// partly replaced.
	if (in.readInt() != 0xCAFEBABE)
	    throw new ClassFileFormatException("Bad magic number");
	minorVersion = in.readUnsignedShort();
	majorVersion = in.readUnsignedShort();
	cpCount = in.readUnsignedShort();
	// A fresh vector sized to cpCount leaves index 0 and each slot after a long or double null.
	// write skips exactly those nulls.
	constantPool = new Vector();
	constantPool.setSize(cpCount);
	for (int i = 1; i < cpCount; i++) {
	    Constant c = new Constant(in.readUnsignedByte());
	    c.read(in);
	    constantPool.setElementAt(c, i);
	    // a long or double takes two entries
	    if (c.tag == CONSTANT_Long || c.tag == CONSTANT_Double)
		i++;
	}
	// The pool must be complete from here on, since fields, methods and attributes resolve their
	// attribute names through it.
	accessFlags = in.readUnsignedShort();
	thisClass = in.readUnsignedShort();
	superClass = in.readUnsignedShort();
	interfacesCount = in.readUnsignedShort();
	interfaces = new Vector();
	for (int i = 0; i < interfacesCount; i++)
	    interfaces.addElement(new Integer(in.readUnsignedShort()));
	fieldsCount = in.readUnsignedShort();
	fields = new Vector();
	for (int i = 0; i < fieldsCount; i++)
	    fields.addElement(new Field().read(in));
	methodsCount = in.readUnsignedShort();
	methods = new Vector();
	for (int i = 0; i < methodsCount; i++)
	    methods.addElement(new Method().read(in));
	attributesCount = in.readUnsignedShort();
	attributes = readAttributes(in, attributesCount);
    }

    /**
     * Returns the size in bytes of this class file when it is written.
     */
    public long size () {
	// Measures by writing the whole file into memory, so each call costs a full write that
	// re-encodes every attribute.
	ByteArrayOutputStream b = new ByteArrayOutputStream();
	try {
	    write(new DataOutputStream(b));
	} catch (IOException e) {
	    // An IOException here, such as writeUTF's for text over 65535 encoded bytes, is rethrown
	    // as ClassFileFormatException. That type is unchecked, since size declares no throws.
	    throw new ClassFileFormatException(e.toString());
	}
	return b.size();
    }

    /**
     * Writes this class file.
     */
    public void write (DataOutput out) throws IOException {
	out.writeInt(0xCAFEBABE);
	out.writeShort(minorVersion);
	out.writeShort(majorVersion);
	out.writeShort(cpCount);
	// Only non-null entries are written, so index 0 and the slot after a long or double take no
	// bytes.
	for (int i = 1; i < constantPool.size(); i++)
	    if (constantPool.elementAt(i) != null)
		getConstant(i).write(out);
	out.writeShort(accessFlags);
	out.writeShort(thisClass);
	out.writeShort(superClass);
	out.writeShort(interfacesCount);
	for (int i = 0; i < interfaces.size(); i++)
	    out.writeShort(((Integer) interfaces.elementAt(i)).intValue());
	out.writeShort(fieldsCount);
	for (int i = 0; i < fields.size(); i++)
	    ((Member) fields.elementAt(i)).write(out);
	out.writeShort(methodsCount);
	for (int i = 0; i < methods.size(); i++)
	    ((Member) methods.elementAt(i)).write(out);
	writeAttributes(out, attributesCount, attributes);
    }

    /**
     * Creates an attribute of the class that stands for the given
     * attribute name; an attribute of an unknown name keeps its bytes.
     */
    protected Attribute newAttribute (String name) {
	// Names are matched wherever the attribute sits, so even a class attribute named Code is
	// parsed as a CodeAttribute. An unlisted name keeps its bytes unchanged through read and
	// write.
	if (name.equals("SourceFile"))
	    return this.new SourceFileAttribute();
	else if (name.equals("ConstantValue"))
	    return this.new ConstantValueAttribute();
	else if (name.equals("Code"))
	    return this.new CodeAttribute();
	else if (name.equals("Exceptions"))
	    return this.new ExceptionsAttribute();
	else if (name.equals("LineNumberTable"))
	    return this.new LineNumberTableAttribute();
	else if (name.equals("LocalVariableTable"))
	    return this.new LocalVariableTableAttribute();
	else if (name.equals("InnerClasses"))
	    return this.new InnerClassesAttribute();
	else if (name.equals("Synthetic"))
	    return this.new SyntheticAttribute();
	else if (name.equals("Deprecated"))
	    return this.new DeprecatedAttribute();
	else
	    return this.new Attribute();
    }

    /**
     * Reads <code>count</code> attributes.
     */
    private Vector readAttributes (DataInput in, int count) throws IOException {
	Vector v = new Vector();
	for (int i = 0; i < count; i++) {
	    int nameIndex = in.readUnsignedShort();
	    // nameIndex must name a Utf8 constant. Index 0 or an entry of another kind gives a
	    // NullPointerException.
	    Attribute a = newAttribute(getConstant(nameIndex).getBytes());
	    a.setNameIndex(nameIndex);
	    // The length is read as a signed int, so a value of 2^31 or more is negative and the
	    // allocation throws NegativeArraySizeException.
	    byte[] info = new byte[in.readInt()];
	    in.readFully(info);
	    // setInfo parses the bytes into the subclass's parts. Bytes past what readInfo reads are
	    // not kept, so a later write can be shorter.
	    a.setInfo(info);
	    v.addElement(a);
	}
	return v;
    }

    /**
     * Writes an attribute count and the attributes.
     */
    private static void writeAttributes (DataOutput out, int count, Vector v)
	throws IOException {
	out.writeShort(count);
	// Writes every element, while the count written is the one passed in.
	for (int i = 0; i < v.size(); i++)
	    ((Attribute) v.elementAt(i)).write(out);
    }

    /**
     * Returns the attribute in <code>v</code> with the given name, or
     * <code>null</code>.
     */
    private static Attribute findAttribute (Vector v, String name) {
	for (int i = 0; i < v.size(); i++) {
	    Attribute a = (Attribute) v.elementAt(i);
	    // Names compare exactly, and the first match wins when a name repeats.
	    if (a.getAtNameIndex().getBytes().equals(name))
		return a;
	}
	return null;
    }

    /**
     * Reads a table of unsigned shorts: the number of entries, then
     * <code>width</code> shorts for each entry.
     */
    private static int[] readTable (DataInput in, int width) throws IOException {
	// A LineNumberTable with a count of 3 and width 2 reads 6 shorts.
	int[] table = new int[in.readUnsignedShort() * width];
	for (int i = 0; i < table.length; i++)
	    table[i] = in.readUnsignedShort();
	return table;
    }

    /**
     * Writes a table that <code>readTable</code> reads.
     */
    private static void writeTable (DataOutput out, int[] table, int width)
	throws IOException {
	// table.length should be a multiple of width. The count written is rounded down, but every
	// short is still written.
	out.writeShort(table.length / width);
	for (int i = 0; i < table.length; i++)
	    out.writeShort(table[i]);
    }

    /**
     * Returns the entries of a flat table, one <code>int[width]</code>
     * for each.
     */
    private static Enumeration entries (int[] table, int width) {
	Vector v = new Vector();
	// A trailing part shorter than width is left out.
	for (int i = 0; i + width <= table.length; i += width) {
	    int[] entry = new int[width];
	    System.arraycopy(table, i, entry, 0, width);
	    v.addElement(entry);
	}
	return v.elements();
    }

    /**
     * Returns the words that a value of the given type descriptor takes:
     * 2 for long and double, 0 for void, else 1.
     */
    protected static int slots (String sig) {
	// "Ljava/lang/String;" or "[J" gives 1, since only a bare J or D takes two words.
	if (sig.equals("J") || sig.equals("D"))
	    return 2;
	return sig.equals("V") ? 0 : 1;
    }

    /**
     * An entry of the constant pool.
     */
    public class Constant
      {
	/**
	 * The identifier that a class file builder gives this constant.
	 */
	public int ID;

	private short tag;
	private int intValue;
	private float floatValue;
	private long longValue;
	private double doubleValue;
	private String bytes;

	/**
	 * The name, class or string index; the second index is the
	 * signature or name-and-type index.
	 */
	private int index1, index2;

	/**
	 * Constructs a constant with the given tag and no data yet.
	 */
	public Constant (int tag) { this.tag = (short) tag; }

	/** Returns the tag. */
	public short getTag () { return tag; }

	/** Returns the value of an integer constant. */
	public int getInteger () { return intValue; }

	/** Sets the value of an integer constant. */
	public void setInteger (int value) { intValue = value; }

	/** Returns the value of a float constant. */
	public float getFloat () { return floatValue; }

	/** Sets the value of a float constant. */
	public void setFloat (float value) { floatValue = value; }

	/** Returns the value of a long constant. */
	public long getLong () { return longValue; }

	/** Sets the value of a long constant. */
	public void setLong (long value) { longValue = value; }

	/** Returns the value of a double constant. */
	public double getDouble () { return doubleValue; }

	/** Sets the value of a double constant. */
	public void setDouble (double value) { doubleValue = value; }

	/** Returns the text of a UTF8 constant. */
	public String getBytes () { return bytes; }

	/** Sets the text of a UTF8 constant. */
	public void setBytes (String text) { bytes = text; }

	/** Returns the text of a UTF8 constant with its special characters escaped. */
	public String getProcessedBytes () { return StringUtil.processString(bytes); }

	/** Returns the name index of a class or name-and-type constant. */
	public int getNameIndex () { return index1; }

	/** Sets the name index of a class or name-and-type constant. */
	public void setNameIndex (int index) { index1 = index; }

	/** Returns the constant that the name index names. */
	public Constant getAtNameIndex () { return getConstant(index1); }

	/** Returns the signature index of a name-and-type constant. */
	public int getSigIndex () { return index2; }

	/** Sets the signature index of a name-and-type constant. */
	public void setSigIndex (int index) { index2 = index; }

	/** Returns the constant that the signature index names. */
	public Constant getAtSigIndex () { return getConstant(index2); }

	/** Returns the class index of a field, method or interface method reference. */
	public int getClassIndex () { return index1; }

	/** Sets the class index of a field, method or interface method reference. */
	public void setClassIndex (int index) { index1 = index; }

	/** Returns the constant that the class index names. */
	public Constant getAtClassIndex () { return getConstant(index1); }

	/** Returns the name-and-type index of a reference. */
	public int getNameAndTypeIndex () { return index2; }

	/** Sets the name-and-type index of a reference. */
	public void setNameAndTypeIndex (int index) { index2 = index; }

	/** Returns the constant that the name-and-type index names. */
	public Constant getAtNameAndTypeIndex () { return getConstant(index2); }

	/** Returns the UTF8 index of a string constant. */
	public int getStringIndex () { return index1; }

	/** Sets the UTF8 index of a string constant. */
	public void setStringIndex (int index) { index1 = index; }

	/** Returns the constant that the string index names. */
	public Constant getAtStringIndex () { return getConstant(index1); }

	/**
	 * Reads the data that follows the tag.
	 *
	 * @exception ClassFileFormatException if the tag is unknown
	 */
	void read (DataInput in) throws IOException {
	    switch (tag) {
	    // readUTF reads a two-byte length and then modified UTF-8, which is how a Utf8 constant is
	    // stored.
	    case CONSTANT_Utf8: bytes = in.readUTF(); break;
	    case CONSTANT_Integer: intValue = in.readInt(); break;
	    case CONSTANT_Float: floatValue = in.readFloat(); break;
	    case CONSTANT_Long: longValue = in.readLong(); break;
	    case CONSTANT_Double: doubleValue = in.readDouble(); break;
	    case CONSTANT_Class:
	    case CONSTANT_String: index1 = in.readUnsignedShort(); break;
	    case CONSTANT_Fieldref:
	    case CONSTANT_Methodref:
	    case CONSTANT_InterfaceMethodref:
	    case CONSTANT_NameAndType:
		index1 = in.readUnsignedShort();
		index2 = in.readUnsignedShort();
		break;
	    default:
		// An unknown tag stops reading, since the length of its data cannot be known.
		throw new ClassFileFormatException("Unknown constant tag: " + tag);
	    }
	}

	/**
	 * Writes the tag and the data.
	 */
	void write (DataOutput out) throws IOException {
	    out.writeByte(tag);
	    switch (tag) {
	    // writeUTF throws UTFDataFormatException if the text encodes to more than 65535 bytes.
	    case CONSTANT_Utf8: out.writeUTF(bytes); break;
	    case CONSTANT_Integer: out.writeInt(intValue); break;
	    case CONSTANT_Float: out.writeFloat(floatValue); break;
	    case CONSTANT_Long: out.writeLong(longValue); break;
	    case CONSTANT_Double: out.writeDouble(doubleValue); break;
	    case CONSTANT_Class:
	    case CONSTANT_String: out.writeShort(index1); break;
	    // Covers the four two-index tags, and gives any other tag two shorts as well.
	    default:
		out.writeShort(index1);
		out.writeShort(index2);
	    }
	}

	/**
	 * Returns the value: the text of a UTF8 constant, the number of a
	 * numeric one, the name of a class (with '.' between packages), a
	 * string as a quoted Java literal, the parts of a reference or a
	 * name-and-type.
	 */
	public String toString () {
	    switch (tag) {
	    case CONSTANT_Utf8: return bytes;
	    case CONSTANT_Integer: return String.valueOf(intValue);
	    case CONSTANT_Float: return String.valueOf(floatValue);
	    case CONSTANT_Long: return String.valueOf(longValue);
	    case CONSTANT_Double: return String.valueOf(doubleValue);
	    // "java/lang/Object" becomes "java.lang.Object".
	    case CONSTANT_Class: return getAtNameIndex().getBytes().replace('/', '.');
	    case CONSTANT_String: return '"' + getAtStringIndex().getProcessedBytes() + '"';
	    case CONSTANT_NameAndType: return getAtNameIndex() + " " + getAtSigIndex();
	    // A Methodref to Object's constructor prints as "java.lang.Object.<init> ()V".
	    default: return getAtClassIndex() + "." + getAtNameAndTypeIndex();
	    }
	}
      }

    /**
     * What fields and methods have in common.
     */
    abstract class Member implements Viewable
      {
	private int accessFlags;
	private int nameIndex;
	private int sigIndex;
	private int attributesCount;
	private Vector attributes = new Vector();

	/** Returns the access flags. */
	public int getAccessFlags () { return accessFlags; }

	/** Sets the access flags. */
	public void setAccessFlags (int flags) { accessFlags = flags; }

	/** Returns the name index. */
	public int getNameIndex () { return nameIndex; }

	/** Sets the name index. */
	public void setNameIndex (int index) { nameIndex = index; }

	/** Returns the name constant. */
	public Constant getAtNameIndex () { return getConstant(nameIndex); }

	/** Returns the descriptor index. */
	public int getSigIndex () { return sigIndex; }

	/** Sets the descriptor index. */
	public void setSigIndex (int index) { sigIndex = index; }

	/** Returns the descriptor constant. */
	public Constant getAtSigIndex () { return getConstant(sigIndex); }

	/** Returns the attributes. */
	public Vector getAttributes () { return attributes; }

	/** Returns the attribute count. */
	public int getAttributesCount () { return attributesCount; }

	/** Sets the attribute count. */
	public void setAttributesCount (int count) { attributesCount = count; }

	/** Returns the attribute with the given name, or <code>null</code>. */
	public Attribute findAttribute (String name) {
	    return ClassFile.findAttribute(attributes, name);
	}

	/**
	 * Reads in the file's order: flags, name, descriptor, then attributes. It returns this so a
	 * new member can be added as it is read.
	 */
	Member read (DataInput in) throws IOException {
	    accessFlags = in.readUnsignedShort();
	    nameIndex = in.readUnsignedShort();
	    sigIndex = in.readUnsignedShort();
	    attributesCount = in.readUnsignedShort();
	    attributes = readAttributes(in, attributesCount);
	    return this;
	}

	/**
	 * The stored attributesCount is written, not the vector's size.
	 */
	void write (DataOutput out) throws IOException {
	    out.writeShort(accessFlags);
	    out.writeShort(nameIndex);
	    out.writeShort(sigIndex);
	    writeAttributes(out, attributesCount, attributes);
	}
      }

    /**
     * A field.
     */
    public class Field extends Member
      {
	/** Shows this field through the class file's view. */
	public void show () { view.showField(this); }
      }

    /**
     * A method.
     */
    public class Method extends Member
      {
	/** Shows this method through the class file's view. */
	public void show () { view.showMethod(this); }
      }

    /**
     * An attribute. This class keeps the bytes of an attribute whose
     * name it does not know; its subclasses keep their parts and make
     * their bytes from them.
     */
    public class Attribute implements Viewable
      {
	private int nameIndex;
	private byte[] info = new byte[0];

	/** Returns the name index. */
	public int getNameIndex () { return nameIndex; }

	/** Sets the name index. */
	public void setNameIndex (int index) { nameIndex = index; }

	/** Returns the name constant. */
	public Constant getAtNameIndex () { return getConstant(nameIndex); }

	/** Returns the class file this attribute belongs to. */
	public ClassFile getClassFile () { return ClassFile.this; }

	/** Returns the length of the attribute's bytes. */
	public long getLength () { return getInfo().length; }

	/**
	 * Returns the attribute's bytes, without its name index and length.
	 */
	public byte[] getInfo () {
	    // The bytes are rebuilt from the parts on every call, so for a known attribute they follow
	    // any later setter.
	    ByteArrayOutputStream b = new ByteArrayOutputStream();
	    try {
		writeInfo(new DataOutputStream(b));
	    } catch (IOException e) {
		throw new ClassFileFormatException(e.toString());
	    }
	    return b.toByteArray();
	}

	/**
	 * Sets the attribute's bytes, without its name index and length.
	 *
	 * @exception ClassFileFormatException if they end too soon
	 */
	public void setInfo (byte[] info) {
	    try {
		readInfo(new DataInputStream(new ByteArrayInputStream(info)), info.length);
	    } catch (IOException e) {
		// The stream is in memory, so an IOException here comes from the bytes running out.
		throw new ClassFileFormatException("Attribute too short: " + e);
	    }
	}

	/** Shows this attribute through the class file's view. */
	public void show () { view.showAttribute(this); }

	/** Reads the attribute's parts from its bytes. */
	void readInfo (DataInput in, int length) throws IOException {
	    // Only the base class keeps raw bytes. Subclasses replace this and writeInfo with their
	    // parts.
	    info = new byte[length];
	    in.readFully(info);
	}

	/** Writes the attribute's bytes from its parts. */
	void writeInfo (DataOutput out) throws IOException { out.write(info); }

	void write (DataOutput out) throws IOException {
	    // The length comes from the rebuilt bytes, so it always matches the bytes that follow it.
	    byte[] b = getInfo();
	    out.writeShort(nameIndex);
	    out.writeInt(b.length);
	    out.write(b);
	}
      }

    /**
     * An attribute that is one constant pool index.
     */
    class IndexAttribute extends Attribute
      {
	int index;

	/**
	 * Reads one index and ignores length. Any further bytes are not kept.
	 */
	void readInfo (DataInput in, int length) throws IOException {
	    index = in.readUnsignedShort();
	}

	void writeInfo (DataOutput out) throws IOException { out.writeShort(index); }
      }

    /**
     * An attribute that is a table of unsigned shorts, <code>width</code>
     * to an entry.
     */
    class TableAttribute extends Attribute
      {
	private int width;
	int[] table = new int[0];

	TableAttribute (int width) { this.width = width; }

	Enumeration entries () { return ClassFile.entries(table, width); }

	void readInfo (DataInput in, int length) throws IOException {
	    table = readTable(in, width);
	}

	void writeInfo (DataOutput out) throws IOException {
	    writeTable(out, table, width);
	}
      }

    /**
     * The SourceFile attribute.
     */
    public class SourceFileAttribute extends IndexAttribute
      {
	/** Returns the index of the source file name. */
	public int getSourceFileIndex () { return index; }

	/** Sets the index of the source file name. */
	public void setSourceFileIndex (int i) { index = i; }

	/** Returns the source file name constant. */
	public Constant getAtSourceFileIndex () { return getConstant(index); }

	public void show () { view.showSourceFileAttribute(this); }
      }

    /**
     * The ConstantValue attribute of a field.
     */
    public class ConstantValueAttribute extends IndexAttribute
      {
	/** Returns the index of the value. */
	public int getConstantValueIndex () { return index; }

	/** Sets the index of the value. */
	public void setConstantValueIndex (int i) { index = i; }

	/** Returns the value constant. */
	public Constant getAtConstantValueIndex () { return getConstant(index); }

	public void show () { view.showConstantValueAttribute(this); }
      }

    /**
     * The Exceptions attribute of a method: the classes it throws.
     */
    public class ExceptionsAttribute extends TableAttribute
      {
	public ExceptionsAttribute () { super(1); }

	/** Returns the class indices. */
	public int[] getExceptionIndexTable () { return table; }

	/** Sets the class indices. */
	public void setExceptionIndexTable (int[] t) { table = t; }

	/** Returns one <code>int[1]</code> for each class. */
	public Enumeration EITEntries () { return entries(); }

	public void show () { view.showExceptionsAttribute(this); }
      }

    /**
     * The InnerClasses attribute: inner class, outer class, simple name
     * and access flags for each entry.
     */
    public class InnerClassesAttribute extends TableAttribute
      {
	public InnerClassesAttribute () { super(4); }

	/** Returns the entries, four ints each. */
	public int[] getClasses () { return table; }

	/** Sets the entries, four ints each. */
	public void setClasses (int[] t) { table = t; }

	/** Returns one <code>int[4]</code> for each entry. */
	public Enumeration classesEntries () { return entries(); }

	public void show () { view.showInnerClassesAttribute(this); }
      }

    /**
     * The LineNumberTable attribute: pc and line for each entry.
     */
    public class LineNumberTableAttribute extends TableAttribute
      {
	public LineNumberTableAttribute () { super(2); }

	/** Returns the entries, two ints each. */
	public int[] getLNT () { return table; }

	/** Returns one <code>int[2]</code> for each entry. */
	public Enumeration LNTEntries () { return entries(); }

	public void show () { view.showLineNumberTableAttribute(this); }
      }

    /**
     * The LocalVariableTable attribute: start pc, length, name index,
     * signature index and slot for each entry.
     */
    public class LocalVariableTableAttribute extends TableAttribute
      {
	public LocalVariableTableAttribute () { super(5); }

	/** Returns the entries, five ints each. */
	public int[] getLVT () { return table; }

	/** Returns one <code>int[5]</code> for each entry. */
	public Enumeration LVTEntries () { return entries(); }

	public void show () { view.showLocalVariableTableAttribute(this); }
      }

    /**
     * The Synthetic attribute.
     */
    public class SyntheticAttribute extends Attribute
      {
	/**
	 * Keeps whatever bytes it was read with, as a plain Attribute does.
	 */
	public void show () { view.showSyntheticAttribute(this); }
      }

    /**
     * The Deprecated attribute.
     */
    public class DeprecatedAttribute extends Attribute
      {
	public void show () { view.showDeprecatedAttribute(this); }
      }

    /**
     * The Code attribute of a method.
     */
    public class CodeAttribute extends Attribute
      {
	private int maxStack;
	private int maxLocals;
	private byte[] code = new byte[0];
	private int[] exceptionTable = new int[0];
	private Vector attributes = new Vector();

	/** Returns the code bytes. */
	public byte[] getCode () { return code; }

	/** Sets the code bytes. */
	public void setCode (byte[] code) { this.code = code; }

	/** Returns the number of code bytes. */
	public long getCodeLength () { return code.length; }

	/** Returns max_stack. */
	public int getMaxStack () { return maxStack; }

	/** Sets max_stack. */
	public void setMaxStack (int n) { maxStack = n; }

	/** Returns max_locals. */
	public int getMaxLocals () { return maxLocals; }

	/** Sets max_locals. */
	public void setMaxLocals (int n) { maxLocals = n; }

	/**
	 * Returns the exception table: start pc, end pc, handler pc and
	 * catch type index for each entry.
	 */
	public int[] getExceptionTable () { return exceptionTable; }

	/** Sets the exception table, four ints for each entry. */
	public void setExceptionTable (int[] t) { exceptionTable = t; }

	/** Returns one <code>int[4]</code> for each exception table entry. */
	public Enumeration exceptionTableEntries () { return entries(exceptionTable, 4); }

	/** Returns the attribute of the code with the given name, or <code>null</code>. */
	public Attribute findAttribute (String name) {
	    return ClassFile.findAttribute(attributes, name);
	}

	/**
	 * Returns the greatest depth of the operand stack, in words, over
	 * every path through the code from its start and from each
	 * exception handler. Field and method references are looked up in
	 * the constant pool.
	 */
	public int calcMaxStack () {
	    // the depth before each pc, -1 where no path has reached yet
	    int[] depth = new int[code.length];
	    // pc 0 keeps the default 0 as the method's entry. An empty code array has nothing to visit
	    // and gives 0.
	    for (int i = 1; i < depth.length; i++)
		depth[i] = -1;
	    // A handler starts with the thrown exception as its only stack word.
	    for (int i = 0; i < exceptionTable.length; i += 4)
		depth[exceptionTable[i + 2]] = 1;
	    int max = 0;
	    InstructionPtr iP = new InstructionPtr(code);
	    boolean changed = true;
	    // Passes repeat until one marks no new pc. Each pass that goes on marks at least one pc,
	    // so there are at most code.length + 1 passes.
	    while (changed) {
		changed = false;
		for (Enumeration e = iP.instructions(); e.hasMoreElements(); ) {
		    ByteArray inst = new ByteArray((byte[]) e.nextElement());
		    int pc = iP.getCodePos(), op = iP.getOpcode();
		    // An instruction not reached yet is skipped in this pass. A later pass visits it once
		    // a branch or fall-through marks it.
		    if (depth[pc] < 0)
			continue;
		    // after is the depth once the instruction has run. The next instruction and every
		    // branch target start from it, so a conditional branch's compared operands are already
		    // popped.
		    int after = depth[pc] + stackEffect(op, inst);
		    max = Math.max(max, after);
		    if (op == OPC_tableswitch) {
			// Switch offsets are relative to the switch's own pc, like every branch offset here.
			int[] jumps = iP.getJumpOffsets();
			for (int i = 0; i < jumps.length; i++)
			    changed |= reach(depth, pc + jumps[i], after);
		    } else if (op == OPC_lookupswitch) {
			int[] pairs = iP.getMatchOffsets();
			// Match values and offsets alternate, so the odd positions hold the offsets.
			for (int i = 1; i < pairs.length; i += 2)
			    changed |= reach(depth, pc + pairs[i], after);
		    }
		    // ifeq to jsr are the conditional jumps, goto and jsr, each with a signed 16-bit
		    // offset at byte 1. goto_w and jsr_w have a 32-bit one. A jsr's target starts from
		    // after, which includes the return address it pushed.
		    if (op == OPC_tableswitch || op == OPC_lookupswitch)
			changed |= reach(depth, pc + iP.getDefault(), after);
		    else if (op >= OPC_ifeq && op <= OPC_jsr || op == OPC_ifnull || op == OPC_ifnonnull)
			changed |= reach(depth, pc + inst.readShort(1), after);
		    else if (op == OPC_goto_w || op == OPC_jsr_w)
			changed |= reach(depth, pc + inst.readInt(1), after);
		    // goto, ret, the switches, the returns and athrow end a path
		    if (op == OPC_goto || op == OPC_goto_w || op >= OPC_ret && op <= 177
			|| op == 191 || op == OPC_ret_w)
			continue;
		    // the subroutine of a jsr returns without its return address
		    boolean jsr = op == OPC_jsr || op == OPC_jsr_w;
		    changed |= reach(depth, pc + inst.length(), jsr ? depth[pc] : after);
		}
	    }
	    return max;
	}

	/**
	 * Marks <code>pc</code> as reached with the given stack depth;
	 * returns true if it had not been reached before.
	 */
	private boolean reach (int[] depth, int pc, int d) {
	    // A pc keeps the depth of the first path that reaches it. Later paths are not compared
	    // with it, and their depth is never checked against the stored one.
	    if (depth[pc] >= 0)
		return false;
	    depth[pc] = d;
	    return true;
	}

	/**
	 * Returns the change of the stack's depth that an instruction makes.
	 */
	private int stackEffect (int op, ByteArray inst) {
	    // getstatic to invokeinterface carry a pool index at byte 1. Its name-and-type gives the
	    // descriptor.
	    if (op >= OPC_getstatic && op <= OPC_invokeinterface) {
		String sig = getConstant(inst.readUnsignedShort(1))
		    .getAtNameAndTypeIndex().getAtSigIndex().getBytes();
		// the words pushed, less the arguments popped
		int n = slots(sig.substring(sig.indexOf(')') + 1));
		for (Enumeration e = new Descriptor(sig, op > OPC_putfield).paramSigs();
		     e.hasMoreElements(); )
		    n -= slots((String) e.nextElement());
		// getfield and the non-static invokes also pop an object reference. putfield pops both the
		// reference and the value.
		switch (op) {
		case OPC_getstatic:
		case OPC_invokestatic: return n;
		case OPC_putstatic: return -n;
		case OPC_putfield: return -n - 1;
		default: return n - 1;
		}
	    }
	    // Pops one count per dimension and pushes the array, so three dimensions give 1 - 3 = -2.
	    if (op == OPC_multianewarray)
		return 1 - inst.readUnsignedByte(3);
	    // Opcodes past the table count as no change.
	    return op < stackEffects.length ? stackEffects[op] : 0;
	}

	/**
	 * Returns the larger of <code>max</code> and one past the highest
	 * local variable slot that the code loads, stores, increments or
	 * returns through; a long or double takes two slots.
	 */
	public int calcMaxLocals (int max) {
	    // Parameters that the code never touches are counted only through max.
	    InstructionPtr iP = new InstructionPtr(code);
	    for (Enumeration e = iP.instructions(); e.hasMoreElements(); ) {
		ByteArray inst = new ByteArray((byte[]) e.nextElement());
		// type: 0 int, 1 long, 2 float, 3 double, 4 reference
		int op = iP.getOpcode(), type, slot;
		// Each group of four covers one type, so lload_2 (32) gives n = 6, type 1 and slot 2, and
		// needs slots 2 and 3.
		if (op >= 26 && op <= 45 || op >= 59 && op <= 78) {
		    // iload_0 to aload_3, istore_0 to astore_3
		    int n = op - (op < 59 ? 26 : 59);
		    type = n / 4;
		    slot = n % 4;
		} else if (op >= OPC_iload && op <= OPC_aload || op >= OPC_istore && op <= OPC_astore
			   || op == OPC_iinc || op == OPC_ret || op == OPC_ret_w) {
		    // iinc, ret and ret_w take one int-sized slot. Otherwise type is the offset from iload
		    // or istore, 0 to 4 as listed above.
		    type = op >= OPC_iinc ? 0 : op - (op < OPC_istore ? OPC_iload : OPC_istore);
		    // Widened instructions and ret_w hold a two-byte index at byte 1. The others hold one
		    // byte.
		    slot = iP.isWidened() || op == OPC_ret_w
			? inst.readUnsignedShort(1) : inst.readUnsignedByte(1);
		} else continue;
		// A long or double at slot s also uses s + 1, so dstore 5 makes max at least 7.
		max = Math.max(max, slot + (type == 1 || type == 3 ? 2 : 1));
	    }
	    return max;
	}

	public void show () { view.showCodeAttribute(this); }

	/**
	 * Nested attributes resolve their names through this class file's pool and are built by the
	 * same newAttribute as class attributes.
	 */
	void readInfo (DataInput in, int length) throws IOException {
	    maxStack = in.readUnsignedShort();
	    maxLocals = in.readUnsignedShort();
	    code = new byte[in.readInt()];
	    in.readFully(code);
	    exceptionTable = readTable(in, 4);
	    attributes = readAttributes(in, in.readUnsignedShort());
	}

	void writeInfo (DataOutput out) throws IOException {
	    out.writeShort(maxStack);
	    out.writeShort(maxLocals);
	    out.writeInt(code.length);
	    out.write(code);
	    writeTable(out, exceptionTable, 4);
	    // The nested count comes from the vector's size, unlike the stored counts that the class
	    // and its members write.
	    writeAttributes(out, attributes.size(), attributes);
	}
      }
  }
