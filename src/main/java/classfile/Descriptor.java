package classfile;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A field or method descriptor, such as <code>"[Ljava/lang/String;"</code>
 * or <code>"(IJ)V"</code>, with its types in descriptor form and in
 * Java form (<code>"java.lang.String[]"</code>, <code>"int"</code>).
 */
public class Descriptor
  {
    /**
     * The parameter descriptors of a method.
     */
    private Vector params = new Vector();

    /**
     * The type of a field or the return type of a method.
     */
    private String type;

    /**
     * Parses a descriptor.
     *
     * @param descriptor the descriptor
     * @param isMethod true for a method descriptor, false for a field
     * descriptor
     * @exception MalformedDescriptorException if the descriptor is not
     * of that form
     */
    public Descriptor (String descriptor, boolean isMethod) {
	int i = 0;
	if (isMethod) {
	    // With no ')' this is -1, so the loop is skipped and the check below throws.
	    int close = descriptor.indexOf(')');
	    for (i = 1; i < close; i = typeEnd(descriptor, i))
		params.addElement(descriptor.substring(i, typeEnd(descriptor, i)));
	    // Parameters must end exactly at ')'; a class type whose ';' lies past it overshoots.
	    if (!descriptor.startsWith("(") || i != close)
		throw new MalformedDescriptorException(descriptor);
	    i++;
	}
	// 'V' is allowed only as a method's return type; typeEnd rejects it anywhere else.
	if (isMethod && descriptor.substring(i).equals("V"))
	    type = "V";
	else if (typeEnd(descriptor, i) == descriptor.length())
	    type = descriptor.substring(i);
	else throw new MalformedDescriptorException(descriptor);
    }

    /**
     * Returns the index after the field type that starts at
     * <code>start</code>.
     */
    private static int typeEnd (String d, int start) {
	int i = start;
	while (i < d.length() && d.charAt(i) == '[')
	    i++;
	if (i < d.length() && "BCDFIJSZ".indexOf(d.charAt(i)) >= 0)
	    return i + 1;
	// Requiring semi > i + 1 rejects an empty class name such as "L;".
	int semi = d.indexOf(';', i);
	if (i < d.length() && d.charAt(i) == 'L' && semi > i + 1)
	    return semi + 1;
	throw new MalformedDescriptorException(d);
    }

    /**
     * Returns a type descriptor in Java form.
     */
    private static String javaType (String sig) {
	// Counts the leading '['; for "[[Ljava/lang/String;" dims is 2 and the name is cut between 'L'
	// and ';'.
	int dims = sig.lastIndexOf('[') + 1;
	String t;
	switch (sig.charAt(dims)) {
	case 'B': t = "byte"; break;
	case 'C': t = "char"; break;
	case 'D': t = "double"; break;
	case 'F': t = "float"; break;
	case 'I': t = "int"; break;
	case 'J': t = "long"; break;
	case 'S': t = "short"; break;
	case 'Z': t = "boolean"; break;
	case 'V': t = "void"; break;
	default: t = sig.substring(dims + 1, sig.length() - 1).replace('/', '.');
	}
	for (int i = 0; i < dims; i++)
	    t += "[]";
	return t;
    }

    /**
     * Returns the type of a field descriptor in Java form.
     */
    public String fieldType () { return javaType(type); }

    /**
     * Returns the parameter types of a method descriptor in descriptor
     * form, as <code>String</code>s.
     */
    public Enumeration paramSigs () { return params.elements(); }

    /**
     * Returns the parameter types of a method descriptor in Java form, as
     * <code>String</code>s.
     */
    public Enumeration paramTypes () {
	Vector v = new Vector();
	for (int i = 0; i < params.size(); i++)
	    v.addElement(javaType((String) params.elementAt(i)));
	return v.elements();
    }

    /**
     * Returns the return type of a method descriptor in Java form.
     */
    public String returnType () { return javaType(type); }
  }
