package classfile;

import java.io.IOException;

/**
 * An object whose data can be loaded on demand.
 */
interface Lite
  {
    /**
     * Reads information associated with the current object from input
     * stream.
     *
     * @exception IOException if there's something wrong with reading
     * from the file
     */
    abstract public void load () throws IOException;
  }
