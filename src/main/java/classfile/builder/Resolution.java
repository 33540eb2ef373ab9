package classfile.builder;

/**
 * A <code>Resolution</code> interface needs to be implemented by a
 * class which needs information from other classes in order to generate
 * its data.
 */
public interface Resolution
{
    /**
     * Resolve all references into indices. This type of method is
     * usually used when an object needs a constant pool in order to
     * generate its attribute info.
     *
     * @exception ResolveException if something wrong happens
     */
    public abstract void resolve () throws ResolveException;
}
