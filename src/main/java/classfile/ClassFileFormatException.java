package classfile;

/**
 * Thrown for class file data whose form is not allowed. It is
 * unchecked, so that it can pass through callers that only look at
 * data which has been checked when it was read.
 */
public class ClassFileFormatException extends RuntimeException
  {
    /**
     * Both constructors only pass on to RuntimeException; the message may be absent.
     */
    public ClassFileFormatException () { super(); }

    public ClassFileFormatException (String msg) { super(msg); }
  }
