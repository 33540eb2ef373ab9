package classfile.builder;

/**
 * An exception that gets thrown by a <code>Resolution</code> object
 * if it is unable to get something straightened out. If a class needs
 * information from other classes in order to generate its data, the
 * exception might result from one of the classes not being able to
 * provide such information.
 *
 * @see Resolution
 */

public class ResolveException extends ClassFileBuilderException
  {
    /**
     * Constructs a default resolve exception.
     */
    public ResolveException () { super(); }

    /**
     * Constructs a resolve exception with a useful message.
     * 
     * @see Throwable#getMessage
     */
    public ResolveException (String s) { super(s); }
  }
