/*
 * Keys of one class with equal bytes find each other in a Hashtable, while a ByteArray and a
 * ByteVector holding the same bytes stay separate keys.
 */
package classfile.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Hashtable;

import org.junit.jupiter.api.Test;

class ByteArrayTest {

	@Test
	void equalArraysAndVectorsFindEachOtherAsKeys() {
		Hashtable table = new Hashtable();
		table.put(new ByteArray(new byte[] { 1, 2, 3 }), "array");
		ByteVector grown = new ByteVector();
		grown.append(new byte[] { 1, 2, 3 });
		table.put(grown, "vector");
		assertEquals("array", table.get(new ByteArray(new byte[] { 1, 2, 3 })));
		assertEquals("vector", table.get(new ByteVector(new byte[] { 1, 2, 3 })));
	}
}
