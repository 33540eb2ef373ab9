package classfile.util;

import java.util.NoSuchElementException;

/**
 * A <code>ByteVector</code> is a compact variable capacity byte array. Its
 * container semantics are similar to <code>Vector</code>s from the
 * <code>java.util</code> package. This implementation does not have the
 * thread-safe features that <code>Vector</code> has.
 * 
 * <p>
 * Indexing is 0-based.
 */
public final class ByteVector {

	/** the encapsulated byte array */
	protected byte[] byteData;

	/** the number of bytes to be added when resizing the array */
	protected int capacityIncrement;

	/** the current holding size of the array */
	protected int byteCount;

	private boolean isUnsigned;

	/**
	 * Creates a new ByteVector with an initial capacity of 32 and a
	 * {@link #capacityIncrement capacityIncrement} of 0.
	 */
	public ByteVector() {
		// A vector created with length 0 stays at capacity 0 until the first growth, where
		// doubling gives 0 and the minCapacity floor takes over.
		this(32);
	}

	/**
	 * Creates a ByteVector with the specified initial capacity, and a
	 * capacityIncrement of 0. The first use of
	 * {@link #ensureCapacity(int) ensureCapacity()} or try to
	 * {@link #append(byte) append()} more than an allotted number of bytes will
	 * cause the capacity of the holding <code>byte[]</code> to double.
	 * 
	 * @param length
	 *           number of bytes to initially allocate memory for
	 */
	public ByteVector(final int length) {
		this(length, 0);
	}

	/**
	 * Creates a ByteVector with the specified initial capacity.
	 * 
	 * @param length
	 *           number of bytes to initially allocate memory for
	 * @param cap
	 *           requested capacity increment; it is not stored, so the
	 *           capacity still doubles when more memory is needed
	 */
	public ByteVector(final int length, final int cap) {
		byteData = new byte[length];
	}

	/**
	 * Creates a new ByteVector from the specified byte array
	 * 
	 * @param bytes
	 *           the byte array to create the object from
	 */
	public ByteVector(final byte[] bytes) {
		// The array is shared, not copied, and all of it counts as content.
		byteData = bytes;
		byteCount = bytes.length;
	}

	/**
	 * Appends the specified byte to the end of the array, growing the internal
	 * array when no spaces remain at the end of the array to append to.
	 * 
	 * @param b
	 *           the byte to append to the end of the array
	 * @see #insert(int, byte)
	 */
	public void append(final byte b) {
		// Capacity is ensured first so the post-increment write never goes past the array end.
		this.ensureCapacity(byteCount + 1);
		byteData[byteCount++] = b;
	}

	/**
	 * Appends all of the values in the array. The {@link #length() current length }
	 * corresponds to the index for the first byte of the new array. The elements will be
	 * in the same order as those in the input array.
	 * 
	 * @param bytes
	 *           the byte array to append to the end of the array
	 * @see #insert(int, byte[])
	 */
	public void append(final byte[] bytes) {
		final int SIZE = bytes.length;
		this.ensureCapacity(byteCount + SIZE);
		System.arraycopy(bytes, 0, byteData, byteCount, SIZE);
		byteCount += SIZE;
	}

	/**
	 * Append 32-bit integer to the byte vector.
	 * 
	 * @param i
	 *           integer value to append
	 */
	public void appendInt(final int i) {
		this.ensureCapacity(byteCount + 4);
		byteData[byteCount++] = (byte) (i >>> 24);
		byteData[byteCount++] = (byte) (i >>> 16);
		byteData[byteCount++] = (byte) (i >>> 8);
		byteData[byteCount++] = (byte) i;
	}

	/**
	 * Append 16-bit short to the byte vector.
	 * 
	 * @param s
	 *           short value to append
	 */
	public void appendShort(final short s) {
		this.ensureCapacity(byteCount + 2);
		// Shifting the short promotes it to a sign-extended int, but the byte cast keeps only bits
		// 8 to 15, so the result is the plain high byte.
		byteData[byteCount++] = (byte) (s >>> 8);
		byteData[byteCount++] = (byte) s;
	}

	/**
	 * Retrieves one byte at the specified index.
	 * 
	 * @param index
	 *           index for the requested byte
	 * @return The byte at the index location.
	 * @throws ArrayIndexOutOfBoundsException
	 *            if the index is not less than the length
	 */
	public byte byteAt(final int index) {
		// Only the upper bound against byteCount is checked here; a negative index fails on the
		// array access itself.
		if (index >= byteCount) {
			throw new ArrayIndexOutOfBoundsException(index + " >= " + byteCount);
		}
		return byteData[index];
	}

	/**
	 * Returns the current capacity of the array.
	 * 
	 * @return the length of the internal byte array
	 */
	public int capacity() {
		return byteData.length;
	}

	/**
	 * Ensures that the current length of the internal byte array is at least the
	 * minimum specified capacity.
	 * 
	 * @param minCapacity
	 *           the required minimum capacity of the internal byte array of the
	 *           object
	 */
	public void ensureCapacity(final int minCapacity) {
		final int currCap = byteData.length;

		if (currCap >= minCapacity) {
			return;
		}

		int growTo;
		if (capacityIncrement > 0) {
			growTo = currCap + capacityIncrement;
		} else {
			// Doubling keeps the total copy cost of repeated appends linear; the floor below
			// covers capacity 0 and large jumps, e.g. capacity 32 with minCapacity 100 grows to
			// 100.
			growTo = 2 * currCap;
		}

		if (growTo < minCapacity) {
			growTo = minCapacity;
		}

		final byte[] biggerArray = new byte[growTo];
		// Only byteCount bytes are copied; bytes past the count, such as those left by setLength,
		// are not carried over.
		System.arraycopy(byteData, 0, biggerArray, 0, byteCount);
		byteData = biggerArray;
	}

	/**
	 * Tests the equality of the specified and encapsulated byte vectors.
	 * 
	 * @param obj
	 *           an object to test for equality to this byte vector
	 * @return <code>true</code>, iff the object is a ByteVector holding the same
	 *         bytes, <code>false</code> otherwise
	 */
	public boolean equals(final Object obj) {
		if (obj == null || !(obj instanceof ByteVector)) {
			return false;
		} else if (this == obj) {
			return true;
		}

		// Equality compares the used bytes only; capacity and the signedness flag do not matter.
		final int SIZE = this.length();

		if (SIZE != ((ByteVector) obj).length()) {
			return false;
		}

		final byte[] objBA = ((ByteVector) obj).byteData;

		for (int i = 0; i < SIZE; i++) {
			if (byteData[i] != objBA[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns a hash code computed from the used bytes, so that equal
	 * ByteVectors have equal hash codes.
	 * 
	 * @return the hash code of the used bytes
	 */
	public int hashCode() {
		int hash = 1;
		for (int i = 0; i < byteCount; i++) {
			hash = 31 * hash + byteData[i];
		}
		return hash;
	}

	/**
	 * Retrieves the byte in index 0 (first byte) of the array.
	 * 
	 * @return the byte stored in index 0 (first byte), if available
	 * @throws NoSuchElementException
	 *            if the array is empty
	 * @see #lastByte()
	 */
	public byte firstByte() {
		if (byteCount > 0) {
			return byteData[0];
		}
		throw new NoSuchElementException();
	}

	/**
	 * Inserts the specified byte at the specified index. The element currently
	 * at that index and any subsequent elements are shifted rightwards.
	 * 
	 * @param index
	 *           the index to place the byte
	 * @param b
	 *           the byte to place
	 * @throws ArrayIndexOutOfBoundsException
	 *            if the index is invalid
	 * @see #append(byte)
	 */
	public void insert(final int index, final byte b) {
		if (index > byteCount) {
			throw new ArrayIndexOutOfBoundsException(index + " > " + byteCount);
		}

		this.ensureCapacity(byteCount + 1);
		// arraycopy handles the overlapping move within one array as if through a temporary copy,
		// so shifting right does not overwrite unread bytes.
		System.arraycopy(byteData, index, byteData, index + 1, byteCount - index);
		byteData[index] = b;
		byteCount++;
	}

	/**
	 * Inserts all of the values in the specified array at the specified index.
	 * The specified array will appear in the same order as in the input. If the
	 * index is at the current length, the data will be appended to the end.
	 * 
	 * @param index
	 *           the index to place the first byte
	 * @param bytes
	 *           the byte array to place
	 * @throws ArrayIndexOutOfBoundsException
	 *            if the index is invalid
	 * @see #append(byte[])
	 */
	public void insert(final int index, final byte[] bytes) {
		if (index > byteCount) {
			throw new ArrayIndexOutOfBoundsException(index + " > " + byteCount);
		}

		final int SIZE = bytes.length;
		this.ensureCapacity(byteCount + SIZE);

		// moving the stuff after the index, to the index + SIZE
		System.arraycopy(byteData, index, byteData, index + SIZE, byteCount - index);

		// actually putting the goods in
		System.arraycopy(bytes, 0, byteData, index, SIZE);

		byteCount += SIZE;
	}

	/**
	 * Checks if the vector contains any bytes.
	 * 
	 * @return <code>true</code>, if the vector is empty, <code>false</code>
	 *         othwerwise.
	 */
	public boolean isEmpty() {
		return (byteCount == 0);
	}

	/**
	 * Returns an indication of the current setting for the signedness of bytes.
	 * 
	 * @return <code>true</code> iff the bytes are to be treated as unsigned,
	 *         <code>false</code> otherwise
	 */
	public boolean isUnsigned() {
		return isUnsigned;
	}

	/**
	 * Returns the byte in the last index (last byte) of the vector.
	 * 
	 * @return the byte stored in index <i>length() - 1</i>
	 * @throws NoSuchElementException
	 *            if the vector is empty
	 * @see #firstByte()
	 */
	public byte lastByte() {
		if (byteCount > 0) {
			return byteData[byteCount - 1];
		}
		throw new NoSuchElementException();
	}

	/**
	 * Gets the length of the byte array (which describes the number of valid
	 * elements that the array contains; not the amount of memory allotted for it
	 * by the JVM).
	 * 
	 * @return the number of data elements stored in the byte array
	 */
	public int length() {
		return byteCount;
	}

	/**
	 * Removes bytes starting at the specified start index, and continuing up to
	 * the byte at the end index (exclusive). Removing them merges the remaining
	 * parts.
	 * 
	 * @param start
	 *           the index of the first byte to remove.
	 * @param end
	 *           the index after the last byte to remove (exclusive).
	 * @throws ArrayIndexOutOfBoundsException
	 *            if the byte at start is not a valid index, or if end is not a
	 *            valid index.
	 */
	public void remove(final int start, final int end) {
		// start equal to byteCount is rejected even for an empty span.
		if (start >= byteCount) {
			throw new ArrayIndexOutOfBoundsException(start + " >= " + byteCount);
		}
		if (end > byteCount) {
			throw new ArrayIndexOutOfBoundsException(end + " > " + byteCount);
		}
		System.arraycopy(byteData, end, byteData, start, byteCount - end);

		// end below start would make this grow the count; callers must keep start <= end.
		byteCount -= (end - start);
	}

	/**
	 * Updates the byte at the specified index to the given byte.
	 * 
	 * @param index
	 *           the index of the byte to update
	 * @param b
	 *           new byte to place
	 * @throws ArrayIndexOutOfBoundsException
	 *            if the index is out of bounds (valid range is
	 *            <i>0 &lt;= index &lt; length</i>)
	 * @see #append(byte)
	 * @see #insert(int, byte)
	 */
	public void setByteAt(final int index, final byte b) {
		if (index >= byteCount) {
			throw new ArrayIndexOutOfBoundsException(index + " >= " + byteCount);
		}

		byteData[index] = b;
	}

	/**
	 * Sets the <code>length()</code> of the vector to the specified byteCount.
	 * If the specified byteCount is smaller than the current <code>length</code>,
	 * the vector is truncated to the specified byteCount.
	 * 
	 * @param len
	 *           the byteCount to change the array to
	 */
	public void setLength(final int len) {

		// Growing does not clear old bytes: bytes beyond the previous count that are still in the
		// array reappear, and only newly allocated space is zero.
		if (len > byteCount) {
			this.ensureCapacity(len);
		}

		// Shrinking keeps the capacity; no bounds check is made on negative lengths.
		byteCount = len;
	}

	/**
	 * Sets whether the array is to be handled as an array of unsigned bytes. This
	 * only controls the notion of signedness imposed in the <code>String</code>
	 * output of {@link #toString() toString()}.
	 * 
	 * @param isUnsigned
	 *           <i>true</i> to make the array act as an array of unsigned bytes,
	 *           <i>false</i> to treat this object as an array of signed bytes.
	 */
	public void setUnsigned(final boolean isUnsigned) {
		this.isUnsigned = isUnsigned;
	}

	/**
	 * Saves the bytes from start index until the end, to a new array. The values
	 * retrieved and saved in the new array are indeed the values exactly as in the
	 * old array.
	 * 
	 * <p>
	 * For example, the array <code>[1, 2, 3, 4, 5, 6]</code> with a start of
	 * <code>2</code> results in the array <code>[3, 4, 5, 6]</code>.
	 * 
	 * @param start
	 *           the index of the first byte to save
	 * @return the new array of bytes
	 * @throws ArrayIndexOutOfBoundsException
	 *            if the index is out of bounds.
	 */
	public byte[] subArray(final int start) {
		// Because start must be below byteCount, subArray(length()) throws instead of returning an
		// empty array.
		return subArray(start, this.length());
	}

	/**
	 * Saves the bytes from start index up to the end index (exclusive), to a
	 * new array. The values retrieved and saved in the new array are indeed the
	 * values exactly as in the old array.
	 * 
	 * <p>
	 * For example, the array <code>[1, 2, 3, 4, 5, 6]</code> with a start of
	 * <code>2</code> and an end of <code>5</code> results in the array
	 * <code>[3, 4, 5]</code>.
	 * 
	 * @param start
	 *           the index of the first byte to save
	 * @param end
	 *           the index after the end of the range
	 * @return the new array of bytes
	 * @throws ArrayIndexOutOfBoundsException
	 *            if a negative index is given, or if an index is out of bounds.
	 */
	public byte[] subArray(final int start, final int end) {
		// The start test rejects an empty vector and start equal to the count, while end may equal
		// the count; end below start ends in NegativeArraySizeException.
		if (start >= byteCount) {
			throw new ArrayIndexOutOfBoundsException(start + " >= " + byteCount);
		} else if (end > byteCount) {
			throw new ArrayIndexOutOfBoundsException(end + " > " + byteCount);
		}

		final byte[] retBA = new byte[end - start];
		System.arraycopy(byteData, start, retBA, 0, end - start);
		return retBA;
	}

	/**
	 * Returns a copy of the bytes in use.
	 * 
	 * @return a new array holding the first {@link #length() length} bytes
	 */
	public byte[] toByteArray() {
		final byte[] newBA = new byte[byteCount];
		System.arraycopy(byteData, 0, newBA, 0, byteCount);
		return newBA;
	}

	/**
	 * Gets a <code>String</code> representation of the object, which is a list
	 * of space separated <code>byte</code> values enclosed in brackets.
	 * Complies with the {@link #isUnsigned() isUnsigned} property.
	 * 
	 * @return a <code>String</code> representation of the object.
	 */
	public String toString() {
		final int length = this.length();
		if (length == 0) {
			return "[]";
		}

		final StringBuffer buf = new StringBuffer();
		buf.append('[');
		if (isUnsigned) {
			buf.append(0xFF & byteData[0]);
		} else {
			buf.append(byteData[0]);
		}

		for (int i = 1; i < length; i++) {
			buf.append(' ');
			if (isUnsigned) {
				buf.append(0xFF & byteData[i]);
			} else {
				buf.append(byteData[i]);
			}
		}
		buf.append(']');

		return buf.toString();
	}

	/**
	 * Changes the size of the internal array's allocated storage capacity to
	 * match the byteCount of bytes in use. This method can be used to minimize
	 * the storage overhead.
	 */
	public void trimToLength() {
		// Already tight storage is left as is, so no array is allocated.
		if (byteData.length <= byteCount) {
			return;
		}

		final byte[] trimmedArray = new byte[byteCount];

		System.arraycopy(byteData, 0, trimmedArray, 0, byteCount);
		byteData = trimmedArray;
	}

	/**
	 * Truncates the array to the specified byte count.
	 * 
	 * @param newLength
	 *           the new byte count of the array
	 */
	public void truncate(final int newLength) {
		// Only strict shrinking is allowed, so truncating to the current length throws; capacity
		// is unchanged.
		if (newLength >= byteCount) {
			throw new ArrayIndexOutOfBoundsException(newLength + " >= " + byteCount);
		}
		byteCount = newLength;
	}

}
