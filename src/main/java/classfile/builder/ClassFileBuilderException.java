package classfile.builder;

/**
 * A type of exception thrown by the class file builder classes if
 * something goes wrong during building.
 */

public class ClassFileBuilderException extends Exception
  {
    /**
     * Constructor with no message.
     */
    public ClassFileBuilderException () { super (); }

    /**
     * Constructs a classfile builder exception with a useful message. To get the
     * message, call the getMessage function.
     *
     * @param s useful message explaining the exceptional condition
     * @see Throwable#getMessage
     */
    public ClassFileBuilderException (String s) { super (s); }
  }
