package classfile;

import classfile.util.ByteArray;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Provides access to the instructions of a Code attribute. This class
 * allows the instructions to be accessed in various ways.
 */

public final class InstructionPtr implements ClassFileConstants
  {
    /**
     * The Code attribute, represented as a ByteArray.
     */
    private ByteArray codeObj;

    /**
     * The length of the instruction bytes in the code attribute
     * array.
     */
    private int codeLength;

    /**
     * The byte position of the current instruction in the code array.
     */
    private int currPos;

    /**
     * True if the current instruction is wide, ie, the current
     * instruction is preceded by a <code>wide</code> instruction.
     */
    private boolean isWidened;

    /**
     * True if the next instruction will be wide, ie, this instruction
     * is <code>wide</code>.
     */
    private boolean nextInstIsWide;

    /**
     * The code position of the instruction that the last
     * <code>wide</code> widens.
     */
    private int widePos = -1;

    /**
     * The instruction addresses in a sorted array. This is used to
     * map an index inside the code byte array to a particular
     * instruction number.
     */
    private int[] instPCs;

    /**
     * The current instruction number.
     */
    private int currInstNum;

    /**
     * Constructs an InstructionPtr object which can be used to access
     * the specified instruction info bytes.
     *
     * @param c all the bytes from the Instruction attribute info byte
     * array; this is just a pointer; the array contents are not
     * copied.
     */
    public InstructionPtr (byte[] c) {
	codeObj = new ByteArray(c);
	codeLength = c.length;
    }

    /**
     * Advances the instruction pointer to the next opcode in the code
     * array.
     *
     * @exception ArrayIndexOutOfBoundsException thrown if the instruction
     * pointer is at the end of the array
     */
    public void advance () {
	// The length is taken from the current opcode, so a wide prefix sets up widening for the
	// instruction that follows.
	if (currPos < codeLength) {
	    currPos += getInstructionLen();
	    currInstNum++;
	}
	else throw new ArrayIndexOutOfBoundsException("InstructionPtr: " +
						      "no more opcodes.");
    }

    /**
     * If the instruction pointer is at the end of the array, returns
     * <code>true</code>; otherwise, returns <code>false</code>.
     */
    public boolean atEnd () { return currPos >= codeLength; }

    /**
     * Returns the index of <code>key</code> in <code>arr</code> if it is
     * present; <code>-1</code> otherwise. <code>arr</code> must be
     * sorted into ascending order.
     */
    private static int binsearch (int[] arr, int key) {
	int low = 0;
	int high = arr.length - 1;

	while (low <= high) {
	    // Indices stay far below the int limit for any code array, so the sum cannot overflow.
	    int mid = (high + low) / 2;
	    int midVal = arr[mid];

	    if (key == midVal) return mid;
	    else if (key < midVal) high = mid - 1;
	    else low = mid + 1;
	}

	return -1;
    }

    /**
     * Returns the current instruction's number. This method returns
     * junk if no indexing has been performed on this instruction
     * pointer.
     *
     * @see #doIndex
     */
    public int currInstruction () { return currInstNum; }

    /**
     * Indexes the instructions.
     *
     * @return number of instructions
     */
    public int doIndex () {
	reset();

	// A first pass only counts instructions so the address array can be sized exactly; a second
	// pass fills it in.
	int count = 0;
	while (!atEnd()) {
	    advance();
	    count++;
	}

	instPCs = new int[count];

	reset();

	int index = 0;
	while (!atEnd()) {
	    instPCs[index++] = getCodePos();
	    advance();
	}

	// Leaves the pointer at the start, with the instruction number back at zero.
	reset();

	return index;
    }

    /**
     * Return the byte index of the current instruction in the code
     * array.
     */
    public int getCodePos () { return currPos; }

    /**
     * Returns the default branch offset for the lookupswitch or
     * tableswitch opcodes. The current instruction pointer must be
     * pointing to a lookupswitch or a tableswitch.
     */
    public int getDefault () { return codeObj.readInt(currPos + 1 + getPadLen()); }

    /**
     * Determines from the specified opcode how many extra bytes
     * a widened instruction occupies.
     *
     * @param op opcode we're interested in
     * @return number of extra bytes for this opcode when widened;
     * 0 if the opcode is not widenable
     */
    private int getExtraLen (int op) {
	switch (op) {
	case OPC_iload: case OPC_lload: case OPC_fload: case OPC_dload: case OPC_aload:
	case OPC_istore: case OPC_lstore: case OPC_fstore: case OPC_dstore: case OPC_astore:
	case OPC_ret: return 1;
	case OPC_iinc: return 2;
	default: return 0;
	}
    }

    /**
     * Returns the <code>high</code> field of the tableswitch
     * instruction. The current instruction pointer should be
     * pointing to a tableswitch when this is called.
     */
    public int getHigh () { return codeObj.readInt(currPos + 9 + getPadLen()); }

    /**
     * Returns the instruction as a byte array. To get the current
     * instruction, the instruction pointer must not point to a
     * non-existent instruction.
     *
     * @exception ArrayIndexOutOfBoundsException if the instruction
     * pointer is at the end of the array
     */
    public byte[] getInstruction () {
	if (!atEnd())
	    return codeObj.readByteArray(currPos, getInstructionLen());
	else throw new ArrayIndexOutOfBoundsException("InstructionPtr: " +
						      "no more opcodes.");
    }

    /**
     * Returns the length in bytes of the current instruction. Widened
     * instructions are correctly accounted for, padding for the
     * *switch instructions is also included.
     */
    public int getInstructionLen () {
	short op = getOpcode();
	int xlen;

	// Reading the flag also clears it, but the widened instruction's position is kept, so a
	// second call on the same instruction still gives the widened length.
	if (nextInstIsWide || currPos == widePos) {
	    nextInstIsWide = false;
	    widePos = currPos;
	    isWidened = true;
	    xlen = getExtraLen(op);
	}
	else {
	    isWidened = false;
	    xlen = 0;
	}

	switch (op) {
	case OPC_lookupswitch:
	 { 
	     int npairs, bytelen, temp;

	     // The opcode sits at currPos, so padding plus opcode is 4 - (currPos & 3) bytes; at
	     // currPos 5 that is 3, one opcode byte and two pad bytes, which aligns the operands to a
	     // multiple of four.
	     bytelen = 4 - (currPos & 3); 

	    temp = currPos + bytelen + 4; // +4 to skip default

	    npairs = codeObj.readInt(temp);
	    // Beyond padding come default and npairs (8 bytes) and then 8 bytes per key/offset pair;
	    // with currPos 5 and 2 pairs the length is 3 + 8 + 16 = 27.
	    bytelen += 8 + npairs * 8;
	    return bytelen;
	 }
	case OPC_tableswitch:
	{
	    int npairs, bytelen, temp;

	    bytelen = 4 - (currPos & 3); 
	    
	    temp = currPos + bytelen + 4; // +4 to skip default

	    int high = codeObj.readInt(temp + 4);
	    int low = codeObj.readInt(temp);
	    npairs = high - low + 1;

	    // Beyond padding come default, low and high (12 bytes) and 4 bytes per jump offset; low 1
	    // and high 3 give 3 offsets, so at currPos 0 the length is 4 + 12 + 12 = 28.
	    bytelen += 12 + npairs * 4;
	    return bytelen;
	}
	case 196: // wide
	    // Only a flag is set here, so the next call to this method widens the following opcode;
	    // calls must therefore walk the instructions in order, or the flag lands on the wrong
	    // opcode.
	    nextInstIsWide = true; break;
	}

	int len = opcLengths[op];
	// A negative table entry is taken as a one-byte instruction, so an opcode whose length is not
	// fixed still lets the walk move forward.
	if (len < 0) return 1;
	return len + xlen;
    }

    /**
     * Returns the jump table of the tableswitch instruction as an
     * array. The instruction pointer must be pointing to a
     * tableswitch when this method is called.
     */
    public int[] getJumpOffsets () {
	int	i;
	int numOffsets = getHigh() - getLow() + 1;
	int	[] ret = new int [numOffsets];
	// Jump offsets follow the opcode, padding, default, low and high: 1 + pad + 12 bytes from
	// currPos.
	int temp = currPos + 13 + getPadLen();

	for (i = 0; i < numOffsets; i++, temp += 4) {
	    ret[i] = codeObj.readInt(temp);
	}

	return ret;
    }

    /**
     * Returns the <code>low</code> field of the tableswitch
     * instruction. The current instruction pointer should be
     * pointing to a tableswitch when this is called.
     */
    public int getLow () { return codeObj.readInt(currPos + 5 + getPadLen()); }

    /**
     * Returns the (key, offset) pairs of the lookupswitch
     * instruction as an array. The instruction pointer must be
     * pointing to a lookupswitch when this method is called. 
     *
     * This jump table returned is laid out as a 1D array where the
     * keys and offsets appear in alternate slots, as follows:
     * keys[0], offsets[0], keys[1], offsets[1], keys[2], ...
     */
    public int[] getMatchOffsets () {
	int i;
	int npair = getNPairs();
	int[] ret = new int[npair << 1];
	// The pairs follow the opcode, padding, default and npairs: 1 + pad + 8 bytes from currPos.
	int temp = currPos + 9 + getPadLen();

	for (i = 0; i < (npair << 1); i += 2, temp += 8) {
	    ret[i] = codeObj.readInt(temp);
	    ret[i + 1] = codeObj.readInt(temp + 4);
	}

	return ret;
    }

    /**
     * Returns the number of (key, offset) pairs in a lookupswitch
     * instruction. The instruction pointer must be pointing to a
     * lookupswitch when this method is called.
     */
    public int getNPairs () {
	return codeObj.readInt(currPos + 5 + getPadLen());
    }

    /**
     * Returns the opcode of the current instruction. The method
     * ensures that the instruction pointer doesn't point past the end
     * of the array.
     *
     * @exception ArrayIndexOutOfBoundsException if the instruction
     * pointer is at the end of the array
     */
    public short getOpcode () {
	if (!atEnd()) return codeObj.readUnsignedByte(currPos);
	else throw new ArrayIndexOutOfBoundsException("InstructionPtr: " +
						      "no more opcodes.");
    }

    /**
     * Returns the number of pad bytes in <code>*switch</code>
     * instructions. The instruction pointer must be pointing to one
     * of those when this method is called.
     */
    public int getPadLen () { return 3 - (currPos & 3); }

    /**
     * Returns the index of the instruction that has the specified
     * code position as its index in the code array.
     *
     * @param n code position in the code array
     *
     * @return instruction number with the specified start address; or
     * <code>-1</code> if it is not valid
     */
    public int instructionAt (int n) {
	// Meaningful only after doIndex; before that instPCs is null.
	return binsearch(instPCs, n);
    }

    /**
     * Returns an Enumeration object containing the elements of the
     * code array by packaging individual instructions into byte
     * arrays.
     */
    public Enumeration instructions () {
	// The enumerator keeps its own position starting at 0 but writes currPos as it goes, so it
	// moves this pointer too.
	currPos = 0;		// mark start from beginning

	return new InstructionEnumerator();
    }

    /**
     * Returns <code>true</code> if the current instruction is
     * widened. This method should only be invoked after a call to
     * <code>getInstructionLen</code> so that the correct value is
     * returned.
     *
     * @see #getInstructionLen
     */
    public boolean isWidened () {
	return isWidened;
    }

    /**
     * Moves the instruction pointer to the instruction whose
     * instruction number is <code>instNum</code>. This is a no-op if
     * nothing about instruction numbering has been cached previously.
     */
    public void jumpTo (int instNum) {
	// A negative instNum is not rejected here.
	if (instPCs == null || instNum >= instPCs.length)
	    return;

	currPos = instPCs[instNum];
	currInstNum = instNum;
    }

    /**
     * Resets the instruction pointer to the start of the array.
     */
    public void reset () { currPos = 0; currInstNum = 0; }

    /**
     * Returns the current instruction name or an empty <code>String</code>
     * if there is no such instruction.
     */
    public String toString () {
	if (atEnd()) return "";
	else return opcNames[codeObj.readUnsignedByte(currPos)];
    }

    private final class InstructionEnumerator implements Enumeration
      {
        /**
         * The next position from where the next instruction begins.
         */
        private int nextPos;

	/**
         * Doesn't do anything special.
         */
        InstructionEnumerator () {}

	public boolean hasMoreElements () {
	  return nextPos < codeLength;
	}

        /**
	 * Returns the next instruction as a (new) byte array.
	 *
	 * @return the next instruction as an array of bytes
	 */
        public Object nextElement () {
	    currPos = nextPos;

	    if (atEnd())
		throw new NoSuchElementException
		    ("InstructionPtr.InstructionEnumerator");

	    // Returns padding-inclusive lengths, so each byte array holds the whole instruction.
	    int len = getInstructionLen();
	    byte[] ret = new byte[len];
	    System.arraycopy (codeObj.getWorkingByteArray(), currPos,
			      ret, 0, len);

	    nextPos = currPos + len;
	    return ret;
        }
    }
}
