package classfile;

/**
 * The access flags of a class, field, method or inner class, printed
 * as Java modifiers.
 */
public class AccessFlags implements ClassFileConstants
  {
    /**
     * The flag bits that are named, in Java's modifier order.
     */
    private static final int[] bits = {
	ACC_PUBLIC, ACC_PROTECTED, ACC_PRIVATE, ACC_ABSTRACT, ACC_STATIC,
	ACC_FINAL, ACC_TRANSIENT, ACC_VOLATILE, ACC_SYNCHRONIZED, ACC_NATIVE };

    /**
     * The names of <code>bits</code>.
     */
    private static final String[] names = {
	"public", "protected", "private", "abstract", "static", "final",
	"transient", "volatile", "synchronized", "native" };

    private int flags;
    private boolean isClass;
    private boolean compact;

    /**
     * Flags of a field or method.
     */
    public AccessFlags (int flags) { this(flags, false); }

    /**
     * @param isClass true if these are a class's flags, whose bit 0x20
     * is ACC_SUPER
     */
    public AccessFlags (int flags, boolean isClass) {
	this(flags, isClass, false);
    }

    /**
     * @param compact true if <code>toString</code> leaves out the space
     * after the last name
     */
    public AccessFlags (int flags, boolean isClass, boolean compact) {
	this.flags = flags;
	this.isClass = isClass;
	this.compact = compact;
    }

    /**
     * Returns true if the ACC_INTERFACE bit is set.
     */
    public boolean isInterface () { return (flags & ACC_INTERFACE) != 0; }

    /**
     * Returns true if the ACC_SUPER bit is set.
     */
    public boolean isSuper () { return (flags & ACC_SUPER) != 0; }

    /**
     * Returns the modifiers whose bits are set, each followed by a space
     * unless it is the last one of compact flags. The interface bit is
     * not named, nor ACC_SUPER.
     */
    public String toString () {
	StringBuffer s = new StringBuffer();
	// The order of bits fixes the output order, so ACC_PUBLIC, ACC_STATIC and ACC_FINAL print as
	// "public static final ". On a class, bit 0x20 means ACC_SUPER and is no modifier, so the
	// entry equal to ACC_SUPER is skipped.
	for (int i = 0; i < bits.length; i++)
	    if ((flags & bits[i]) != 0 && !(isClass && bits[i] == ACC_SUPER))
		s.append(names[i]).append(' ');
	// Only the trailing space is dropped. With no named bits set, both modes give an empty string.
	if (compact && s.length() > 0)
	    s.setLength(s.length() - 1);
	return s.toString();
    }
  }
