package classfile.util;

/**
 * ByteArray is a compact array of bytes. It provides methods for writing and
 * reading 8, 16, 32, and 64 bit numeric types, signed or unsigned. All
 * multibyte numeric types are assumed to be in <i>big-endian</i> order.
 * ByteArray is intended to be used as a buffer for block transfers of bytes.
 * 
 * <p>
 * For unblocked access, use {@link ByteVector ByteVector}, which also contains
 * the ability to grow the internal array as needed.
 * 
 * @see ByteVector
 */
public final class ByteArray {
	private byte[] ba;
	private boolean isUnsigned;

	/**
	 * Constructs a new, zero-filled array of the specified size.
	 * 
	 * @param size
	 *           the number of bytes the array will have
	 */
	public ByteArray(final int size) {
		ba = new byte[size];
	}

	/**
	 * Creates a copy of the specified {@link ByteArray ByteArray}.
	 * 
	 * @param array
	 *           the ByteArray to copy
	 */
	public ByteArray(final ByteArray array) {
		final byte[] workBA = array.getWorkingByteArray();
		final int arraySize = workBA.length;
		final byte[] newBA = new byte[arraySize];
		System.arraycopy(workBA, 0, newBA, 0, arraySize);
		// The copy is a fresh array, so later writes to either object do not show in the other;
		// isUnsigned is not copied and starts false.
		ba = newBA;
	}

	/**
	 * Creates a new ByteArray from the specified byte array.
	 * 
	 * @param ba
	 *           the byte array to create the object from
	 */
	public ByteArray(final byte[] ba) {
		// The array is wrapped, not copied, so the caller and this object share every later write
		// until a method replaces the array.
		this.ba = ba;
	}

	/**
	 * Appends the specified ByteArray.
	 * 
	 * @param array
	 *           the ByteArray to append
	 */
	public void append(final ByteArray array) {
		append(array.getWorkingByteArray());
	}

	/**
	 * Appends the specified byte array.
	 * 
	 * @param newByteArray
	 *           the byte array to append
	 */
	public void append(final byte[] newByteArray) {
		final int size = ba.length;
		// Every append allocates a new array of exactly the combined length, so n appends of one
		// byte each copy O(n squared) bytes in total.
		final byte[] newBA = new byte[size + newByteArray.length];
		System.arraycopy(ba, 0, newBA, 0, size);
		System.arraycopy(newByteArray, 0, newBA, size, newByteArray.length);
		ba = newBA;
	}

	/**
	 * Tests the equality of the specified and encapsulated byte arrays.
	 * 
	 * @param obj
	 *           an object to test for equality to the encapsulated byte array
	 * @return <code>true</code>, iff the object is a ByteArray holding the same
	 *         bytes, <code>false</code> otherwise
	 */
	@Override
	public boolean equals(final Object obj) {
		// A subclass cannot exist because the class is final, so instanceof is enough to match
		// exact types.
		if (obj == null || !(obj instanceof ByteArray)) {
			return false;
		} else if (this == obj) {
			return true;
		}

		// The signedness flag is not compared, so two arrays with equal bytes are equal whatever
		// their toString output.
		final byte[] objBA = ((ByteArray) obj).ba;
		if (ba.length != objBA.length) {
			return false;
		}

		final int size = ba.length;
		for (int i = 0; i < size; i++) {
			if (ba[i] != objBA[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns a hash code computed from the encapsulated bytes, so that equal
	 * ByteArrays have equal hash codes.
	 * 
	 * @return the hash code of the bytes
	 */
	@Override
	public int hashCode() {
		return java.util.Arrays.hashCode(ba);
	}

	/**
	 * Gets the encapsulated byte array.
	 * 
	 * @return the encapsulated byte array
	 */
	public byte[] getWorkingByteArray() {
		// The returned array is the live storage; writing into it changes this object, but append,
		// insert, remove, resize and truncate swap in a new array and detach it.
		return ba;
	}

	/**
	 * Inserts the specified ByteArray. Any of the inserted bytes in storage are
	 * immediately available upon execution of this method.
	 * 
	 * @param offset
	 *           index for the first inserted byte to take
	 * @param array
	 *           the ByteArray to insert
	 */
	public void insert(final int offset, final ByteArray array) {
		insert(offset, array.getWorkingByteArray());
	}

	/**
	 * Inserts the specified array of bytes.
	 * 
	 * @param offset
	 *           index for the first inserted byte to take
	 * @param array
	 *           byte array to insert
	 */
	public void insert(final int offset, final byte[] array) {
		// Offset must be in 0..length(); offset equal to length() appends, and anything outside
		// makes arraycopy throw before the array is replaced.
		final byte[] newBA = new byte[ba.length + array.length];
		System.arraycopy(ba, 0, newBA, 0, offset);
		System.arraycopy(array, 0, newBA, offset, array.length);
		// The tail starts at the old offset and is shifted right by array.length, e.g. inserting 2
		// bytes at 1 into [a b c] gives [a x y b c].
		System.arraycopy(ba, offset, newBA, offset + array.length, ba.length
				- offset);
		ba = newBA;
	}

	/**
	 * Returns an indication of the current signedness setting.
	 * 
	 * @return <code>true</code> iff the array is set to act as an array of
	 *         unsigned bytes, <code>false</code> otherwise
	 */
	public boolean isUnsigned() {
		return isUnsigned;
	}

	/**
	 * Gets the length of the array, which describes the number of addressable
	 * bytes that it contains.
	 * 
	 * @return the length of the array
	 */
	public int length() {
		return ba.length;
	}

	/**
	 * Gets the 8-bit value at the specified offset.
	 * 
	 * @param offset
	 *           the 0-based index of the byte to read.
	 * @throws ArrayIndexOutOfBoundsException
	 *            if the index is out of range [0...length()]
	 * @return the returned value
	 */
	public byte readByte(final int offset) {
		// Signed read: a stored 0xFF comes back as -1; use readUnsignedByte for 255.
		return ba[offset];
	}

	/**
	 * Gets a segment of bytes starting with the specified offset for the
	 * specified number of sequential bytes.
	 * 
	 * @param offset
	 *           the 0-based index of the first byte to read.
	 * @param size
	 *           the number of bytes to read. This value can be at least 0, but
	 *           must be no more than the <code>length()</code> of the
	 *           <code>ByteArray</code>.
	 * @throws ArrayIndexOutOfBoundsException
	 *            if the offset is out of range [0...length()]
	 * @throws NegativeArraySizeException
	 *            if the size is negative
	 * @return the returned value
	 */
	public byte[] readByteArray(final int offset, final int size) {
		final byte[] array = new byte[size];
		System.arraycopy(ba, offset, array, 0, size);
		return array;
	}

	/**
	 * Gets the 32-bit value found at the specified offset.
	 * 
	 * @param offset
	 *           the 0-based index of the first byte to read. This value must be
	 *           at least 0, and at most <code>length()</code> - 4.
	 * @throws ArrayIndexOutOfBoundsException
	 *            if the offset is out of range [0...length()]
	 * @return the returned value
	 */
	public int readInt(final int offset) {
		// Each byte is masked before shifting because a negative byte would otherwise sign-extend
		// and set all the higher bits, e.g. 0x80 would fill bits 8 to 31.
		return (ba[offset] & 0xff) << 24 | (ba[offset + 1] & 0xff) << 16
				| (ba[offset + 2] & 0xff) << 8 | ba[offset + 3] & 0xff;
	}

	/**
	 * Gets the 64-bit value found at the specified offset.
	 * 
	 * @param offset
	 *           the 0-based index of the first byte to read. This value must be
	 *           at least 0, and at most <code>length()</code> - 8.
	 * @throws ArrayIndexOutOfBoundsException
	 *            if the offset is out of range [0...length()]
	 * @return the returned value
	 */
	public long readLong(final int offset) {
		// The mask is the long 0xffL so the shift happens in 64 bits; with an int mask, shifts of
		// 32 or more would wrap and lose the high bytes.
		return (ba[offset] & 0xffL) << 56 | (ba[offset + 1] & 0xffL) << 48
				| (ba[offset + 2] & 0xffL) << 40 | (ba[offset + 3] & 0xffL) << 32
				| (ba[offset + 4] & 0xffL) << 24 | (ba[offset + 5] & 0xffL) << 16
				| (ba[offset + 6] & 0xffL) << 8 | ba[offset + 7] & 0xffL;
	}

	/**
	 * Gets the 16-bit value found at the specified offset.
	 * 
	 * @param offset
	 *           the 0-based index of the first byte to read. This value must be
	 *           at least 0, and at most <code>length()</code> - 2.
	 * @throws ArrayIndexOutOfBoundsException
	 *            if the offset is out of range [0...length()]
	 * @return the returned value
	 */
	public short readShort(final int offset) {
		// The cast back to short restores the sign, so bytes 0xFF 0xFE read as -2, while
		// readUnsignedShort gives 65534 for the same bytes.
		return (short) ((ba[offset] & 0xff) << 8 | ba[offset + 1] & 0xff);
	}

	/**
	 * Gets an unsigned 8-bit value at the specified offset.
	 * 
	 * @param offset
	 *           the 0-based index of the byte to read.
	 * @throws ArrayIndexOutOfBoundsException
	 *            if the index is out of range [0...length()]
	 * @return the returned value
	 */
	public short readUnsignedByte(final int offset) {
		return (short) (ba[offset] & 0xff);
	}

	/**
	 * Gets an unsigned 32-bit value found at the specified offset.
	 * 
	 * @param offset
	 *           the 0-based index of the first byte to read. This value must be
	 *           at least 0, and at most <code>length()</code> - 4.
	 * @throws ArrayIndexOutOfBoundsException
	 *            if the offset is out of range [0...length()]
	 * @return the returned value
	 */
	public long readUnsignedInt(final int offset) {
		// Widening the int sign-extends, so the mask is needed to turn -1 into 4294967295.
		return readInt(offset) & 0xffffffffL;
	}

	/**
	 * Gets an unsigned 16-bit value found at the specified offset.
	 * 
	 * @param offset
	 *           the 0-based index of the first byte to read. This value must be
	 *           at least 0, and at most <code>length()</code> - 2.
	 * @throws ArrayIndexOutOfBoundsException
	 *            if the offset is out of range [0...length()]
	 * @return the returned value
	 */
	public int readUnsignedShort(final int offset) {
		return (ba[offset] & 0xff) << 8 | ba[offset + 1] & 0xff;
	}

	/**
	 * Gets an array of unsigned 16-bit values, starting at the specified offset,
	 * continuing for the specified count of 16-bit values.
	 * 
	 * @param offset
	 *           the 0-based index of the first byte to read. This value must be
	 *           at least 0, and at most <code>length()</code> - (<i>size</i> *
	 *           2).
	 * @param size
	 *           the number of 16-bit values to read. This value can be at least
	 *           0, but must be no more than the <code>length()</code> of the
	 *           <code>ByteArray</code>, or an exception will be thrown.
	 * @throws ArrayIndexOutOfBoundsException
	 *            if the index is out of range [0...length()]
	 * @throws NegativeArraySizeException
	 *            if the size is negative
	 * @return the returned value
	 */
	public int[] readUnsignedShortArray(final int offset, final int size) {
		final int[] array = new int[size];
		int currentOffset = offset;
		// Each value takes two bytes, so the offset advances by 2 per element and the last byte
		// read is offset + 2*size - 1.
		for (int i = 0; i < size; i++, currentOffset += 2) {
			array[i] = readUnsignedShort(currentOffset);
		}
		return array;
	}

	/**
	 * Removes segment of bytes including the specified first index, and the
	 * following bytes up to the specified count of bytes.
	 * 
	 * @param offset
	 *           the 0-based index of the first byte to remove
	 * @param size
	 *           the number of bytes to remove
	 */
	public void remove(final int offset, final int size) {
		// A zero or negative size is a no-op rather than an error, so no array is allocated.
		if (size <= 0) {
			return;
		}

		// The result shrinks by size; offset + size must not exceed length(), or the second copy
		// runs past the end and throws before the array is replaced.
		final byte[] newBA = new byte[ba.length - size];
		System.arraycopy(ba, 0, newBA, 0, offset);
		// The copied tail length is newBA.length - offset, which equals the number of bytes after
		// the removed span, e.g. removing 2 at 1 from 6 bytes copies 3.
		System.arraycopy(ba, offset + size, newBA, offset, newBA.length - offset);
		ba = newBA;
	}

	/**
	 * Grows the array to the specified new size. Sizes not larger than the
	 * current length are ignored. This is useful when using the array to
	 * interpret data, but avoiding reading or writing out-of-bounds exceptions.
	 * 
	 * @param size
	 *           the size of the new array.
	 */
	public void resize(final int size) {
		// Equal or smaller sizes return early, so resize never shrinks; use truncate for that.
		if (size <= ba.length) {
			return;
		}

		// The new bytes beyond the old length are zero.
		final byte[] newBA = new byte[size];
		System.arraycopy(ba, 0, newBA, 0, ba.length);
		ba = newBA;
	}

	/**
	 * Sets whether the array is to be handled as an array of unsigned bytes. This
	 * only controls the notion of signedness imposed in the output of
	 * {@link #toString() toString()}.
	 * 
	 * @param unsigned
	 *           <i>true</i> to make the array act as an array of unsigned bytes,
	 *           <i>false</i> to treat this object as an array of signed bytes.
	 */
	public void setUnsigned(final boolean unsigned) {
		isUnsigned = unsigned;
	}

	/**
	 * Sets the encapsulated byte array.
	 * 
	 * @param array
	 *           the byte array to encapsulate
	 */
	public void setWorkingByteArray(final byte[] array) {
		ba = array;
	}

	/**
	 * Saves the bytes between the specified offset and the size of the resultant
	 * array to a new array. For example, the array
	 * <code>[1, 2, 3, 4, 5, 6]</code> with an offset of <code>2</code> and an
	 * array size of <code>3</code> results in the array
	 * <code>[3, 4, 5]</code>.
	 * 
	 * @param offset
	 *           the 0-based index of the first byte to save
	 * @param size
	 *           the size of the array including the first byte to save
	 * @return the new array of bytes
	 */
	public byte[] subArray(final int offset, final int size) {
		final byte[] subba = new byte[size];
		System.arraycopy(ba, offset, subba, 0, size);
		return subba;
	}

	/**
	 * Converts the ByteArray object into a <code>short[]</code> holding the
	 * unsigned value of each byte.
	 * 
	 * @return the unsigned byte values as shorts
	 */
	public short[] toShortArray() {
		final short[] array = new short[ba.length];
		for (int i = 0, size = ba.length; i < size; i++) {
			array[i] = (short) (ba[i] & 0xff);
		}
		return array;
	}

	/**
	 * Gets a <code>String</code> representation of the object, which is a list
	 * of space separated <code>byte</code> values surrounded by brackets.
	 * Complies with the {@link #isUnsigned() isUnsigned} property.
	 * 
	 * @return a <code>String</code> representation of the object.
	 */
	@Override
	public String toString() {
		final int size = ba.length;
		if (size == 0) {
			return "[]";
		}

		final StringBuffer buf = new StringBuffer();
		buf.append('[');
		if (isUnsigned) {
			// Masking with 0xff makes append print the int 0..255 instead of the signed byte
			// value.
			buf.append(ba[0] & 0xff);
		} else {
			buf.append(ba[0]);
		}

		for (int i = 1; i < size; i++) {
			buf.append(' ');
			if (isUnsigned) {
				buf.append(ba[i] & 0xff);
			} else {
				buf.append(ba[i]);
			}
		}
		buf.append(']');
		return buf.toString();
	}

	/**
	 * Truncates the array to the specified length.
	 * 
	 * @param length
	 *           the required length of the array
	 */
	public void truncate(final int length) {
		// A length larger than the current one makes arraycopy throw, so truncate only shrinks or
		// keeps the size; a negative length throws NegativeArraySizeException.
		final byte[] newBA = new byte[length];
		System.arraycopy(ba, 0, newBA, 0, length);
		ba = newBA;
	}

	/**
	 * Writes a byte.
	 * 
	 * @param offset
	 *           the index to place the byte
	 * @param b
	 *           the byte to place
	 */
	public void writeByte(final int offset, final byte b) {
		ba[offset] = b;
	}

	/**
	 * Writes a 32-bit value.
	 * 
	 * @param offset
	 *           the index to place the first byte of the integer. The following
	 *           3 bytes are also filled. This value can be at least 0, but no
	 *           more than {@link #length() length} - 4.
	 * @param value
	 *           the integer to write
	 */
	public void writeInt(final int offset, final int value) {
		ba[offset] = (byte) (value >>> 24);
		ba[offset + 1] = (byte) (value >>> 16);
		ba[offset + 2] = (byte) (value >>> 8);
		ba[offset + 3] = (byte) value;
	}

	/**
	 * Writes a 64-bit value.
	 * 
	 * @param offset
	 *           the index to place the first byte of the long. The following
	 *           7 bytes are also filled. This value can be at least 0, but no
	 *           more than {@link #length() length} - 8.
	 * @param value
	 *           the long to write
	 */
	public void writeLong(final int offset, final long value) {
		ba[offset] = (byte) (value >>> 56);
		ba[offset + 1] = (byte) (value >>> 48);
		ba[offset + 2] = (byte) (value >>> 40);
		ba[offset + 3] = (byte) (value >>> 32);
		ba[offset + 4] = (byte) (value >>> 24);
		ba[offset + 5] = (byte) (value >>> 16);
		ba[offset + 6] = (byte) (value >>> 8);
		ba[offset + 7] = (byte) value;
	}

	/**
	 * Writes a 16-bit value.
	 * 
	 * @param offset
	 *           the index to place the first byte of the short. The following
	 *           byte is also filled. This value can be at least 0, but no more
	 *           than {@link #length() length} - 2.
	 * @param value
	 *           the short to write
	 */
	public void writeShort(final int offset, final short value) {
		ba[offset] = (byte) (value >>> 8);
		ba[offset + 1] = (byte) value;
	}

	/**
	 * Writes an unsigned 8-bit value.
	 * 
	 * @param offset
	 *           the index to write the byte
	 * @param value
	 *           the unsigned 8-bit value to write (a 16-bit short)
	 */
	public void writeUnsignedByte(final int offset, final short value) {
		// Only the low 8 bits are stored, so 256 writes 0 and 255 writes the byte read back signed
		// as -1.
		ba[offset] = (byte) value;
	}

	/**
	 * Writes an unsigned 32-bit value.
	 * 
	 * @param offset
	 *           the index to place the first byte of the long. The following
	 *           3 bytes are also filled. This value can be at least 0, but no
	 *           more than {@link #length() length} - 4.
	 * @param value
	 *           the unsigned int to write
	 */
	public void writeUnsignedInt(final int offset, final long value) {
		// Only the low 32 bits of the long are stored; higher bits are dropped, so 4294967296
		// writes four zero bytes.
		ba[offset] = (byte) (value >>> 24);
		ba[offset + 1] = (byte) (value >>> 16);
		ba[offset + 2] = (byte) (value >>> 8);
		ba[offset + 3] = (byte) value;
	}

	/**
	 * Writes an unsigned 16-bit value.
	 * 
	 * @param offset
	 *           the index to place the first byte of the short. The following
	 *           byte is also filled. This value can be at least 0, but no more
	 *           than {@link #length() length} - 2.
	 * @param value
	 *           the unsigned short to write
	 */
	public void writeUnsignedShort(final int offset, final int value) {
		// Only the low 16 bits are kept, so 65536 writes 0 0.
		ba[offset] = (byte) (value >>> 8);
		ba[offset + 1] = (byte) value;
	}

	/**
	 * Writes an array of unsigned 16-bit values (<code>short</code>s) to a
	 * starting index.
	 * 
	 * @param offset
	 *           the index to place the first byte of the short. The following
	 *           byte is also filled. This value can be at least 0, but no more
	 *           than {@link #length() length} - <i>(2 * array.length)</i>.
	 * @param array
	 *           the unsigned short to write
	 */
	public void writeUnsignedShortArray(final int offset, final int[] array) {
		int currentIndex = offset;
		for (int i = 0; i < array.length; i++, currentIndex += 2) {
			writeUnsignedShort(currentIndex, array[i]);
		}
	}

}
