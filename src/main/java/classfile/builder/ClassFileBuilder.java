package classfile.builder;

import classfile.ClassFile;
import classfile.ClassFileConstants;
import classfile.Descriptor;
import classfile.util.ByteVector;
import classfile.util.StringUtil;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * ClassFileBuilder assembles a Java class file in memory.
 * Fields, methods and their instructions are added by name; the
 * constant pool entries they need are created on the fly and turned
 * into real constant pool indices by {@link #resolve()}.
 */
public class ClassFileBuilder extends classfile.ClassFile 
  implements classfile.builder.Resolution, classfile.builder.Commentable {

  // flags for access_flags
  private static Hashtable accessFlagTable = new Hashtable();

  // field descriptors mapped to their appropriate signature characters
  private static Hashtable signatureTable = new Hashtable();

  // opcode mnemonics mapped to their opcodes
  private static Hashtable opcodeTable = new Hashtable();
  
  static {
    // access flag bits as defined by the class file format
    accessFlagTable.put("public", new Integer(ACC_PUBLIC));
    accessFlagTable.put("private", new Integer(ACC_PRIVATE));
    accessFlagTable.put("protected", new Integer(ACC_PROTECTED));
    accessFlagTable.put("static", new Integer(ACC_STATIC));
    accessFlagTable.put("final", new Integer(ACC_FINAL));
    accessFlagTable.put("synchronized", new Integer(ACC_SYNCHRONIZED));
    accessFlagTable.put("volatile", new Integer(ACC_VOLATILE));
    accessFlagTable.put("transient", new Integer(ACC_TRANSIENT));
    accessFlagTable.put("native", new Integer(ACC_NATIVE));
    accessFlagTable.put("interface", new Integer(ACC_INTERFACE));
    accessFlagTable.put("abstract", new Integer(ACC_ABSTRACT));
    // "super" shares bit 32 with "synchronized"; the meaning depends on whether the flags belong
    // to a class or a method.
    accessFlagTable.put("super", new Integer(ACC_SUPER));

    signatureTable.put("void",    new Character('V'));
    signatureTable.put("boolean", new Character('Z'));
    signatureTable.put("byte",    new Character('B'));
    signatureTable.put("char",    new Character('C'));
    signatureTable.put("short",   new Character('S'));
    signatureTable.put("int",     new Character('I'));
    signatureTable.put("long",    new Character('J'));
    signatureTable.put("float",   new Character('F'));
    signatureTable.put("double",  new Character('D'));

    // Only opcodes 0..201 and the two at 254 and 255 are given mnemonics.
    for (int i = 0; i < 202; i++)
      opcodeTable.put(ClassFileConstants.opcNames[i], new Integer(i));
    opcodeTable.put(ClassFileConstants.opcNames[254], new Integer(254));
    opcodeTable.put(ClassFileConstants.opcNames[255], new Integer(255));
  }

  /**
   *  A constant pool manager.
   */
  private ConstantPoolManager cpm;

  /**
   *  The SourceFile.
   */
  private SourceFileAttribute sourceFileAttribute;

  /**
   *  The InnerClasses.
   */
  private InnerClassesAttribute innerClassesAttribute;

  /**
   * The Deprecated attribute.
   */
  private boolean deprecated = false;

  /**
   * The name of the class.
   */
  private String myName;

  /**
   * Should we calculate max stack for every method when
   * we do Resolution?
   */
  private boolean calcMaxStackOnResolve = false;

  /**
   * Should we calculate max locals for every method when
   * we do Resolution?
   */
  private boolean calcMaxLocalsOnResolve = false;

  /**
   * Construct an empty ClassFileBuilder.
   */
  private ClassFileBuilder() {
    super();
    cpm = new ConstantPoolManager(this);
  }

  /**
   * Create a ClassFileBuilder, with the thisClassString filled in.
   *
   * @param name the name of the Java class (like "Foo" or "composite.Test2")
   */
  public ClassFileBuilder(String name) {
    this();
    // A null name is stored as an empty class name, while myName keeps null.
    setThisClass(cpm.createConstantClass((name==null)?"":name).ID);
    myName = name;
  }

  /**
   * Create a ClassFileBuilder, with the access_flags and thisClassString filled in.
   *
   * @param access_flags the modifiers for this class (like "public final")
   * @param name the name of the Java class (like "Foo" or "composite.Test2")
   */
  public ClassFileBuilder(String access_flags,
			  String name) 
    throws classfile.builder.ClassFileBuilderException {

    this(name);
    setAccessFlags(access_flags);
  }

  /**
   * Creates a blank attribute with the given name, adds it to this ClassFileBuilder, and returns it.
   */
  public Attribute addAttribute(String name) {
    this.setAttributesCount(this.getAttributesCount()+1);
    Attribute a = createAttribute(name);
    this.getAttributes().addElement(a);
    return a;
  }

  /**
   *  Sets/overwrites the current comments for this ClassFileBuilder.
   */
  public void addComments(String comments) {

    // Comments are stored once; calling again overwrites the existing attribute.
    Attribute comment = findAttribute("Comments");
    if (comment == null)
      comment = addAttribute("Comments");
    comment.setInfo(StringUtil.stringToUtf8Bytes(comments));
  }

  /**
   * Add the already-complete Field f to this ClassFileBuilder.
   */
  public Field addField(Field f) {
    this.getFields().addElement(f);
    this.setFieldsCount(this.getFieldsCount()+1);
    return f;
   }

  /**
   * Add a new field and return it.
   */
  public Field addField(String access_flags, 
			String name, 
			String descriptor)
    throws classfile.builder.ClassFileBuilderException {

    return addField(new Field(access_flags, name, descriptor));
  }
  
  /**
   * Add a new field and return it.
   *
   * @param access_flags the modifiers for this field (like "public static final")
   * @param name the name of this field
   * @param descriptor the type part of the field
   * @param value the initial value of this field.
   */
  public Field addField(String access_flags, 
			String name, 
			String descriptor, 
			double value) 
    throws classfile.builder.ClassFileBuilderException {

    Field f = addField(access_flags, name, descriptor);
    f.setConstantValue(value);
    return f;
  }

  /**
   * Add a new field and return it.
   *
   * @param access_flags the modifiers for this field (like "public static final")
   * @param name the name of this field
   * @param descriptor the type part of the field
   * @param value the initial value of this field.
   */
   public Field addField(String access_flags, 
			 String name, 
			 String descriptor, 
			 float value)
    throws classfile.builder.ClassFileBuilderException {

    Field f = addField(access_flags, name, descriptor);
    f.setConstantValue(value);
    return f;
  }

  /**
   * Add a new field and return it.
   *
   * @param access_flags the modifiers for this field (like "public static final")
   * @param name the name of this field
   * @param descriptor the type part of the field
   * @param value the initial value of this field.
   */
  public Field addField(String access_flags, 
			String name, 
			String descriptor, 
			int value)
    throws classfile.builder.ClassFileBuilderException {

    Field f = addField(access_flags, name, descriptor);
    f.setConstantValue(value);
    return f;
  }


  /**
   * Add a new field and return it.
   *
   * @param access_flags the modifiers for this field (like "public static final")
   * @param name the name of this field
   * @param descriptor the type part of the field
   * @param value the initial value of this field.
   */
  public Field addField(String access_flags, 
			String name, 
			String descriptor, 
			long value)
    throws classfile.builder.ClassFileBuilderException {

    Field f = addField(access_flags, name, descriptor);
    f.setConstantValue(value);
    return f;
  }

  /**
   * Add a new field and return it.
   *
   * @param access_flags the modifiers for this field (like "public static final")
   * @param name the name of this field
   * @param descriptor the type part of the field
   * @param value the initial value of this field.
   */
  public Field addField(String access_flags, 
			String name, 
			String descriptor, 
			String value)
    throws classfile.builder.ClassFileBuilderException {

    Field f = addField(access_flags, name, descriptor);
    f.setConstantValue(value);
    return f;
  }

  /**
   * Add a new field and return it.
   *
   * @param access_flags the modifiers for this field (like "public static final")
   * @param name the name of this field
   * @param descriptor the type part of the field
   * @param value the initial value of this field.
   */
  public Field addField(String access_flags, 
			String name, 
			String descriptor, 
			boolean value) 
    throws classfile.builder.ClassFileBuilderException {

    Field f = addField(access_flags, name, descriptor);
    f.setConstantValue(value);
    return f;
  }

  /**
   * Add part of the "implements xxx yyy" line of a Java source file.
   *
   * @param interface_name the name of the interface the class 
   * implements (like "java/lang/Runnable").
   */
  public void addImplements(String interface_name) {

    if (interface_name == null)
      interface_name = "";
    Constant c = cpm.createConstantClass(interface_name);
    this.getInterfaces().addElement(new Integer(c.ID));
    this.setInterfacesCount(this.getInterfacesCount()+1);
  }

  /**
   * Add an inner class entry.
   *
   * @param inner_name the name of the inner class (like "Foo$Bar")
   * @param outer_name the name of the outer class (like "Baz"); 
   * may be null or empty.
   * @param inner_simple the simple name of the inner class (like "Bar");
   * may be null or empty.
   * @param access_flags the modifiers for this inner class (like "public final")
   */
  public void addInnerClassEntry(String inner_name,
				 String outer_name,
				 String inner_simple,
				 String access_flags)
    throws classfile.builder.ClassFileBuilderException { 

    if (innerClassesAttribute==null) {
      innerClassesAttribute = (InnerClassesAttribute) addAttribute("InnerClasses");
    }

    int[] classes = innerClassesAttribute.getClasses();
    int oldlength = classes.length;
    // Each inner class entry takes four ints: inner, outer, simple name and flags. Omitted outer
    // or simple name entries stay 0, which means absent.
    int[] newclasses = new int[oldlength+4];
    System.arraycopy(classes, 0, 
		     newclasses, 0, oldlength);

    newclasses[oldlength+0] = cpm.createConstantClass(inner_name).ID;

    if (outer_name == null || outer_name.equals(""))
      ;
    else
      newclasses[oldlength+1] = cpm.createConstantClass(outer_name).ID;
    if (inner_simple == null || inner_simple.equals(""))
      ;
    else
      newclasses[oldlength+2] = cpm.createConstantUtf8(inner_simple).ID;
    newclasses[oldlength+3] = parseAccessFlags(access_flags);
    innerClassesAttribute.setClasses(newclasses);
  }

  /**
   * Add the already-complete m to this ClassFileBuilder.
   */
  public Method addMethod(Method m) {
    this.getMethods().addElement(m);
    this.setMethodsCount(this.getMethodsCount()+1);
    return m;
  }

  /**
   * Add a new method and return it.
   */
  public Method addMethod(String access_flags,
			  String name,
			  String descriptor)
    throws classfile.builder.ClassFileBuilderException {

    Method m = new Method(access_flags, name, descriptor);
    return addMethod(m);
  }

  /**
   * When set to true, max locals is calculated for every method
   * when this class is resolved.
   *
   * @param calc if true, calc max locals when resolve() is done
   */
  public void calcMaxLocalsOnResolve(boolean calc) {
    calcMaxLocalsOnResolve = calc;
  }

  /**
   * When set to true, max stack is calculated for every method
   * when this class is resolved.
   *
   * @param calc if true, calc max stack when resolve() is done
   */
  public void calcMaxStackOnResolve(boolean calc) {
    calcMaxStackOnResolve = calc;
  }

  /**
   * Create an Attribute with the given name.
   * This is the factory method for all Attribute creation.
   */
  private Attribute createAttribute(String name) {

    Attribute ainfo = newAttribute(name);
    ainfo.setNameIndex(cpm.createConstantUtf8(name).ID);
    return ainfo;
  }

  /**
   * Returns the constant with the given index. Before resolve() the
   * constant pool is empty and indices are constant identifiers, which
   * the constant pool manager looks up.
   */
  public Constant getConstant(int index) {
    return getConstantPool().isEmpty() ? cpm.findConstant(index) : super.getConstant(index);
  }

  /**
   *  Returns the name of this class.
   */
  public String getName() {
    return myName;
  }

  /**
   * Parse the access flags from the given String.
   * The format of this access_flags should be of the form:
   * <pre>   "public static final"   </pre>
   * @return the ints which that String represents
   */
  public static int parseAccessFlags(String access_flags) 
    throws classfile.builder.ClassFileBuilderException {

    int retval = 0;
    StringTokenizer st = new StringTokenizer(access_flags);
    while (st.hasMoreTokens()) {
      String flag = st.nextToken();
      Integer acc =
	(Integer) accessFlagTable.get(flag);
      if (acc == null)
	throw new classfile.builder.ClassFileBuilderException("Undefined access flag: " + flag);
      retval |= acc.intValue();
    }
    return retval;
  }

  /**
   * Gets a field type as an signature String.
   * The parameter 'clazz' should be in one of these forms:
   * <pre>   "Foo.Bar[]"       <br>
   *      "Foo[]"         <br>
   *      "String"        <br>
   *      "int"           <br>
   *      "double"</pre>
   * The method will return this descriptor in the form of a signature String,
   * such as "[LFoo/Bar;" or "I".
   */
  public static String parseFieldType(String clazz) 
    throws classfile.builder.ClassFileBuilderException {
    /* This converts "java.lang.String[]" to "[Ljava/lang/String;";
       the brackets are counted and put in front last */
    clazz = clazz.trim();
    // The tokenizer returns the delimiters as tokens, so the brackets can be counted. For example,
    // "int[][]" gives "I" and then two pairs, which makes "[[I".
    Character c = null;
    StringTokenizer st = new StringTokenizer(clazz, " \t\n\r[]", true);
    String t = "";
    StringBuffer rets = new StringBuffer();
    if (st.hasMoreTokens()) {
      t = st.nextToken();
      c = (Character)signatureTable.get(t);
    }
    // Any name that is not a primitive is treated as a class, with dots turned into slashes.
    if (c == null) {
      t = t.replace('.', '/');
      rets.append('L').append(t).append(';');
    } else {
      // Put in the beginning
      rets.append(c.charValue());
    }
    boolean lbrack = false;
    int ninserts = 0;
    while (st.hasMoreTokens()) {
      t = st.nextToken();
      if (t.equals("[")) {
	if (lbrack == false)
	  lbrack = true;
	else
	  throw new classfile.builder.ClassFileBuilderException("parseFieldType: Array brackets");
      } else if (t.equals("]")) {
	if (lbrack == false)
	  throw new classfile.builder.ClassFileBuilderException("parseFieldType: Array brackets");
	lbrack = false;
	ninserts++;
      }
    }
    char[] brackets = new char[ninserts];
    for (int i = 0; i < brackets.length; i++)
      brackets[i] = '[';
    // Put in the beginning
    rets.insert(0, brackets);
    return rets.toString();
  }

  /**
   * Gets a method descriptor as a regular Java method descriptor.
   * The parameter 'clazz' should look like:
   * <pre>   "(int[], java.lang.String)void"
   *      "(java.lang.Runnable[], int)int[]"</pre>
   * The method will return this descriptor in the form of a signature String.
   * For instance: "([Ljava/lang/Runnable;I)[I"
   */
  public static String parseMethodDescriptor(String clazz) 
    throws classfile.builder.ClassFileBuilderException {

    StringTokenizer st = new StringTokenizer(clazz, "(,)", true);
    StringBuffer rets = new StringBuffer();
    int state = 0; // 0 = outside of params, 1 = in params
    String retdesc = null;
    while (st.hasMoreTokens()) {
      String t = st.nextToken();
      // A second "(" while already inside the parameters is passed to parseFieldType as a type.
      // Every token outside the parentheses overwrites the return type, so the last one wins.
      if (t.equals("(") && (state==0)) {
	state++;
	// Lazily reset 'rets', but don't
	// make a new StringBuffer
	rets.setLength(0);
	rets.append('(');
      } else if (state!=0) {
	if (t.equals(","))
	  ;
	else if (t.equals(")")) {
	  state--;
	  rets.append(')');
	} else
	  rets.append(parseFieldType(t));
      } else 
	retdesc = parseFieldType(t);
    }

    String ex = null;
    // The error is raised when no closing parenthesis was seen or no return type followed.
    if (rets.toString().indexOf(')')<0)
      ex = "Improper parameters";
    else if (retdesc==null)
      ex = "Missing return descriptor";
    if (ex != null)
      throw new classfile.builder.ClassFileBuilderException(ex);
    rets.append(retdesc);
    return rets.toString();
  }

  /**
   * Builds the constant pool and turns all indices of this class, its
   * fields and its methods into real constant pool indices.
   * Call this after everything has been added and before the class
   * is written out.
   */
  public void resolve() 
    throws classfile.builder.ResolveException {

    Constant c = cpm.findConstant(getThisClass());
    String name = (c==null)?"":cpm.findConstant(c.getNameIndex()).getBytes();

    // A class with no superclass set gets java/lang/Object, except java/lang/Object itself, which
    // has none.
    if (getSuperClass()==0) {
      if (!name.equals("java/lang/Object"))
	setSuperClass("java/lang/Object");
    }

    // The pool is built first; every getCPIndex call after this depends on it.
    cpm.resolve();
    cpm.generateCP();

    // overwrite the indices with the proper values :)
    setThisClass(cpm.getCPIndex(getThisClass()));
    if (getSuperClass()!=0)
      setSuperClass(cpm.getCPIndex(getSuperClass()));

    if (this.sourceFileAttribute != null) {
      sourceFileAttribute.setSourceFileIndex
	(cpm.getCPIndex(this.sourceFileAttribute.getSourceFileIndex()));
    }

    if (this.innerClassesAttribute != null) {
      int[] classes = innerClassesAttribute.getClasses();
      // each entry is inner class, outer class, simple name, access flags
      for (int i = 0; i < classes.length; i++, i++) {
	classes[i] = cpm.getCPIndex(classes[i]);
	i++;
	// 0 marks an absent outer class or simple name and must not be looked up.
	if (classes[i] != 0)
	  classes[i] = cpm.getCPIndex(classes[i]);
	i++;
	if (classes[i] != 0)
	  classes[i] = cpm.getCPIndex(classes[i]);
      }
      this.innerClassesAttribute.setClasses(classes);
    }

    Vector interfaces = getInterfaces();
    for (int i = 0; i < interfaces.size(); i++) {
      int interf = ((Integer)interfaces.elementAt(i)).intValue();
      interfaces.setElementAt(new Integer(cpm.getCPIndex(interf)), i);
    }

    Vector attrs = getAttributes();
    for (int i = 0; i < attrs.size(); i++) {
      Attribute ainfo = (Attribute) attrs.elementAt(i);
      ainfo.setNameIndex(cpm.getCPIndex(ainfo.getNameIndex()));
    }

    Vector fields = getFields();
    for (int i = 0; i < fields.size(); i++) {
      ClassFile.Field f = (ClassFile.Field) fields.elementAt(i);
      if (f instanceof Resolution)
	((Resolution) f).resolve();
    }

    Vector methods = getMethods();
    for (int i = 0; i < methods.size(); i++) {
      ClassFile.Method m = (ClassFile.Method) methods.elementAt(i);
      if (m instanceof Resolution) {
	((Resolution) m).resolve();

	// Failures are swallowed, so a method without code simply keeps its old max values.
	if (calcMaxStackOnResolve)
	  try {
	    ((ClassFileBuilder.Method)m).setMaxStack();
	  } catch (classfile.builder.ClassFileBuilderException cfbe) {}
	if (calcMaxLocalsOnResolve)
	  try {
	    ((ClassFileBuilder.Method)m).setMaxLocals();
	  } catch (classfile.builder.ClassFileBuilderException cfbe) {}
      }
    }
  }

  /**
   * Parse the access_flags and set them for this class.
   *
   * @param access_flags the modifiers for this class (like "public final"); ACC_SUPER is always used.
   */
  public void setAccessFlags(String access_flags) 
    throws classfile.builder.ClassFileBuilderException {

    setAccessFlags(parseAccessFlags(access_flags) | ACC_SUPER);
  }

  /**
   * Set your class as deprecated.
   * The Deprecated attribute is added only once.
   */
  public void setAsDeprecated() {
    if (deprecated)
      return;
    deprecated = true;
    addAttribute("Deprecated");
  }

  /**
   * Set the name of the source file this ClassFileBuilder comes from.
   * Optional for the assembly of a class file.
   */
  public void setSourceFile(String sourcefile) {
    if (sourcefile==null)
      sourcefile = "";
    Constant c = cpm.createConstantUtf8(sourcefile);
    // An existing SourceFile attribute is reused, so a second call replaces the index.
    sourceFileAttribute = (SourceFileAttribute) findAttribute("SourceFile");
    if (sourceFileAttribute == null)
      sourceFileAttribute = (SourceFileAttribute) addAttribute("SourceFile");
    sourceFileAttribute.setSourceFileIndex(c.ID);
  }

  /**
   * Set the super class for this class.
   *
   * @param super_class the name of the super class (like "java/io/FileWriter").
   * If null is passed, this methods assumes you want to set super_class to 0.
   */
  public void setSuperClass(String super_class) {
    if (super_class==null)
      super.setSuperClass(0);
    else {
      super.setSuperClass(cpm.createConstantClass(super_class).ID);
    }
  }

  /**
   * @return the name of this class
   */
  public String toString() {
    return myName;
  }

  /**
   * Represents a field in a ClassFileBuilder.
   */
  public class Field extends classfile.ClassFile.Field
    implements classfile.builder.Resolution, classfile.builder.Commentable {

    private Constant cstValue;
    private Constant cstString;
    private ConstantValueAttribute constantValueAttribute;
    
    private boolean synthetic;
    private boolean deprecated;

    /**
     * Creates a Field with the given access flags, name, and type;
     * the descriptor is used as it is.
     *
     * @param access_flags the modifiers for this field (like "public
     * final")
     *
     * @param name the name of the field, like "tableCache"
     *
     * @param descriptor the type of the field, like "[Ljava/net/Socket;"
     *
     * @see classfile.builder.ClassFileBuilder.Field#setDescriptor(String, boolean)
     */
    public Field(String access_flags, 
		 String name, 
		 String descriptor) throws classfile.builder.ClassFileBuilderException {

      this(access_flags, name, descriptor, false);
    }

    /**
     * Creates a Field with the given access flags, name, and type.
     *
     * @param access_flags the modifiers for this field (like "public
     * final")
     *
     * @param name the name of the field, like "tableCache"
     *
     * @param descriptor the type of the field, like "java.net.Socket[]"
     * 
     * @param parseField should the field be parsed using 
     * parseFieldType() or used exactly as it is?
     *
     * @see classfile.builder.ClassFileBuilder#parseFieldType(String)
     * @see classfile.builder.ClassFileBuilder.Field#setDescriptor(String, boolean)
     */
    public Field(String access_flags, 
		 String name, 
		 String descriptor,
		 boolean parseField) throws classfile.builder.ClassFileBuilderException {

      super();
      setAccessFlags(access_flags);
      setName(name);
      setDescriptor(descriptor, parseField);
    }
    
    /**
     * Create a blank attribute with the given name, add it to this
     * Field, and return it.
     */
    public Attribute addAttribute(String name) {
      this.setAttributesCount(this.getAttributesCount()+1);
      Attribute a = ClassFileBuilder.this.createAttribute(name);
      this.getAttributes().addElement(a);
      return a;
    }
    
    /**
     * Sets/overwrites the comments of this field (optional).
     */
    public void addComments(String comments) {
      
      Attribute comment = findAttribute("Comments");
      if (comment == null)
	comment = addAttribute("Comments");
      comment.setInfo(StringUtil.stringToUtf8Bytes(comments));
    }

    /**
     * If none exists yet, create the ConstantValue attribute of this
     * field together with a constant of the given tag; marks the field static.
     */
    private void createCVAtt(short tag) {
      // The attribute and constant are created only once. Calling a setter again with another type
      // reuses the first constant, which keeps the tag it was created with.
      if (constantValueAttribute == null) {
	constantValueAttribute = (ConstantValueAttribute) addAttribute("ConstantValue");
	cstValue = cpm.createConstant(tag);
	constantValueAttribute.setConstantValueIndex(cstValue.ID);
      }

      // must be static :)
      this.setAccessFlags(this.getAccessFlags()|ACC_STATIC);
    }

    /**
     * Resolve this Field's indices into valid indices for writing
     * out the Class file.
     */
    public void resolve() {

      this.setNameIndex(cpm.getCPIndex(this.getNameIndex()));
      this.setSigIndex(cpm.getCPIndex(this.getSigIndex()));

      Vector attributes = this.getAttributes();
      for (int i = 0; i < attributes.size(); i++) {
	Attribute ainfo = (Attribute) attributes.elementAt(i);
	ainfo.setNameIndex(cpm.getCPIndex(ainfo.getNameIndex()));
      }

      if (constantValueAttribute != null)
	constantValueAttribute.setConstantValueIndex(
	                                     cpm.getCPIndex(constantValueAttribute.getConstantValueIndex()));
    }

    /**
     * Parse the access modifiers (like "public static final") and
     * set them for this field.
     *
     * @param access_flags the modifiers for this field in "public static final" format
     */
    public void setAccessFlags(String access_flags) 
      throws classfile.builder.ClassFileBuilderException {

      setAccessFlags(ClassFileBuilder.parseAccessFlags(access_flags));
    }

    /**
     * Sets this field as deprecated.
     * The Deprecated attribute is added only once.
     */
    public void setAsDeprecated() {
      if (deprecated)
	return;
      deprecated = true;
      addAttribute("Deprecated");
    }

    /**
     * Sets this field as synthetic.
     * The Synthetic attribute is added only once.
     */
    public void setAsSynthetic() {
      if (synthetic)
	return;
      synthetic = true;
      addAttribute("Synthetic");
    }

    /**
     * Assign the field a constant value. <p>
     * Creates a ConstantValue attribute if need be, 
     * sets this field static.
     * @param val will be the initial value of this field.
     */
    public void setConstantValue(double val) {

      createCVAtt((short) CONSTANT_Double);
      cstValue.setDouble(val);
    }

    /**
     * Assign the field a constant value. <p>
     *
     * Creates a ConstantValue attribute if need be,
     * sets this field static.
     * @param val will be the initial value of this field.
     */
    public void setConstantValue(float val) {

      createCVAtt((short) CONSTANT_Float);
      cstValue.setFloat(val);
    }
    
    /**
     * Assign the field a constant value. <p>
     *
     * Creates a ConstantValue attribute if need be,
     * sets this field static.
     * @param val will be the initial value of this field.
     */
    public void setConstantValue(int val) {

      createCVAtt((short) CONSTANT_Integer);
      cstValue.setInteger(val);
    }

    /**
     * Assign the field a constant value. <p>
     *
     * Creates a ConstantValue attribute if need be, 
     * sets this field static.
     * @param val will be the initial value of this field.
     */
    public void setConstantValue(long val) {

      createCVAtt((short) CONSTANT_Long);
      cstValue.setLong(val);
    }
    
    /**
     * Assign the field a constant value. <p>
     *
     * Creates a ConstantValue attribute if need be, 
     * sets this field static.
     * @param val will be the initial value of this field.
     */
    public void setConstantValue(String val) {
      
      createCVAtt((short) CONSTANT_String);

      if (cstString == null) {
	cstString = cpm.createConstant((short) CONSTANT_Utf8);
      }
      // the UTF8 constant is reused when the value is set again
      cstString.setBytes(val);
      // cstValue and cstString were made separately, so we
      // have to manually link them together.
      cstValue.setStringIndex(cstString.ID);
    }
    
    /**
     * Assign the field a constant value. <p>
     *
     * Creates a ConstantValue attribute if need be, 
     * sets this field static.
     * @param val will be the initial value of this field.
     */
    public void setConstantValue(boolean val) {
      // A boolean is stored as an int constant 1 or 0.
      setConstantValue(val?1:0);
    }
    
    /**
     * Set the type of this field, optionally parsing the descriptor.
     * For example, a descriptor of "java.io.File[][]"
     * gets parsed to [[Ljava/io/File;
     * A descriptor of "int" becomes "I". If the type cannot be parsed,
     * an ClassFileBuilderException is thrown.
     */
    public void setDescriptor(String descriptor, boolean parseDescriptor) 
      throws classfile.builder.ClassFileBuilderException {

      this.setSigIndex(cpm.createConstantUtf8(parseDescriptor?parseFieldType(descriptor):descriptor).ID);
    }

    /**
     * Set the name of this field.
     */
    public void setName(String name) {
      this.setNameIndex(cpm.createConstantUtf8(name).ID);
    }
  }

  /**
   * Represents a method in a ClassFile.
   */
  public class Method extends classfile.ClassFile.Method 
    implements classfile.builder.Resolution, classfile.builder.Commentable {

    /**
     * ExceptionsAttribute.
     */
    private ExceptionsAttribute exceptionsAttribute;

    /**
     * CodeAttribute.
     */
    private CodeAttribute codeAttribute;

    /**
     * Our instructions (each an int[] of opcode and operands) stored in a Vector.
     */
    private Vector insts = new Vector();

    /**
     * Our exception table (each entry an int[4]) stored in a Vector.
     */
    private Vector exceptionTable = new Vector();

    /**
     * The generated bytecode.
     */
    private ByteVector bytecode = new ByteVector();

    private boolean synthetic;
    private boolean deprecated;
    private String descriptor;

    /**
     * Constructor.
     *
     * @param access_flags the modifiers for this method (like "public
     * final")
     *
     * @param name the name of the method (like "pairMatch")
     *
     * @param descriptor the type of the method, used as it is
     * (like "([[Ljava/lang/String;I)J")
     */
    public Method(String access_flags, 
		  String name, 
		  String descriptor) 
      throws classfile.builder.ClassFileBuilderException {
      
      this(access_flags, name, descriptor, false);
    }

    /**
     * Constructor.
     *
     * @param access_flags the modifiers for this method (like "public
     * final")
     *
     * @param name the name of the method (like "pairMatch")
     *
     * @param descriptor the type of the method, (like
     * "(java.lang.String[][], int)long")
     * 
     * @param parseDescriptor should the descriptor be parsed using
     * parseMethodDescriptor() or used exactly as it is?
     *
     * @see classfile.builder.ClassFileBuilder#parseMethodDescriptor(String)
     * @see classfile.builder.ClassFileBuilder.Method#setDescriptor(String, boolean)
     */
    public Method(String access_flags, 
		  String name, 
		  String descriptor,
		  boolean parseDescriptor) 
      throws classfile.builder.ClassFileBuilderException {
      
      super();
      setAccessFlags(access_flags);
      setName(name);
      setDescriptor(descriptor, parseDescriptor);
    }
    
    /**
     * Create a blank attribute with the given name, add it to this
     * Method, and return it.
     */
    public Attribute addAttribute(String name) {
      this.setAttributesCount(this.getAttributesCount()+1);
      Attribute a = ClassFileBuilder.this.createAttribute(name);
      this.getAttributes().addElement(a);
      return a;
    }

    /**
     * Sets/overwrites the comments of this method (optional).
     */
    public void addComments(String comments) {
      
      Attribute comment = findAttribute("Comments");
      if (comment == null)
	comment = addAttribute("Comments");
      comment.setInfo(StringUtil.stringToUtf8Bytes(comments));
    }

    /**
     * Add an opcode instruction that takes no arguments.
     *
     * @param opcode the opcode, check classfile.ClassFileConstants for these
     * @see classfile.ClassFileConstants
     * @exception classfile.builder.ClassFileBuilderException if opcode takes arguments
     */
    public void addInst(int opcode)
      throws classfile.builder.ClassFileBuilderException {

      // Opcodes outside 0..255 are not range-checked here and are stored as given.
      if (!((opcode < 0) || (opcode > 255)))
	if (ClassFileConstants.opcLengths[opcode] != 1)
	  throw new classfile.builder.ClassFileBuilderException("Invalid no-arg opcode: "+opcode);
      addInst(new int[] { opcode });
    }

    /**
     * Add an ldc2_w instruction loading a double.
     *
     * @param opcode the opcode, check classfile.ClassFileConstants for these
     * @param arg1 the argument as a double
     * @exception classfile.builder.ClassFileBuilderException if opcode is not ldc2_w
     */
    public void addInst(int opcode,
			double arg1)
      throws classfile.builder.ClassFileBuilderException {

      switch (opcode) {
      case OPC_ldc2_w:
	addInst(new int[] { opcode, cpm.createConstantDouble(arg1).ID });
	break;
      default:
	throw new classfile.builder.ClassFileBuilderException("Invalid opcode(double): "+opcode);
      }
    }

    /**
     * Add an ldc or ldc_w instruction loading a float.
     *
     * @param opcode the opcode, check classfile.ClassFileConstants for these
     * @param arg1 the argument as a float
     * @exception classfile.builder.ClassFileBuilderException if opcode is not ldc or ldc_w
     */
    public void addInst(int opcode,
			float arg1)
      throws classfile.builder.ClassFileBuilderException {

      switch (opcode) {
      case OPC_ldc:
      case OPC_ldc_w:
	addInst(new int[] { opcode, cpm.createConstantFloat(arg1).ID });
	break;
      default:
	throw new classfile.builder.ClassFileBuilderException("Invalid opcode(float): "+opcode);
      }
    }

    /**
     * Add an opcode instruction with one argument.
     * Branch offsets are counted in instructions, not bytes.
     *
     * @param opcode the opcode, check classfile.ClassFileConstants for these
     * @param arg1 the argument as an int
     * @exception classfile.builder.ClassFileBuilderException if opcode or argument are invalid
     */
    public void addInst(int opcode,
			int arg1)
      throws classfile.builder.ClassFileBuilderException {

      switch (opcode) {
      case OPC_bipush:
	if ((byte) arg1 != arg1)
	  throw new classfile.builder.ClassFileBuilderException("bipush: Bad byte: "+arg1);
	addInst(new int[] {opcode, arg1});
	break;
      case OPC_sipush:
	if ((short) arg1 != arg1) {
	  throw new classfile.builder.ClassFileBuilderException("sipush: Bad short: "+arg1);
	} else
	  addInst(new int[] { opcode, arg1 });
	break;
      case OPC_ldc:
      case OPC_ldc_w:
	addInst(new int[] { opcode, cpm.createConstantInteger(arg1).ID });
	break;
      // loads, stores and ret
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
	// The index is checked against 0..65535 so that fixUpOffsetsAndPCs can write a wide form when
	// the index is above 255.
	if (arg1 > 65535 ||
	    arg1 < 0)
	  throw new classfile.builder.ClassFileBuilderException(ClassFileConstants.opcNames[opcode]+
							        ": Bad index: "+
							        arg1);
	else
	  addInst(new int[] { opcode, arg1 });
	break;
      // conditional branches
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
      case OPC_ifnull:
      case OPC_ifnonnull:
	// Conditional branches carry a 16-bit offset, so they are range-checked here and then fall
	// through to the shared add below. goto and jsr are not checked, because they can be widened
	// later.
	if ((short) arg1 != arg1) {
	  throw new classfile.builder.ClassFileBuilderException(ClassFileConstants.opcNames[opcode]+
							        ": Bad offset: "+
							        arg1);
	}
      // goto, jsr, goto_w, jsr_w
      case OPC_goto:
      case OPC_jsr:
      case OPC_goto_w:
      case OPC_jsr_w:
	addInst(new int[] { opcode, arg1 });
	break;
      case OPC_newarray:
	// T_BOOLEAN to T_LONG are the array types that newarray accepts, matching the
	// mapping in addInst(String,String).
	if (arg1 < T_BOOLEAN || arg1 > T_LONG) {
	  throw new classfile.builder.ClassFileBuilderException("newarray: Bad atype: "+arg1);
	} else
	  addInst(new int[] { opcode, arg1 });
	break;
      default:
	throw new classfile.builder.ClassFileBuilderException("Invalid opcode(int): "+opcode);
      }
    }
    
    /**
     * Add an iinc instruction.
     *
     * @param opcode the opcode, check classfile.ClassFileConstants for these
     * @param arg1 the local variable index
     * @param arg2 the constant as a short
     * @exception classfile.builder.ClassFileBuilderException if opcode is not iinc or an argument is out of range
     */
    public void addInst(int opcode,
			int arg1,
			int arg2)
      throws classfile.builder.ClassFileBuilderException {

      switch (opcode) {
      case OPC_iinc:
	if (arg1 > 65535 ||
	    arg1 < 0)
	  throw new classfile.builder.ClassFileBuilderException("iinc: Bad index: "+
							  arg1);
	else if ((short) arg2 != arg2) {
	  throw new classfile.builder.ClassFileBuilderException("iinc: Bad constant: "+
						      arg2);
	} else
	  addInst(new int[] { opcode, arg1, arg2 });
	break;
      default:
	throw new classfile.builder.ClassFileBuilderException("Invalid opcode(int,int): "+opcode);
      }
    }

    /**
     * Add an ldc2_w instruction loading a long.
     *
     * @param arg1 the argument as a long
     * @exception classfile.builder.ClassFileBuilderException if opcode is not ldc2_w
     */
    public void addInst(int opcode,
			long arg1)
      throws classfile.builder.ClassFileBuilderException {

      switch (opcode) {
      case OPC_ldc2_w:
	addInst(new int[] { opcode, cpm.createConstantLong(arg1).ID });
	break;
      default:
	throw new classfile.builder.ClassFileBuilderException("Invalid opcode(long): "+opcode);
      }
    }

    /**
     * Add an opcode instruction with one argument (a String).
     * For ldc and ldc_w the argument becomes a CONSTANT_String, for
     * new, anewarray, checkcast and instanceof a CONSTANT_Class.
     *
     * @param arg1 the argument as a String
     * @exception classfile.builder.ClassFileBuilderException if opcode does not take a String
     */
    public void addInst(int opcode,
			String arg1)
      throws classfile.builder.ClassFileBuilderException {

      switch (opcode) {
      case OPC_ldc:
      case OPC_ldc_w:
	addInst(new int[] { opcode, cpm.createConstantString(arg1).ID });
	break;
      case OPC_new:
      case OPC_anewarray:
      case OPC_checkcast:
      case OPC_instanceof:
	addInst(new int[] { opcode, cpm.createConstantClass(arg1).ID });
	break;
      default:
	throw new classfile.builder.ClassFileBuilderException("Invalid opcode(String): "+opcode);
      }
    }

    /**
     * Add a multianewarray instruction.
     * arg1 gets created as a CONSTANT_Class.
     *
     * @param arg1 the array class name
     * @param arg2 the number of dimensions
     * @exception classfile.builder.ClassFileBuilderException if opcode is not multianewarray or arg2 is out of range
     */
    public void addInst(int opcode,
			String arg1,
			int arg2)
      throws classfile.builder.ClassFileBuilderException {

      switch (opcode) {
      case OPC_multianewarray:
	if (arg2 > 255 ||
	    arg2 < 0)
	  throw new classfile.builder.ClassFileBuilderException("multianewarray: Bad dimensions: "+
							  arg2);
	addInst(new int[] { opcode, cpm.createConstantClass(arg1).ID, arg2 });
	break;
      default:
	throw new classfile.builder.ClassFileBuilderException("Invalid opcode(String,int): "+opcode);
      }
    }

    /**
     * Add a field access or method invocation instruction.
     * The arguments get created as a CONSTANT_Fieldref or a
     * CONSTANT_Methodref.
     *
     * @param arg1 the first argument as a full class name, (like "Foo.Bar")
     * @param arg2 the second argument as a unqualified name (like "bar")
     * @param arg3 the third argument as an signature (like "[I")
     * @exception classfile.builder.ClassFileBuilderException if opcode does not take these arguments
     */
    public void addInst(int opcode,
			String arg1,
			String arg2,
			String arg3)
      throws classfile.builder.ClassFileBuilderException {

      switch (opcode) {
      case OPC_getstatic:
      case OPC_putstatic:
      case OPC_getfield:
      case OPC_putfield:
	addInst(new int[] { opcode,
			      cpm.createConstantFieldref(arg1, arg2, arg3).ID 
			      });
	break;
      case OPC_invokevirtual:
      case OPC_invokespecial:
      case OPC_invokestatic:
	addInst(new int[] { opcode,
			      cpm.createConstantMethodref(arg1, arg2, arg3).ID
			      });
	break;
      default:
	throw new classfile.builder.ClassFileBuilderException("Invalid opcode(String,String,String): "+opcode);
      }
    }

    /**
     * Add an invokeinterface instruction. <p>
     *
     * The first three arguments get created as a
     * CONSTANT_InterfaceMethodref.
     *
     * @param arg1 the first argument as a full class name, (like "Foo.Bar")
     * @param arg2 the second argument as a unqualified name (like "bar")
     * @param arg3 the third argument as an signature (like "()V")
     * @param arg4 the number of argument words
     * @exception classfile.builder.ClassFileBuilderException if opcode is not invokeinterface or arg4 is out of range
     */
    public void addInst(int opcode,
			String arg1,
			String arg2,
			String arg3,
			int arg4)
      throws classfile.builder.ClassFileBuilderException {

      switch (opcode) {
      case OPC_invokeinterface:
	if (arg4 > 255 ||
	    arg4 < 0)
	  throw new classfile.builder.ClassFileBuilderException("invokeinterface: Bad nargs: "+
							  arg4);
	addInst(new int[] { opcode,
			      cpm.createConstantInterfaceMethodref(arg1, arg2, arg3).ID,
			      arg4
			      });
	break;
      default:
	throw new classfile.builder.ClassFileBuilderException("Invalid opcode(String,String,String,int): "+opcode);
      }
    }

    /**
     * Add a tableswitch or lookupswitch instruction.
     * The format of arg[] is:
     * <pre>   tableswitch:  default, low, high, offset...
     *      lookupswitch: default, npairs, match, offset, ...</pre>
     * Offsets are counted in instructions.
     *
     * @param arg[] the operands
     * @exception classfile.builder.ClassFileBuilderException if opcode or operands are invalid
     */
    public void addInst(int opcode,
			int arg[])
      throws classfile.builder.ClassFileBuilderException {

      try {
	switch (opcode) {
	case OPC_tableswitch:
	  // arg is default, low, high, offsets...; with low 1 and high 3 exactly 3 offsets are
	  // required, so arg.length must be 6.
	  if (arg[1] > arg[2]) {
	    throw new classfile.builder.ClassFileBuilderException("tableswitch: Bad low & high values: "+
							    arg[1]+" "+arg[2]);
	  } else if (((arg[2]-arg[1]+1) != (arg.length - 3))) {
	    throw new classfile.builder.ClassFileBuilderException("tableswitch: Wrong number of offsets");
	  }
	  break;
	case OPC_lookupswitch:
	  if (arg[1] < 0) {
	    throw new classfile.builder.ClassFileBuilderException("lookupswitch: Bad npairs: "+
							    arg[1]);
	  } else if ((2*arg[1]) != (arg.length - 2)) {
	    throw new classfile.builder.ClassFileBuilderException("lookupswitch: Wrong number of pairs");
	  }
	  break;
	default:
	  throw new classfile.builder.ClassFileBuilderException("Invalid opcode(int[]): "+opcode);
	}
      } catch (ArrayIndexOutOfBoundsException aioobe) {
	throw new classfile.builder.ClassFileBuilderException(ClassFileConstants.opcNames[opcode]+
						    ": Wrong number of arguments");
      }
      int[] inst = new int[arg.length+1];
      inst[0] = opcode;
      System.arraycopy(arg, 0, inst, 1, arg.length);
      addInst(inst);
    }

    /**
     * Add an opcode instruction without arguments onto the end of
     * this method.
     *
     * @param opcode can be anything in classfile.ClassFileConstants.opcNames[]
     * @exception classfile.builder.ClassFileBuilderException if the opcode isn't known
     */
    public void addInst(String opcode)
      throws classfile.builder.ClassFileBuilderException {

      addInst(opcode, ""); 
    }

    /**
     * Add an instruction given by its mnemonic onto the end of this
     * method; the operands are parsed from args, separated by
     * whitespace. String constants for ldc and ldc_w are quoted.
     *
     * <pre>   method.addInst("iaload", null);
     *    method.addInst("ldc", "\"TESTSTRING\"");
     *    method.addInst("iinc", "1 -5");
     *    method.addInst("invokevirtual", "java/io/PrintStream println (Ljava/lang/String;)V");</pre>
     *
     * @param opcode can be anything in classfile.ClassFileConstants.opcNames[]
     * @param args the operands
     * @exception classfile.builder.ClassFileBuilderException if the opcode or the operands are invalid
     */
    public void addInst(String opcode, String args)
      throws classfile.builder.ClassFileBuilderException {

      Integer opc = (Integer) opcodeTable.get(opcode);
      if (opc == null)
	throw new classfile.builder.ClassFileBuilderException("Invalid opcode: "+opcode);
      int oc = opc.intValue();
      String arg;
      if (args==null)
	arg = "";
      else
	arg = args.trim();
      StringTokenizer st = new StringTokenizer(arg);
      switch (oc) {
      case OPC_tableswitch:
      case OPC_lookupswitch:
	int[] tmparray;
	try {
	  int defv = Integer.parseInt(st.nextToken());
	  if (oc == OPC_tableswitch) {
	    int low = Integer.parseInt(st.nextToken());
	    int high = Integer.parseInt(st.nextToken());
	    // operands without the opcode: default, low, high, offsets
	    tmparray = new int[(high-low+1)+3];
	    tmparray[0] = defv;
	    tmparray[1] = low;
	    tmparray[2] = high;
	    for (int i = low; i <= high; i++)
	      tmparray[i-low+3] = Integer.parseInt(st.nextToken());
	  } else {
	    int npairs = Integer.parseInt(st.nextToken());
	    // operands without the opcode: default, npairs, match/offset pairs
	    tmparray = new int[(2*npairs)+2];
	    tmparray[0] = defv;
	    tmparray[1] = npairs;
	    for (int i = 0; i < npairs; i++) {
	      tmparray[2*i+2] = Integer.parseInt(st.nextToken());
	      tmparray[2*i+3] = Integer.parseInt(st.nextToken());
	    }
	  }
	  // Leftover tokens are rejected, so the counts in the operands exactly match the values
	  // given.
	  if (st.hasMoreElements())
	    throw new classfile.builder.ClassFileBuilderException(opcode+": Too many values: "+arg);
	} catch (NoSuchElementException nsee) {
	  throw new classfile.builder.ClassFileBuilderException(opcode+": Bad values: "+arg);
	}
	addInst(oc, tmparray);
	break;
      case OPC_putstatic:
      case OPC_getstatic:
      case OPC_putfield:
      case OPC_getfield:
	if (st.countTokens() != 3)
	  throw new classfile.builder.ClassFileBuilderException(opcode +
							  ": Wrong number of arguments: "+
							  arg);
	addInst(oc, 
		st.nextToken(),
		st.nextToken(),
		st.nextToken());
	break;
      case OPC_invokestatic:
      case OPC_invokespecial:
      case OPC_invokevirtual:
	if (st.countTokens() != 3)
	  throw new classfile.builder.ClassFileBuilderException(opcode +
							  ": Wrong number of arguments: "+
							  arg);
	addInst(oc, 
		st.nextToken(),
		st.nextToken(),
		st.nextToken());
	break;
      case OPC_invokeinterface:
	if (st.countTokens() != 4)
	  throw new classfile.builder.ClassFileBuilderException("invokeinterface: Wrong number of arguments: "+
							  arg);
	try {
	  addInst(oc, 
		  st.nextToken(),
		  st.nextToken(),
		  st.nextToken(),
		  Short.parseShort(st.nextToken()));
	} catch (NumberFormatException nfe) {
	  throw new classfile.builder.ClassFileBuilderException("invokeinterface: Bad nargs: "+arg);
	}
	break;
      case OPC_new:
      case OPC_anewarray:
      case OPC_checkcast:
      case OPC_instanceof:
	if (st.countTokens() != 1)
	  throw new classfile.builder.ClassFileBuilderException(opcode +
						    ": Wrong number of arguments: "+
						    arg);
	addInst(oc, st.nextToken());
	break;
      case OPC_ldc:
      case OPC_ldc_w:
	// A value wrapped in double quotes becomes a String constant. Otherwise it is tried as an int
	// and then as a float. An empty arg makes charAt throw.
	if (arg.charAt(0)=='"' &&
	    arg.charAt(arg.length()-1)=='"') {
	  // must be a String
	  addInst(oc, arg.substring(1, arg.length()-1));
	} else
	  // or is it a number?
	  try {
	    // Integer.decode also accepts hex such as 0x10 and leading signs.
	    addInst(oc, Integer.decode(arg).intValue());
	  } catch (NumberFormatException nfe) {
	    try {
	      float tmpf;
	      
	      if (arg.equalsIgnoreCase("NaN"))
		tmpf = Float.NaN;
	      else if (arg.equalsIgnoreCase("-Infinity"))
		tmpf = Float.NEGATIVE_INFINITY;
	      else if (arg.equalsIgnoreCase("Infinity"))
		tmpf = Float.POSITIVE_INFINITY;
	      else
		tmpf=Float.valueOf(arg).floatValue();
	      addInst(oc, tmpf);
	    } catch (NumberFormatException nfe2) {
	      throw new classfile.builder.ClassFileBuilderException("Bad ldc constant: "+arg);
	    }
	  }
	break;
      case OPC_ldc2_w:
	try {
	  // A value is tried as a long first, so "5" becomes a long constant and only values that do
	  // not parse as a long become doubles.
	  addInst(oc, Long.valueOf(arg).longValue());
	} catch (NumberFormatException nfe) {
	  try {
	    double tmpd;

	    if (arg.equalsIgnoreCase("NaN"))
	      tmpd = Double.NaN;
	    else if (arg.equalsIgnoreCase("-Infinity"))
	      tmpd = Double.NEGATIVE_INFINITY;
	    else if (arg.equalsIgnoreCase("Infinity"))
	      tmpd = Double.POSITIVE_INFINITY;
	    else
	      tmpd=Double.valueOf(arg).doubleValue();
	    addInst(oc, tmpd);
	  } catch (NumberFormatException nfe2) {
	    throw new classfile.builder.ClassFileBuilderException("Bad ldc constant: "+arg);
	  }
	}
	break;
      // loads, stores and ret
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
	// just add instruction with single in parameter
	try {
	  addInst(oc, Integer.parseInt(arg));
	} catch (NumberFormatException nfe) {
	  throw new classfile.builder.ClassFileBuilderException(opcode+
							  ": Bad index: "+
							  arg);
	}
	break;
      case OPC_iinc:
	if (st.countTokens() != 2)
	  throw new classfile.builder.ClassFileBuilderException("iinc: Wrong number of arguments: "+arg);
	try {
	  addInst(oc, 
		  Integer.parseInt(st.nextToken()),
		  Short.parseShort(st.nextToken()));
	} catch (NumberFormatException nfe) {
	  throw new classfile.builder.ClassFileBuilderException("iinc: Bad numbers: "+arg);
	}
	break;
      case OPC_sipush:
	try {
	  addInst(oc, Short.parseShort(arg));
	} catch (NumberFormatException nfe) {
	  throw new classfile.builder.ClassFileBuilderException("sipush: Bad short: "+arg);
	}
	break;
      // conditional branches
      case OPC_ifle:
      case OPC_ifeq:
      case OPC_ifne:
      case OPC_iflt:
      case OPC_ifge:
      case OPC_ifgt:
      case OPC_if_icmpeq:
      case OPC_if_icmpne:
      case OPC_if_icmpge:
      case OPC_if_icmpgt:
      case OPC_if_icmplt:
      case OPC_if_icmple:
      case OPC_if_acmpeq:
      case OPC_if_acmpne:
      case OPC_ifnonnull:
      case OPC_ifnull:
	try {
	  addInst(oc, Short.parseShort(arg));
	} catch (NumberFormatException nfe) {
	  throw new classfile.builder.ClassFileBuilderException(opcode+": Bad offset: "+arg);
	}
	break;
      case OPC_jsr:
      case OPC_jsr_w:
      case OPC_goto:
      case OPC_goto_w:
	try {
	  addInst(oc, Integer.parseInt(arg));
	} catch (NumberFormatException nfe) {
	  throw new classfile.builder.ClassFileBuilderException(opcode+": Bad offset: "+arg);
	}
	break;
      case OPC_bipush:
	try {
	  addInst(oc, Byte.parseByte(arg));
	} catch (NumberFormatException nfe) {
	  throw new classfile.builder.ClassFileBuilderException("bipush: Bad byte: "+arg);
	}
	break;
      case OPC_newarray:
	Character c = (Character)signatureTable.get(arg);
	int atype = 0;
	if (c==null || c.charValue()=='V')
	  throw new classfile.builder.ClassFileBuilderException("newarray: Bad atype: "+arg);
	// '[' characters are never produced by signatureTable, so every non-void primitive maps to one
	// of the cases below.
	switch (c.charValue()) {
	case 'Z':
	  atype = T_BOOLEAN;
	  break;
	case 'C':
	  atype = T_CHAR;
	  break;
	case 'F':
	  atype = T_FLOAT;
	  break;
	case 'D':
	  atype = T_DOUBLE;
	  break;
	case 'B':
	  atype = T_BYTE;
	  break;
	case 'S':
	  atype = T_SHORT;
	  break;
	case 'I':
	  atype = T_INT;
	  break;
	case 'J':
	  atype = T_LONG;
	  break;
	}
	addInst(oc, atype);
	break;
      case 196: // wide
	addInst(oc);
	break;
      case OPC_multianewarray:
	if (st.countTokens() != 2)
	  throw new classfile.builder.ClassFileBuilderException("multianewarray: Wrong number of arguments: "+arg);
	try {
	  addInst(oc,
		  st.nextToken(),
		  Short.parseShort(st.nextToken()));
	} catch (NumberFormatException nfe) {
	  throw new classfile.builder.ClassFileBuilderException("multianewarray: Bad dimensions: "+arg);
	}
	break;
      default:
	// just a basic one arg instruction
	addInst(oc);
      }
    }

    // add an instruction, creating the Code attribute if need be.
    private void addInst(int[] inst) {
      // The first instruction added creates the Code attribute, so addTryBlock and the max setters
      // need at least one instruction.
      if (codeAttribute==null)
	codeAttribute = (CodeAttribute) addAttribute("Code");
      insts.addElement(inst);
    }

    private void addPadding(int pc, ByteVector b) {
      // tableswitch and lookupswitch operands start on a 4-byte boundary
      switch (3-(pc&3)) {
      case 3:
	b.append((byte)0);
      case 2:
	b.append((byte)0);
      case 1:
	b.append((byte)0);
      }
    }

    /**
     * Add an exception Name to list of exceptions this method throws.
     * Creates a CONSTANT_Class.
     */
    public void addThrows(String s) {
      if (exceptionsAttribute == null)
	exceptionsAttribute = (ExceptionsAttribute) addAttribute("Exceptions");
      int[] eit = exceptionsAttribute.getExceptionIndexTable();
      // The exceptions list grows by one each call, and duplicates are kept.
      int[] neweit = new int[eit.length+1];
      System.arraycopy(eit, 0, neweit, 0, eit.length);
      neweit[eit.length] = cpm.createConstantClass(s).ID;
      exceptionsAttribute.setExceptionIndexTable(neweit);
    }

    /**
     * Add a try block to this method (optional).
     * The positions are instruction numbers; they are turned into
     * program counter values when the method is resolved.
     *
     * @param startPC the instruction where the try block begins
     * (must not be negative).
     *
     * @param endPC the instruction where the try block ends; if it
     * is negative or past the last instruction, the end of the code is used.
     *
     * @param handlerPC the instruction where the exception handler
     * begins (must not be negative).
     *
     * @param exceptionClass the name of the class that handlerPC
     * catches (e.g. java/io/IOException); null or empty catches
     * any exception.
     */
    public void addTryBlock(int startPC, 
			    int endPC, 
			    int handlerPC, 
			    String exceptionClass) 
      throws classfile.builder.ClassFileBuilderException {

      if (codeAttribute == null)
	throw new classfile.builder.ClassFileBuilderException("addTryBlock: No code");
      if (startPC < 0)
	throw new classfile.builder.ClassFileBuilderException("addTryBlock: Invalid start value: "+startPC);
      if (handlerPC < 0)
	throw new classfile.builder.ClassFileBuilderException("addTryBlock: Invalid handler value: "+handlerPC);

      int[] handler = new int[4];
      handler[0] = startPC;
      handler[1] = endPC;
      handler[2] = handlerPC;
      // A catch type of 0 catches any exception.
      if (exceptionClass == null || exceptionClass.equals(""))
	// 0 catches any exception
	handler[3] = 0;
      else
	handler[3] = cpm.createConstantClass(exceptionClass).ID;

      exceptionTable.addElement(handler);
    }

    private void fixUpCPRefs() {
      int len = insts.size();
      for (int i = 0; i < len; i++) {
	int[] inst = (int[]) insts.elementAt(i);
	// operand 1 of these instructions is a constant pool index
	switch (inst[0]) {
	case OPC_ldc:
	case OPC_ldc_w:
	case OPC_ldc2_w:
	case OPC_getstatic:
	case OPC_putstatic:
	case OPC_getfield:
	case OPC_putfield:
	case OPC_invokevirtual:
	case OPC_invokespecial:
	case OPC_invokestatic:
	case OPC_invokeinterface:
	case OPC_new:
	case OPC_anewarray:
	case OPC_checkcast:
	case OPC_instanceof:
	case OPC_multianewarray:
	  inst[1] = cpm.getCPIndex(inst[1]);
	}
      }
      len = exceptionTable.size();
      for (int i = 0; i < len; i++) {
	int[] tb = (int[]) exceptionTable.elementAt(i);
	// An entry of 0 is the catch-any entry and has no constant behind it.
	if (tb[3] != 0)
	  tb[3] = cpm.getCPIndex(tb[3]);
      }
    }

    private void fixUpOffsetsAndPCs() 
      throws classfile.builder.ResolveException {

      int[] pcs = null;
      boolean wide = false;

      // locateBytes() returns null whenever it had to widen a goto or jsr
      while (pcs == null)
	pcs = locateBytes();

      for (int i = 0, len = insts.size(); i < len; i++) {

	int[] inst = (int[]) insts.elementAt(i);
	switch (inst[0]) {
	case OPC_bipush:
	case OPC_ldc:
	case OPC_newarray:
	  bytecode.append((byte)inst[0]);
	  bytecode.append((byte)inst[1]);
	  break;
	case OPC_sipush:
	case OPC_ldc_w:
	case OPC_ldc2_w:
	case OPC_putstatic:
	case OPC_getstatic:
	case OPC_putfield:
	case OPC_getfield:
	case OPC_invokestatic:
	case OPC_invokespecial:
	case OPC_invokevirtual:
	case OPC_new:
	case OPC_anewarray:
	case OPC_checkcast:
	case OPC_instanceof:
	  bytecode.append((byte)inst[0]);
	  bytecode.appendShort((short)inst[1]);
	  break;
	// loads, stores and ret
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
	  // After an explicit wide, only a 16-bit index follows. Without one, an index above 255 needs
	  // an automatic wide prefix, giving 4 bytes instead of 2; locateBytes must use the same
	  // sizes.
	  if (wide) {
	    bytecode.append((byte)inst[0]);
	    bytecode.appendShort((short)inst[1]);
	  } else if (inst[1] > 255) {
	    bytecode.append((byte)196); // wide
	    bytecode.append((byte)inst[0]);
	    bytecode.appendShort((short)inst[1]);
	  } else {
	    bytecode.append((byte)inst[0]);
	    bytecode.append((byte)inst[1]);
	  }
	  break;
	case OPC_iinc:
	  if (wide) {
	    bytecode.append((byte)OPC_iinc);
	    bytecode.appendShort((short)inst[1]);
	    bytecode.appendShort((short)inst[2]);
	  } else 
	    if ((inst[1] > 255) ||
		(inst[2] > 127) ||
		(inst[2] < -128)) {
	      bytecode.append((byte)196); // wide
	      bytecode.append((byte)OPC_iinc);
	      bytecode.appendShort((short)inst[1]);
	      bytecode.appendShort((short)inst[2]);
	    } else {
	      bytecode.append((byte)OPC_iinc);
	      bytecode.append((byte)inst[1]);
	      bytecode.append((byte)inst[2]);
	    }
	  break;
	// conditional branches; offsets are counted in instructions
	case OPC_ifle:
	case OPC_ifeq:
	case OPC_ifne:
	case OPC_iflt:
	case OPC_ifge:
	case OPC_ifgt:
	case OPC_if_icmpeq:
	case OPC_if_icmpne:
	case OPC_if_icmpge:
	case OPC_if_icmpgt:
	case OPC_if_icmplt:
	case OPC_if_icmple:
	case OPC_if_acmpeq:
	case OPC_if_acmpne:
	case OPC_ifnonnull:
	case OPC_ifnull:
	  bytecode.append((byte)inst[0]);
	  // Branch operands are instruction counts, so the byte offset is the pc of the target
	  // instruction minus the pc of the branch itself; for example, an offset of 2 from
	  // instruction 5 with pcs[5]=10 and pcs[7]=16 becomes 6. The result must fit in a short, and
	  // locateBytes does not widen conditional branches.
	  bytecode.appendShort((short)(pcs[i+inst[1]]-pcs[i]));
	  break;
	case OPC_jsr:
	case OPC_goto:
	  bytecode.append((byte)inst[0]);
	  bytecode.appendShort((short)(pcs[i+inst[1]]-pcs[i]));
	  break;
	case OPC_jsr_w:
	case OPC_goto_w:
	  bytecode.append((byte)inst[0]);
	  bytecode.appendInt(pcs[i+inst[1]]-pcs[i]);
	  break;
	case OPC_tableswitch: {
	  bytecode.append((byte)inst[0]);
	  
	  int low = inst[2], high = inst[3];
	  addPadding(pcs[i], bytecode);
	  // The default target is the first operand, and each offset is taken relative to the pc of
	  // this switch instruction.
	  bytecode.appendInt(pcs[i+inst[1]]-pcs[i]);
	  bytecode.appendInt(low);
	  bytecode.appendInt(high);
	  for (int j = low; j <= high; j++)
	    bytecode.appendInt(pcs[i+inst[j-low+4]]-pcs[i]);
	  break;
	}
	case OPC_lookupswitch:
	  bytecode.append((byte)inst[0]);
	  addPadding(pcs[i], bytecode);
	  bytecode.appendInt(pcs[i+inst[1]]-pcs[i]);
	  bytecode.appendInt(inst[2]);
	  for (int j = 0; j < inst[2]; j++) {
	    // Each pair takes two slots after the opcode, default and npairs: the match at 2j+3 and
	    // the offset at 2j+4.
	    bytecode.appendInt(inst[2*j+3]);
	    bytecode.appendInt(pcs[i+inst[2*j+4]]-pcs[i]);
	  }
	  break;
	case OPC_invokeinterface:
	  bytecode.append((byte)inst[0]);
	  bytecode.appendShort((short)inst[1]);
	  bytecode.append((byte)inst[2]);
	  // invokeinterface has a fourth operand byte that is always 0.
	  bytecode.append((byte)0); // unused
	  break;
	case OPC_multianewarray:
	  bytecode.append((byte)inst[0]);
	  bytecode.appendShort((short)inst[1]);
	  bytecode.append((byte)inst[2]);
	  break;
	case 196: // wide
	  wide = true;
	  // fall through
	default:
	  // all one byte opcodes
	  bytecode.append((byte)inst[0]);
	}
	// The wide flag only reaches the one instruction right after a wide opcode. That instruction
	// is then written with 16-bit operands and no extra wide prefix.
	if (wide && inst[0] != 196)
	  wide = false;
      }
      
      // fix up catch table
      for (int i = 0, len = exceptionTable.size(); i < len; i++) {
	int[] catch_table = (int[]) exceptionTable.elementAt(i);
	// pcs holds one more entry than there are instructions. The last entry is the code length, so
	// a start or handler must name a real instruction.
	if (catch_table[0] >= (pcs.length - 1))
	  throw new classfile.builder.ResolveException("start_pc in exception table is loo large: "+
						 catch_table[0]);
	else
	  catch_table[0] = pcs[catch_table[0]];
	// A negative or too large end means the end of the code, which is the extra final entry of
	// pcs.
	if (catch_table[1] >= (pcs.length - 1) ||
	    catch_table[1] < 0)
	  catch_table[1] = pcs[pcs.length-1];
	else
	  catch_table[1] = pcs[catch_table[1]];
	if (catch_table[2] >= (pcs.length - 1))
	  throw new classfile.builder.ResolveException("handler_pc in exception table is too large: "+
						 catch_table[2]);
	else
	  catch_table[2] = pcs[catch_table[2]];
      }
    }

    private int[] locateBytes() {
      // locate the new pcs, convert gotos if needbe
      boolean wide = false;
      int[] pcs = new int[insts.size()+1];
      int curpos = 0;
      int[] tmpinst;
      
      for (int i = 0, len = insts.size(); i < len; i++) {
	tmpinst = (int[]) insts.elementAt(i);
	pcs[i] = curpos;
	switch (tmpinst[0]) {
	case OPC_ldc:
	  /*  ldc -> ldc_w if the index doesn't fit */
	  if (tmpinst[1] >= 255) {
	    tmpinst[0] = OPC_ldc_w;
	    curpos += ClassFileConstants.opcLengths[OPC_ldc_w];
	  } else
	    curpos += ClassFileConstants.opcLengths[OPC_ldc];
	  break;
	case OPC_lookupswitch:
	  // This is the opcode byte, then padding to the next multiple of 4, then default and npairs
	  // (8 bytes), then 8 bytes for each pair. At curpos 5 that is 1+2+8+8·npairs.
	  curpos += (1+((3-(curpos&3))))+
	    (8+tmpinst[2]*8);
	  break;
	case OPC_tableswitch:
	  // This is the opcode byte, then padding, then default, low and high (12 bytes), then 4 bytes
	  // for each offset from low to high. For low 0 and high 2 at curpos 0 that is 1+3+12+12 = 28.
	  curpos += (1+((3-(curpos&3))))+
	    (12+(tmpinst[3]-tmpinst[2]+1)*4);
	  break;
	case OPC_goto:
	case OPC_jsr:
	  /* backward targets already have their pcs */
	  if (tmpinst[1] < 0 && 
	      (pcs[i+tmpinst[1]] - curpos) < -32768) {
	    if (tmpinst[0] == OPC_goto)
	      tmpinst[0] = OPC_goto_w;
	    else
	      tmpinst[0] = OPC_jsr_w;
	    curpos += 5;
	  } else
	    curpos += 3;
	  break;
	// loads, stores and ret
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
	  if (wide)
	    curpos += 3;
	  else if (tmpinst[1] > 255)
	    curpos += 4;
	  else
	    curpos += 2;
	  break;
	case OPC_iinc:
	  if (wide) 
	    curpos += 5;
	  else if ((tmpinst[1] > 255) ||
		   (tmpinst[2] > 127) ||
		   (tmpinst[2] < -128))
	    curpos += 6;
	  else
	    curpos += 3;
	  break;
	case 196: // wide
	  wide = true;
	  // fall through
	default:
	  curpos += ClassFileConstants.opcLengths[tmpinst[0]];
	  break;
	}
	if (wide &&
	    tmpinst[0] != 196)
	  wide = false;
      }
      
      // forward gotos and jsrs can only be checked once all pcs are known;
      // widening one changes the pcs, so they have to be located again
      for (int i = 0, len = insts.size(); i < len; i++) {
	tmpinst = (int[]) insts.elementAt(i);
	switch (tmpinst[0]) {
	case OPC_goto:
	case OPC_jsr:
	  // Forward targets are only known after the whole first loop, so they are checked here. A
	  // widened jump grows from 3 to 5 bytes and moves every later pc, so the caller has to locate
	  // the bytes again.
	  if (tmpinst[1] > 0 && 
	      (pcs[i+tmpinst[1]] - pcs[i]) > 32767) {
	    if (tmpinst[0] == OPC_goto)
	      tmpinst[0] = OPC_goto_w;
	    else
	      tmpinst[0] = OPC_jsr_w;
	    System.err.println("goto or jsr was too big.. relocating bytes");
	    System.err.println("Not to worry, but contact Morgan.");
	    return null;
	  }
	}
      }
      
      pcs[pcs.length-1] = curpos;
      return pcs;
    }

    /**
     * @return how many instructions this method has 
     * (i.e., how many times you called a addInst method)
     */
    public int numInsts() {
      return insts.size();
    }
    
    /**
     * Resolve this Method's indices into valid indices for writing
     * out the Class file.
     */
    public void resolve() 
      throws classfile.builder.ResolveException {

      this.setNameIndex(cpm.getCPIndex(this.getNameIndex()));
      this.setSigIndex(cpm.getCPIndex(this.getSigIndex()));

      Vector attributes = this.getAttributes();
      for (int i = 0; i < attributes.size(); i++) {
	Attribute ainfo = (Attribute) attributes.elementAt(i);
	ainfo.setNameIndex(cpm.getCPIndex(ainfo.getNameIndex()));
      }
      
      if (exceptionsAttribute != null) {
	int[] exceptionIndexTable = 
	  exceptionsAttribute.getExceptionIndexTable();
	for (int i = 0; i < exceptionIndexTable.length; i++)
	  exceptionIndexTable[i] = 
	    cpm.getCPIndex(exceptionIndexTable[i]);
	exceptionsAttribute.setExceptionIndexTable(exceptionIndexTable);
      }
      
      if (codeAttribute != null) {
	// Constant references are fixed before the pcs are located, because locateBytes widens an ldc
	// according to its final pool index.
	fixUpCPRefs();
	fixUpOffsetsAndPCs();
	codeAttribute.setCode(bytecode.toByteArray());
	// The table is flattened as start, end, handler and catch type for each entry.
	int[] et = new int[exceptionTable.size()*4];
	for (int i = 0; i < exceptionTable.size(); i++)
	  System.arraycopy((int[])exceptionTable.elementAt(i), 0, et, i*4, 4);
	codeAttribute.setExceptionTable(et);
      }
    }

    /**
     * Parse the access modifiers (like "public static final") and
     * set them for this method.
     *
     * @param access_flags the modifiers for this method in
     * "public static final" format
     */
    
    public void setAccessFlags(String access_flags) 
      throws classfile.builder.ClassFileBuilderException {
      setAccessFlags(ClassFileBuilder.parseAccessFlags(access_flags));
    }
    
    /**
     * Sets this method as deprecated.
     * The Deprecated attribute is added only once.
     */
    public void setAsDeprecated() {
      if (deprecated)
	return;
      deprecated = true;
      addAttribute("Deprecated");
    }

    /**
     * Sets this method as synthetic.
     * The Synthetic attribute is added only once.
     */ 
    public void setAsSynthetic() {
      if (synthetic)
	return;
      synthetic = true;
      addAttribute("Synthetic");
    }

    /**
     * Set the descriptor of this method, optionally parsing it.  For
     * example, a descriptor of "(java.io.File[][], int)void"
     * gets parsed to ([[Ljava/io/File;I)V
     */
    public void setDescriptor(String descriptor, boolean parseDescriptor) 
      throws classfile.builder.ClassFileBuilderException {

      if (parseDescriptor)
	descriptor = ClassFileBuilder.parseMethodDescriptor(descriptor);
      this.setSigIndex(cpm.createConstantUtf8(descriptor).ID);
      // The descriptor as set, parsed if asked, is kept for setMaxLocals to read with Descriptor.
      this.descriptor = descriptor;
    }

    /**
     * Calculate the maximum number of local variables of this method
     * from its code and its parameters (plus 'this' for non-static
     * methods) and set it in the CodeAttribute.
     *
     * @exception classfile.builder.ClassFileBuilderException if there is no code
     */
    public void setMaxLocals() 
      throws classfile.builder.ClassFileBuilderException {

      if (codeAttribute == null)
	throw new classfile.builder.ClassFileBuilderException("setMaxLocals(): No code");

      Enumeration parms = new Descriptor(descriptor, true).paramSigs();

      int numparms = 0;

      // a long or double parameter takes two slots
      while (parms.hasMoreElements())
	numparms += slots((String) parms.nextElement());

      // non-static methods get 'this' as well
      if ((getAccessFlags() & ACC_STATIC) == 0)
	numparms++;

      setMaxLocals(codeAttribute.calcMaxLocals(numparms));
    }
 
    /**
     * Set the maximum number of local variables of this method
     * in the CodeAttribute.
     *
     * @see classfile.builder.ClassFileBuilder.Method#setMaxLocals()
     * @exception classfile.builder.ClassFileBuilderException if there is no code
     */
    public void setMaxLocals(int maxlocals) 
      throws classfile.builder.ClassFileBuilderException {

      if (codeAttribute == null)
	throw new classfile.builder.ClassFileBuilderException("setMaxLocals(int): No code");
      codeAttribute.setMaxLocals(maxlocals);
    }

    /**
     * Calculate the maximum number of words on the operand stack
     * from the code and set it in the CodeAttribute.
     *
     * @exception classfile.builder.ClassFileBuilderException if there is no code
     */
    public void setMaxStack() 
      throws classfile.builder.ClassFileBuilderException {

      if (codeAttribute == null)
	throw new classfile.builder.ClassFileBuilderException("setMaxStack(): No code");
      setMaxStack(codeAttribute.calcMaxStack());
    }

    /**
     * Set the maximum number of words on the operand stack in the
     * CodeAttribute.
     * 
     * @see classfile.builder.ClassFileBuilder.Method#setMaxStack()
     * @exception classfile.builder.ClassFileBuilderException if there is no code
     */
    public void setMaxStack(int maxStack) 
      throws classfile.builder.ClassFileBuilderException {

      if (codeAttribute == null)
	throw new classfile.builder.ClassFileBuilderException("setMaxStack(int): No code");
      codeAttribute.setMaxStack(maxStack);
    }

    /**
     * Set the name of this method.
     */
    public void setName(String name) {
      this.setNameIndex(cpm.createConstantUtf8(name).ID);
    }
  }
}
