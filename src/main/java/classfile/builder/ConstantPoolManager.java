package classfile.builder;

import classfile.ClassFile;
import classfile.ClassFileConstants;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A <code>ConstantPoolManager</code> class manages a class file's
 * constant pool. It hides the mechanisms for identifying new constants
 * and adding them to the constant pool.
 *
 * <p>Every constant managed here is identified by a unique integer
 * identifier, which is mapped to a constant pool index by
 * <code>resolve</code>.
 *
 * <p>Tags used: 1 UTF8, 3 integer, 4 float, 5 long, 6 double,
 * 7 class, 8 string, 9 fieldref, 10 methodref,
 * 11 interface methodref, 12 name and type; tag 2 is unused.
 */

public class ConstantPoolManager implements ClassFileConstants, Resolution
  {
    /**
     * All the constants in this <code>ConstantPoolManager</code> object
     * organized by their tags.
     */
    private Vector[] constantsByTag = new Vector[13];

    /**
     * A table associating a Constant Pool index with each Constant
     * identifier.
     */
    private Hashtable table = new Hashtable ();

    /**
     * The <code>ClassFile</code> object this piece of constant pool
     * corresponds to.
     */
    private ClassFile cf;

    /**
     * The current Constant identifier.
     */
    private int currID = 1;

    /**
     * Constructs a <code>ConstantPoolManager</code> object that
     * manages constant pool for the given <code>ClassFile</code>.
     *
     * <p>The actual constant pool will only be accessible after the
     * <code>resolve</code> method has been invoked. Refer to the comment
     * for that method for more details.
     */
    public ConstantPoolManager (ClassFile cf) { 
	this.cf = cf;	

	constantsByTag[1] = new Vector();
	for (int i = 3; i <= 12; i++)
	    constantsByTag[i] = new Vector();
    }

    /**
     * Returns every constants in this <code>ConstantPoolManager</code>
     * object.
     *
     * @see #constantsByTag
     */
    private Enumeration[] constants () { 
	Enumeration[] ret = new Enumeration [13];

	ret[1] = constantsByTag[1].elements();
	for (int i = 3; i <= 12; i++)
	    ret[i] = constantsByTag[i].elements();

	return ret; 
    }

    /**
     * Creates a constant whose tag is the one specified. The tag must
     * be <code>CONSTANT_Utf8</code> or one of the tags from 
     * <code>CONSTANT_Integer</code> to <code>CONSTANT_NameAndType</code>.
     * Otherwise, <code>null</code> is returned. The data associated
     * with the Constant have to be set later before the Constant
     * object is used.
     *
     * @param tag tag of the constant
     * @return a new Constant object with the given tag; or
     * <code>null</code> if the tag is illegal
     */
    public ClassFile.Constant createConstant (short tag) 
    {
	// Tag 2 has no bucket, so only 1 and 3 to 12 are accepted.
	if (tag != CONSTANT_Utf8 && (tag < CONSTANT_Integer || 
				     tag > CONSTANT_NameAndType)) 
	    return null;
	else {
	    ClassFile.Constant c = cf.new Constant (tag);  
	    // IDs begin at 1 and only rise, so a deleted ID is never given out again.
	    c.ID = currID++;
	    constantsByTag[tag].addElement (c);

	    return c;
	}
    }

    /**
     * Used to create a constant pool entry of type double. If a
     * constant with the same value exists, the old entry is reused.
     * If not, a new entry is added.
     *
     * <p>
     *
     * This is a convenience method.
     *
     * @return constant pointer of the specified double value; or
     * <code>null</code> if the tag is not the double tag
     */
    public ClassFile.Constant createConstant (short tag, double d)
    {
	if (tag != CONSTANT_Double) return null;

	ClassFile.Constant c;
	Enumeration e = constantsByTag[CONSTANT_Double].elements();

	while (e.hasMoreElements()) {
	    c = (ClassFile.Constant) e.nextElement();
	    if (Double.doubleToLongBits(c.getDouble()) == Double.doubleToLongBits(d)) return c;
	}

	c = createConstant (tag);
	c.setDouble (d);
	return c;
    }

    /**
     * Used to create a constant pool entry of type float. If a
     * constant with the same value exists, the old entry is reused.
     * If not, a new entry is added.
     *
     * <p>
     *
     * This is a convenience method.
     *
     * @return constant pointer of the specified float value; or
     * <code>null</code> if the tag is not the float tag
     */
    public ClassFile.Constant createConstant (short tag, float f)
    {
	if (tag != CONSTANT_Float) return null;

	ClassFile.Constant c;
	Enumeration e = constantsByTag[CONSTANT_Float].elements();

	while (e.hasMoreElements()) {
	    c = (ClassFile.Constant) e.nextElement();
	    if (Float.floatToIntBits(c.getFloat()) == Float.floatToIntBits(f)) return c;
	}

	c = createConstant (tag);
	c.setFloat (f);
	return c;
    }

    /**
     * Used to create a constant pool entry holding one integer: an
     * integer constant, a class or a string. If a constant with the
     * same value exists, the old entry is reused. If not, a new entry
     * is added.
     *
     * <p>
     *
     * This is a convenience method.
     *
     * @return constant pointer of the specified integer value; or
     * <code>null</code> if the tag is not one of those
     */
    public ClassFile.Constant createConstant (short tag, int value)
    {
	if (tag != CONSTANT_Class && tag != CONSTANT_String && 
	    tag != CONSTANT_Integer) return null;

	ClassFile.Constant c;
	Enumeration e = constantsByTag[tag].elements();

	while (e.hasMoreElements()) {
	    c = (ClassFile.Constant) e.nextElement();
	    switch (tag) {
	    // No break here: a class constant that fails the name test goes on to the string index
	    // test and then the integer test.
	    case CONSTANT_Class:
		if (c.getNameIndex() == value) return c;
	    case CONSTANT_String:
		if (c.getStringIndex() == value) return c;
		break;
	    }
	    // Runs for every tag, including class and string constants that matched neither index
	    // test.
	    if (c.getInteger() == value) return c;
	}

	c = createConstant (tag);
	switch (tag) {
	case CONSTANT_Integer: c.setInteger (value); break;
	case CONSTANT_String:  c.setStringIndex (value); break;
	case CONSTANT_Class:   c.setNameIndex (value); break;
	}

	return c;
    }

    /**
     * Used to create a constant pool entry of a two-integer
     * constant. If a constant with the same value exists, the old
     * entry is reused. If not, a new entry is added.
     *
     * <p>
     *
     * This is a convenience method.
     *
     * @return constant pointer of the specified integer values; or
     * <code>null</code> if the tag is not a two-integer tag
     */
    public ClassFile.Constant createConstant (short tag, int n1, int n2)
    {
	if (tag != CONSTANT_Fieldref && tag != CONSTANT_Methodref && 
	    tag != CONSTANT_InterfaceMethodref && tag != CONSTANT_NameAndType) 
	    return null;

	ClassFile.Constant c;
	Enumeration e = constantsByTag[tag].elements();

	while (e.hasMoreElements()) {
	    c = (ClassFile.Constant) e.nextElement();
	    switch (tag) {
	    case CONSTANT_Fieldref:
	    case CONSTANT_Methodref:
	    case CONSTANT_InterfaceMethodref:
		if (c.getClassIndex() == n1 && c.getNameAndTypeIndex() == n2)
		    return c;
		break;
	    }
	    // For ref tags this runs after the class and name-and-type test fails, so it also compares
	    // name and signature indices.
	    if (c.getNameIndex() == n1 && c.getSigIndex() == n2) return c;
	}

	c = createConstant (tag);
	switch (tag) {
	case CONSTANT_Fieldref:
	case CONSTANT_Methodref:
	case CONSTANT_InterfaceMethodref:
	    c.setClassIndex (n1); c.setNameAndTypeIndex (n2); break;
	case CONSTANT_NameAndType:	
	    c.setNameIndex (n1); c.setSigIndex (n2);
	}

	return c;
    }

    /**
     * Used to create a constant pool entry of type long. If a
     * constant with the same value exists, the old entry is reused.
     * If not, a new entry is added.
     *
     * <p>
     *
     * This is a convenience method.
     *
     * @return constant pointer of the specified long value; or
     * <code>null</code> if the tag is not the long tag
     */
    public ClassFile.Constant createConstant (short tag, long l)
    {
	if (tag != CONSTANT_Long) return null;

	ClassFile.Constant c;
	Enumeration e = constantsByTag[CONSTANT_Long].elements();

	while (e.hasMoreElements()) {
	    c = (ClassFile.Constant) e.nextElement();
	    if (c.getLong() == l) return c;
	}

	c = createConstant (tag);
	c.setLong (l);
	return c;
    }

    /**
     * Used to create a constant pool entry of type UTF8. If a
     * constant with the same value exists, the old entry is reused.
     * If not, a new entry is added.
     *
     * <p>This is a convenience method.
     *
     * @return constant pointer of the specified string value; or
     * <code>null</code> if the tag is not the UTF8 tag or the string
     * is <code>null</code>
     */
    public ClassFile.Constant createConstant (short tag, String s)
    {
	if (tag != CONSTANT_Utf8 || s == null) return null;

	ClassFile.Constant c;
	Enumeration e = constantsByTag[CONSTANT_Utf8].elements();

	while (e.hasMoreElements()) {
	    c = (ClassFile.Constant)e.nextElement();
	    // Matching goes by string equality, so equal strings share one UTF8 entry.
	    if (c.getBytes().equals(s))	return c;
	}	

	c = createConstant (tag);
	c.setBytes (s);
	return c;
    }

    /**
     * This is a convenience method. First, a UTF8 constant is created
     * for the name of the class (which must be in fully qualified
     * form). Next, <code>createConstant</code> is called on the
     * result of the last operation with tag <code>CONSTANT_Class</code>.
     *
     * @see #createConstant(short, int)
     * @see #createConstant(short, String)
     * @see #createConstantUtf8
     */
    public ClassFile.Constant createConstantClass (String className)
    {
	ClassFile.Constant c1 = createConstant ((short) CONSTANT_Utf8, className);
	// The class constant holds the UTF8 constant's ID, not a pool index; resolve rewrites it
	// later.
	return createConstant ((short) CONSTANT_Class, c1.ID);
    }

    /**
     * This is a convenience method. <code>createConstant</code> is
     * called with tag <code>CONSTANT_Double</code> and the given value.
     *
     * @see #createConstant(short, double)
     */
    public ClassFile.Constant createConstantDouble (double f)
    {
	return createConstant ((short) CONSTANT_Double, f);
    }

    /**
     * This is a convenience method. First, <code>createConstantClass</code>
     * is invoked on <code>className</code>, <code>createConstantNameAndType</code>
     * is invoked on <code>fieldName</code> and <code>fieldSig</code>. Then
     * <code>createConstant</code> is called on the results of the previous
     * operations with tag <code>CONSTANT_Fieldref</code>.
     *
     * @see #createConstant(short, int, int)
     * @see #createConstantClass
     * @see #createConstantNameAndType
     */
    public ClassFile.Constant createConstantFieldref( 
                                       String className,
                                       String fieldName,
                                       String fieldSig )
    {
	ClassFile.Constant cClass = createConstantClass (className);
	ClassFile.Constant cNameAndType = 
	    createConstantNameAndType (fieldName, fieldSig);
	return createConstant ((short) CONSTANT_Fieldref, cClass.ID, cNameAndType.ID);
    }

    /**
     * This is a convenience method. <code>createConstant</code> is
     * called with tag <code>CONSTANT_Float</code> and the given value.
     *
     * @see #createConstant(short, float)
     */
    public ClassFile.Constant createConstantFloat (float f)
    {
	return createConstant ((short) CONSTANT_Float, f);
    }

    /**
     * This is a convenience method. <code>createConstant</code> is 
     * invoked with tag <code>CONSTANT_Integer</code> and the given value.
     *
     * @see #createConstant(short, int)
     */
    public ClassFile.Constant createConstantInteger (int n)
    {
	return createConstant ((short) CONSTANT_Integer, n);
    }

    /**
     * This is a convenience method. First, <code>createConstantClass</code>
     * is invoked on <code>className</code> (in fully qualified form), 
     * <code>createConstantNameAndType</code>
     * is invoked on <code>methodName</code> and <code>methodSig</code>. Then
     * <code>createConstant</code> is called on the results of the previous
     * operations with tag <code>CONSTANT_InterfaceMethodref</code>.
     *
     * @see #createConstant(short, int, int)
     * @see #createConstantClass
     * @see #createConstantNameAndType
     */
    public ClassFile.Constant createConstantInterfaceMethodref (String className, 
						      String methodName, 
						      String methodSig)
    {
	ClassFile.Constant cClass = createConstantClass (className);
	ClassFile.Constant cNameAndType = 
	    createConstantNameAndType (methodName, methodSig);

	return createConstant ((short) CONSTANT_InterfaceMethodref,
			       cClass.ID, cNameAndType.ID);
    }

    /**
     * This is a convenience method. <code>createConstant</code> is 
     * invoked with tag <code>CONSTANT_Long</code> and the given value.
     *
     * @see #createConstant(short, long)
     */
    public ClassFile.Constant createConstantLong (long l)
    {
	return createConstant ((short) CONSTANT_Long, l);
    }

    /**
     * This is a convenience method. First, <code>createConstantClass</code>
     * is invoked on <code>className</code> (in fully qualified form), 
     * <code>createConstantNameAndType</code>
     * is invoked on <code>methodName</code> and <code>methodSig</code>. Then
     * <code>createConstant</code> is called on the results of the previous
     * operations with tag <code>CONSTANT_Methodref</code>.
     *
     * @see #createConstant(short, int, int)
     * @see #createConstantClass
     * @see #createConstantNameAndType
     */
    public ClassFile.Constant createConstantMethodref (String className, 
						      String methodName, 
						      String methodSig)
    {
	ClassFile.Constant cClass = createConstantClass (className);
	ClassFile.Constant cNameAndType = 
	    createConstantNameAndType (methodName, methodSig);

	return createConstant ((short) CONSTANT_Methodref,
			       cClass.ID, cNameAndType.ID);
    }

    /**
     * This is a convenience method. First, UTF8 constants are created
     * for the field or method name and its signature. Next,
     * <code>createConstant</code> is called with
     * <code>CONSTANT_NameAndType</code> on the previous results.
     *
     * @see #createConstant(short, int, int)
     * @see #createConstant(short, String)
     */
    public ClassFile.Constant createConstantNameAndType (String fieldOrMethodName, 
				       	       String fieldOrMethodSig)
    {
	ClassFile.Constant name = createConstant ((short) CONSTANT_Utf8, fieldOrMethodName);
	ClassFile.Constant sig = createConstant ((short) CONSTANT_Utf8, fieldOrMethodSig);

	return createConstant ((short) CONSTANT_NameAndType, name.ID, sig.ID);
    }

    /**
     * This is a convenience method. First, a UTF8 constant is created
     * for <code>s</code>. Next, <code>createConstant</code> is called on
     * the result of the previous operation with tag
     * <code>CONSTANT_String</code>.
     *
     * @see #createConstant(short, int)
     * @see #createConstant(short, String)
     */
    public ClassFile.Constant createConstantString (String s)
    {
	ClassFile.Constant c1 = createConstant ((short) CONSTANT_Utf8, s);
	return createConstant ((short) CONSTANT_String, c1.ID);
    }

    /**
     * This is a convenience method. <code>createConstant</code> is
     * called on CONSTANT_Utf8 and <code>s</code>.
     *
     * @see #createConstant(short, String)
     */
    public ClassFile.Constant createConstantUtf8 (String s)
    {
	return createConstant ((short) CONSTANT_Utf8, s);
    }

    /**
     * Deletes a constant associated with this <code>ConstantPoolManager</code>
     * object.
     *
     * <p>If the constant does not exist, this method is a no-op.
     *
     * @param id unique constant identifier for the constant to be deleted
     * @see #deleteConstant(ClassFile.Constant)
     * @see #findConstant(int)
     */
    public void deleteConstant (int id) {
	deleteConstant (findConstant(id));
    }

    /**
     * The constant is searched in the constants for this
     * <code>ConstantPoolManager</code> object. If it's not found,
     * nothing happens.
     *
     * @param c constant to be deleted
     */
    public void deleteConstant (ClassFile.Constant c) {
	if (c == null) return;

	short t = c.getTag();
	// Uses the tag as an index, so the constant must carry one of the managed tags.
	int index = constantsByTag[t].indexOf(c);

	if (index < 0)
	    return;

	constantsByTag[t].removeElementAt (index);
    }

    /**
     * Looks for a constant with the given identifier associated with
     * this <code>ConstantPoolManager</code> object.
     *
     * @param id unique constant identifier for the constant to search for
     * @return the <code>Constant</code> object for the specified
     * constant identifier; the null reference is returned if it can't
     * be found
     */
    public ClassFile.Constant findConstant (int id) {
	Enumeration[] constants = constants();
	ClassFile.Constant c;

	for (int i=1; i<=12; i++) {
	    if (i == 2) continue;

	    while (constants[i].hasMoreElements()) {
		c = (ClassFile.Constant)constants[i].nextElement();
		if (c.ID == id) return c;
	    }
	}

	return null;
    }

    /**
     * Return the constant pool as a vector that can be used directly
     * in the <code>ClassFile</code> object. Before this method is 
     * called the method <code>resolve</code> should be called
     * indicating that the process of adding constants to the constant
     * pool is over.
     *
     * @see #resolve
     * @see Resolution
     */
    public Vector generateCP () {
	Vector cp = cf.getConstantPool();
	Enumeration[] constants = constants();

	for (int i = 1; i <= 12; i++) {
	    if (i == 2) continue;

	    while (constants[i].hasMoreElements()) {
		ClassFile.Constant c = (ClassFile.Constant)constants[i].nextElement();
		// Each slot comes from the table made by resolve; a constant added after resolve has no
		// entry, and unboxing the missing value fails.
		cp.setElementAt (c, 
				 ((Integer)table.get(new Integer(c.ID))).intValue());
	    }
	}

	cf.setCPCount (cp.size());
	return cp;
    }

    /**
     * Returns the index of a constant in the actual constant pool
     * associated with this <code>ConstantPoolManager</code> object.
     *
     * @param id identifier of the constant to find the index for
     * @return the constant pool index of the constant with the given
     * identifier; if no such constant is found, <code>0</code> is
     * returned; this is not an error
     */
    public int getCPIndex (int id) {
	Integer i = (Integer)table.get(new Integer(id));

	return (i == null) ? 0 : i.intValue();
    }

    /**
     * Class file constant pool is first constructed here. Methods for
     * adding constants to the constant pool are available before
     * calling this method. The class using a
     * <code>ConstantPoolManager</code> object should first add all
     * the constants before calling this method, so that it can obtain
     * valid indices into the constant pool, each of these indices
     * being the result of a call to <code>getCPIndex</code>.
     *
     * @see #getCPIndex
     * @see #generateCP
     */
    public void resolve () {
	// Clearing drops the mapping from any earlier resolve before indices are given out again.
	table.clear();

	Vector cp = cf.getConstantPool();
	Enumeration[] constants = constants();

	// Index 0 of the pool is never used, so numbering begins at 1.
	int start = 1;

	// assign pool indices starting with the highest tag; long and
	// double constants take two slots
	for (int t = 12; t > 0; t--) {
	    if (t == 2) continue;

	    // Long and double take two slots: a long placed at 4 makes the next index 6.
	    int inc = (t == CONSTANT_Long || t == CONSTANT_Double) ? 2 : 1;
	    while (constants[t].hasMoreElements()) {
		ClassFile.Constant cr = (ClassFile.Constant)constants[t].nextElement();
		table.put (new Integer (cr.ID), new Integer (start));
		start += inc;
	    }
	}

	// With pool size equal to the next free index, every assigned index is a valid slot.
	cp.setSize(start);

	// rewrite references from constant identifiers to pool indices
	constants = constants();
	for (int i=1; i<=12; i++) {
	    if (i == 2) continue;

	    while (constants[i].hasMoreElements()) {
		ClassFile.Constant c = (ClassFile.Constant)constants[i].nextElement();

		switch (i) {
		case CONSTANT_NameAndType:
		    // Stored IDs are swapped for pool indices, so a second resolve would look up indices
		    // as IDs.
		    c.setNameIndex (((Integer)table.get(new Integer(c.getNameIndex()))).intValue());	
		    c.setSigIndex (((Integer)table.get(new Integer(c.getSigIndex()))).intValue());
		    break;
		case CONSTANT_Class:
		    c.setNameIndex (((Integer)table.get(new Integer(c.getNameIndex()))).intValue());
		    break;
		case CONSTANT_Fieldref:
		case CONSTANT_Methodref:
		case CONSTANT_InterfaceMethodref:
		    c.setClassIndex (((Integer)table.get(new Integer(c.getClassIndex()))).intValue()); 
		    c.setNameAndTypeIndex (((Integer)table.get(new Integer(c.getNameAndTypeIndex()))).intValue());
		    break;
		case CONSTANT_String:
		    c.setStringIndex (((Integer)table.get(new Integer(c.getStringIndex()))).intValue());
		    break;
		default:
		}
	    }
	}
    }
  }
