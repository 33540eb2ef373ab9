package classfile;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Something that can be read from and written to a class file.
 */
interface ReadableWritable
  {
    /**
     * Reads information associated with the current object from input
     * stream.
     *
     * @exception ClassFileFormatException if there's some illegal
     * data
     * @exception IOException if there's something wrong with reading
     * from the file
     */
    abstract public void read (DataInput in)
	throws IOException, ClassFileFormatException;

    /**
     * Returns the expected size of the class file when this piece of
     * data is written out.
     *
     * @return expected size of the class file when this data is
     * written out
     */
    abstract public long size ();

    /**
     * Writes the current object into an output file.
     *
     * @param out output file
     * @exception IOException if there's something wrong with writing
     * to the file
     */
    abstract public void write (DataOutput out) throws IOException;
  }
