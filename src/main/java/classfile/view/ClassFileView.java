package classfile.view;

import classfile.ClassFile;
import classfile.ClassFile.Attribute;
import classfile.ClassFile.CodeAttribute;
import classfile.ClassFile.Constant;
import classfile.ClassFile.ConstantValueAttribute;
import classfile.ClassFile.DeprecatedAttribute;
import classfile.ClassFile.ExceptionsAttribute;
import classfile.ClassFile.Field;
import classfile.ClassFile.InnerClassesAttribute;
import classfile.ClassFile.LineNumberTableAttribute;
import classfile.ClassFile.LocalVariableTableAttribute;
import classfile.ClassFile.Method;
import classfile.ClassFile.SourceFileAttribute;
import classfile.ClassFile.SyntheticAttribute;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * <p>
 * This is the superclass that all other views must subclass off. It allows views to disable certain parts of viewing a class file, allowing the view creators to make more hybrid representations if needed.
 * </p>
 * 
 */
public abstract class ClassFileView
{

    protected PrintWriter pw;

    protected boolean disableClassFile;
    protected boolean disableConstant;
    protected boolean disableAttribute;
    protected boolean disableSourceFileAttribute;
    protected boolean disableConstantValueAttribute;
    protected boolean disableCodeAttribute;
    protected boolean disableExceptionsAttribute;
    protected boolean disableLineNumberTableAttribute;
    protected boolean disableLocalVariableTableAttribute;
    protected boolean disableInnerClassesAttribute;
    protected boolean disableSyntheticAttribute;
    protected boolean disableDeprecatedAttribute;
    protected boolean disableField;
    protected boolean disableMethod;

    public ClassFileView()
    {
        // The default view writes to standard output. Output only appears when it is flushed.
        pw = new PrintWriter(System.out);
    }

    public ClassFileView(Writer w)
    {
        // An existing PrintWriter is used directly, so output is not buffered twice.
        if (w instanceof PrintWriter)
            pw = (PrintWriter) w;
        else
            pw = new PrintWriter(w);
    }

    /*
     * ************************************************************* Disable methods
     * *************************************************************
     */

    public void disableAttribute(boolean disable)
    {
        disableAttribute = disable;
    }

    public void disableClassFile(boolean disable)
    {
        disableClassFile = disable;
    }

    public void disableCodeAttribute(boolean disable)
    {
        disableCodeAttribute = disable;
    }

    public void disableConstant(boolean disable)
    {
        disableConstant = disable;
    }

    public void disableConstantValueAttribute(boolean disable)
    {
        disableConstantValueAttribute = disable;
    }

    public void disableDeprecatedAttribute(boolean disable)
    {
        disableDeprecatedAttribute = disable;
    }

    public void disableExceptionsAttribute(boolean disable)
    {
        disableExceptionsAttribute = disable;
    }

    public void disableField(boolean disable)
    {
        disableField = disable;
    }

    public void disableInnerClassesAttribute(boolean disable)
    {
        disableInnerClassesAttribute = disable;
    }

    public void disableLineNumberTableAttribute(boolean disable)
    {
        disableLineNumberTableAttribute = disable;
    }

    public void disableLocalVariableTableAttribute(boolean disable)
    {
        disableLocalVariableTableAttribute = disable;
    }

    public void disableMethod(boolean disable)
    {
        disableMethod = disable;
    }

    public void disableSourceFileAttribute(boolean disable)
    {
        disableSourceFileAttribute = disable;
    }

    public void disableSyntheticAttribute(boolean disable)
    {
        disableSyntheticAttribute = disable;
    }

    /*
     * ************************************************************* Helper methods
     * *************************************************************
     */

    /**
     * Reads a four-byte integer from a byte array. It's assumed that the integer is signed.
     * 
     * @param b
     *            the byte array to read from
     * @param offset
     *            the offset location of the byte array to read
     * @return the result
     */
    protected static int getInt(byte[] b, int offset)
    {
        // Big-endian order. Each byte is masked so that sign extension does not smear high bits;
        // for example, bytes FF FF FF FE give -2.
        return (b[offset] & 0xFF) << 24 | (b[offset + 1] & 0xFF) << 16 | (b[offset + 2] & 0xFF) << 8 | (b[offset + 3] & 0xFF);
    }

    /**
     * Reads an eight-byte long from a byte array. It's assumed that the long is signed.
     * 
     * @param b
     *            the byte array to read from
     * @param offset
     *            the offset location of the byte array to read
     * @return the result
     */
    protected static long getLong(byte[] b, int offset)
    {
        // Each byte is widened to long before shifting, because an int shift by 32 or more would
        // wrap around.
        return (long) (b[offset] & 0xFF) << 56 | (long) (b[offset + 1] & 0xFF) << 48 | (long) (b[offset + 2] & 0xFF) << 40 | (long) (b[offset + 3] & 0xFF) << 32 | (long) (b[offset + 4] & 0xFF) << 24 | (long) (b[offset + 5] & 0xFF) << 16 | (long) (b[offset + 6] & 0xFF) << 8 | (long) (b[offset + 7] & 0xFF);
    }

    /**
     * Reads a two-byte short from a byte array. It's assumed that the short is signed.
     * 
     * @param b
     *            the byte array to read from
     * @param offset
     *            the offset location of the byte array to read
     * @return the result
     */
    protected static short getShort(byte[] b, int offset)
    {
        // Combined as an unsigned 16-bit value and then narrowed, which restores the sign: FF FE
        // gives -2.
        return (short) ((b[offset] & 0xFF) << 8 | (b[offset + 1]) & 0xFF);
    }

    /**
     * Reads a single, unsigned byte from a byte array.
     * 
     * @param b
     *            the byte array to read from
     * @param offset
     *            the offset location of the byte array to read
     * @return the result
     */
    protected static short getUnsignedByte(byte[] b, int offset)
    {
        // Returned as a short so that values 128 to 255 stay positive.
        return (short) (b[offset] & 0xFF);
    }

    /**
     * Reads a four-byte, unsigned integer from a byte array. It's assumed that the integer is not signed.
     * 
     * @param b
     *            the byte array to read from
     * @param offset
     *            the offset location of the byte array to read
     * @return the result
     */
    protected static long getUnsignedInt(byte[] b, int offset)
    {
        // Masking with a long constant keeps the result in 0 to 4294967295; for example, -1
        // becomes 4294967295.
        return getInt(b, offset) & 0xFFFFFFFFL;
    }

    /**
     * Reads a two-byte, unsigned short from a byte array.
     * 
     * @param b
     *            the byte array to read from
     * @param offset
     *            the offset location of the byte array to read
     * @return the result
     */
    protected static int getUnsignedShort(byte[] b, int offset)
    {
        // Result range is 0 to 65535.
        return (b[offset] & 0xFF) << 8 | (b[offset + 1]) & 0xFF;
    }

    /*
     * ************************************************************* Main Viewable methods. *************************************************************
     */

    public void showAttribute(Attribute a)
    {
        // Every show method below is a default that fails until a view overrides it.
        throw new UnsupportedViewException(("showAttribute"));
    }

    public void showClassFile(ClassFile cf)
    {
        throw new UnsupportedViewException(("showConstant"));
    }

    public void showCodeAttribute(CodeAttribute ca)
    {
        throw new UnsupportedViewException(("showCodeAttribute"));
    }

    public void showConstant(Constant c)
    {
        throw new UnsupportedViewException(("showConstant"));
    }

    public void showConstantValueAttribute(ConstantValueAttribute cva)
    {
        throw new UnsupportedViewException(("showConstantValueAttribute"));
    }

    public void showDeprecatedAttribute(DeprecatedAttribute da)
    {
        throw new UnsupportedViewException(("showDeprecatedAttribute"));
    }

    public void showExceptionsAttribute(ExceptionsAttribute ea)
    {
        throw new UnsupportedViewException(("showExceptionsAttribute"));
    }

    public void showField(Field f)
    {
        throw new UnsupportedViewException(("showField"));
    }

    public void showInnerClassesAttribute(InnerClassesAttribute ica)
    {
        throw new UnsupportedViewException(("showInnerClassesAttribute"));
    }

    public void showLineNumberTableAttribute(LineNumberTableAttribute lnta)
    {
        throw new UnsupportedViewException(("showLNTAttribute"));
    }

    public void showLocalVariableTableAttribute(LocalVariableTableAttribute lvta)
    {
        throw new UnsupportedViewException(("showLVTAttribute"));
    }

    public void showMethod(Method m)
    {
        throw new UnsupportedViewException(("showMethod"));
    }

    public void showSourceFileAttribute(SourceFileAttribute sfa)
    {
        throw new UnsupportedViewException(("showSourceFileAttribute"));
    }

    public void showSyntheticAttribute(SyntheticAttribute sa)
    {
        throw new UnsupportedViewException(("showSyntheticAttribute"));
    }

}
