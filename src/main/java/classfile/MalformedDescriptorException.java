/*
 * A ClassFileFormatException subtype, constructed either with a message or without one.
 */
package classfile;

public class MalformedDescriptorException extends ClassFileFormatException
  {
    public MalformedDescriptorException () { super(); }

    public MalformedDescriptorException (String msg) { super(msg); }
  }
