package classfile.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
StringUtil is a utility class which provides static functions useful
for string manipulation.
*/
public class StringUtil {
// Public Static Methods

/**
Center-aligns the string representation of a <b>long</b> value within
a string of fixed length.  This function basically performs

  <blockquote><pre>

  centerAlign(String.valueOf(value), length)

  </pre></blockquote>

@see StringUtil#centerAlign(String,int)

@param   value   the value.
@param   length  the desired length.

@return  the center-aligned string.
*/
public static String centerAlign(long value, int length) {

	return centerAlign(String.valueOf(value), length);
}

/**
Center-aligns the string representation of an object within a string of
fixed length.  This function basically performs

  <blockquote><pre>

  centerAlign(object.toString(), length)

  </pre></blockquote>

@see StringUtil#centerAlign(String,int)

@param   object  the object.
@param   length  the desired length.

@return  the center-aligned string.
*/
public static String centerAlign(Object object, int length) {

	return centerAlign(object.toString(), length);
}

/**
Center-aligns a string within a string of fixed length.

@param   string  the string.
@param   length  the desired length.

@return  the center-aligned string.
*/
public static String centerAlign(String string, int length) {
	if (length <= 0) {
		return "";
	}

	char[] buffer = new char[length];
	int index = 0;
	int difference = (length - string.length()) / 2;

	// If string is longer than length, return shorter substring
	if (string.length() > length) {
		return string.substring(-difference, (length - difference));
	}

	// Fill front of string with blanks
	while(index < difference) {
		buffer[index++] = ' ';
	}

	// Add string to buffer
	System.arraycopy(string.toCharArray(), 0, buffer,
	                 index, string.length());

	// Pad after string with blanks
	index += string.length();
	while(index < length) {
		buffer[index++] = ' ';
	}

	return new String(buffer);
}

/**
Returns the package name portion of a fully-qualified class name.

@param   className  the fully-qualified class name.

@return  the package name portion of a fully-qualified class name.
*/
public static String getPackageName(String className) {
	int index = className.lastIndexOf('.');

	if (index < 0) {
		return "";
	}

	return className.substring(0, index);
}

/**
Left-aligns the string representation of a <b>long</b> value within a
string of a fixed length.  This function basically performs

  <blockquote><pre>

  leftAlign(String.valueOf(value), length)

  </pre></blockquote>

@see StringUtil#leftAlign(String,int)

@param   value   the value.
@param   length  the desired length.

@return  the left-aligned string.
*/
public static String leftAlign(long value, int length) {

	return leftAlign(String.valueOf(value), length);
}

/**
Left-aligns the string representation of an object within a string of a
fixed length.  This function basically performs

  <blockquote><pre>

  leftAlign(object.toString(), length)

  </pre></blockquote>

@see StringUtil#leftAlign(String,int)

@param   object  the object.
@param   length  the desired length.

@return  the left-aligned string.
*/
public static String leftAlign(Object object, int length) {

	return leftAlign(object.toString(), length);
}

/**
Left-aligns a string within a string of a fixed length.

@param   string  the string.
@param   length  the desired length.

@return  the left-aligned string.
*/
public static String leftAlign(String string, int length) {
	if (length <= 0) {
		return "";
	}

	char[] buffer = new char[length];
	int difference = length - string.length();

	// If string is longer than length, return shorter substring
	if (difference < 0) {
		return string.substring(0, length);
	}

	// Add string to buffer
	int index = string.length();
	System.arraycopy(string.toCharArray(), 0, buffer, 0, index);

	// Pad after string with blanks
	while(index < length) {
		buffer[index++] = ' ';
	}

	return new String(buffer);
}

/**
Returns the printable representation of the given character.  Non-printable
ASCII characters are converted to the appropriate escape sequence
(\b, \t, \n, etc).  Characters that are non-printable within the Unicode
range are converted to the appropriate numeric escape sequence
(i.e. \u007f.)

@param   c  the character.

@return  the printable representation of a character.
*/
public static String processChar(char c) {

	// Check for nonprintable Unicode characters
	if (c > 127) {
		String value = Integer.toString(c, 16);

		return new StringBuffer("\\u").append("00".substring(value.length()
		               - 2)).append(value).toString();
	}

	// Check for nonprintable ASCII characters
	switch(c) {
	case '\b':
		return "\\b";
	case '\t':
		return "\\t";
	case '\n':
		return "\\n";
	case '\f':
		return "\\f";
	case '\r':
		return "\\r";
	case '"':
		return "\\\"";
	case '\'':
		return "\\'";
	case 0x5c:
		return "\\\\";
	default:
		if (c <= 0x1f) {
			String value = Integer.toString(c, 8);

			return new StringBuffer("\\").append("00".substring(value.length()
			               - 1)).append(value).toString();
		}

		break;
	}

	// This is just some other regular character
	return new String(new char[] {c});
}

/**
Returns the printable representation of the given string.  Non-printable
ASCII characters are converted to the appropriate escape sequence
(\b, \t, \n, etc).  Characters that are non-printable within the Unicode
range are converted to the appropriate numeric escape sequence
(i.e. \u007f.)

@param   s  the string.

@return  the printable representation of a string.
*/
public static String processString(String s) {
	char[] buffer = s.toCharArray();
	int length = buffer.length;
	int totalLength = length;

	// Calculate total printable length of string
	for (int index = 0; index < length; index++) {
		char c = buffer[index];

		// Check for nonprintable Unicode characters
		if (c > 127) {
			if (c <= 0xff) {
				totalLength += 3;
			} else {
				totalLength += 5;
			}

			continue;
		}

		// Check for nonprintable ASCII characters
		switch(c) {
		case '\b':
		case '\t':
		case '\n':
		case '\f':
		case '\r':
		case '"':
		case '\'':
		case 0x5c:
			totalLength++;
			break;
		default:
			if (c <= 0x1f) {
				totalLength += 3;
			}

			break;
		}
	}

	// Avoid performance hit if there are no nonprintable characters
	if (totalLength == length) {
		return s;
	}

	// Perform string translation
	char[] translation = new char[totalLength];
	int index = 0;

	for (int i = 0; i < length; i++) {
		char c = buffer[i];

		// Check for nonprintable Unicode characters
		if (c > 127) {
			translation[index++] = 0x5c;

			if (c <= 0xff) {
				translation[index++] = Character.forDigit(c >> 6, 8);
				translation[index++] = Character.forDigit((c >> 3) & 7, 8);
				translation[index++] = Character.forDigit(c & 7, 8);
			} else {
				translation[index++] = 'u';
				translation[index++] = Character.forDigit(c >> 12, 16);
				translation[index++] = Character.forDigit((c >> 8) & 15, 16);
				translation[index++] = Character.forDigit((c >> 4) & 15, 16);
				translation[index++] = Character.forDigit(c & 15, 16);
			}

			continue;
		}

		// Check for nonprintable ASCII characters
		switch(c) {
		case '\b':
			translation[index++] = 0x5c;
			translation[index++] = 'b';

			break;
		case '\t':
			translation[index++] = 0x5c;
			translation[index++] = 't';

			break;
		case '\n':
			translation[index++] = 0x5c;
			translation[index++] = 'n';

			break;
		case '\f':
			translation[index++] = 0x5c;
			translation[index++] = 'f';

			break;
		case '\r':
			translation[index++] = 0x5c;
			translation[index++] = 'r';

			break;
		case '"':
			translation[index++] = 0x5c;
			translation[index++] = '"';

			break;
		case '\'':
			translation[index++] = 0x5c;
			translation[index++] = '\'';

			break;
		case 0x5c:
			translation[index++] = 0x5c;
			translation[index++] = 0x5c;

			break;
		default:
			if (c <= 0x1f) {
				translation[index++] = 0x5c;
				translation[index++] = Character.forDigit(c >> 6, 8);
				translation[index++] = Character.forDigit((c >> 3) & 7, 8);
				translation[index++] = Character.forDigit(c & 7, 8);

				break;
			}

			translation[index++] = c;
			break;
		}
	}

	return new String(translation);
}

/**
Strips off the package name portion of a fully-qualified class name.

@param   className  the fully-qualified class name.

@return  the class name portion of a fully-qualified class name.
*/
public static String removePackageName(String className) {
	int index = className.lastIndexOf('.');

	if (index < 0) {
		return className;
	}

	return className.substring(index + 1);
}

/**
Strips off the specified number of package name portions from a
fully-qualified class name.

@param   className        the fully-qualified class name.
@param   packageElements  the number of package name portions to remove.

@return  the fully-qualified class name with truncated package name.
*/
public static String removePackageName(String className,
								int packageElements) {
	if (packageElements < 0) {
		return className;
	}

	int index = className.lastIndexOf('.');

	if (index < 0) {
		return className;
	}

	for (int i = 0; i < packageElements; i++) {
		index = className.lastIndexOf('.', index - 1);

		if (index < 0) {
			return className;
		}
	}

	return className.substring(index + 1);
}

/**
Right-aligns the string representation of a <b>long</b> value within a
string of fixed length.  This function basically performs

  <blockquote><pre>

  rightAlign(String.valueOf(value), length)

  </pre></blockquote>

@see StringUtil#rightAlign(String,int)

@param   value   the value.
@param   length  the desired length.

@return  the right-aligned string.
*/
public static String rightAlign(long value, int length) {

	return rightAlign(String.valueOf(value), length);
}

/**
Right-aligns the string representation of an object within a string
of a fixed length.  This function basically performs

  <blockquote><pre>

  rightAlign(object.toString(), length)

  </pre></blockquote>

@see StringUtil#rightAlign(String,int)

@param   object  the object.
@param   length  the desired length.

@return  the right-aligned string.
*/
public static String rightAlign(Object object, int length) {

	return rightAlign(object.toString(), length);
}

/**
Right-aligns a string within a string of a fixed length.

@param   string  the string.
@param   length  the desired length.

@return  the right-aligned string.
*/
public static String rightAlign(String string, int length) {
	if (length <= 0) {
		return "";
	}

	char[] buffer = new char[length];
	int index = 0;
	int difference = length - string.length();

	// If string is longer than length, return shorter substring
	if (difference < 0) {
		return string.substring(-difference);
	}

	// Fill front of string with blanks
	while(index < difference) {
		buffer[index++] = ' ';
	}

	// Add string to buffer
	System.arraycopy(string.toCharArray(), 0, buffer,
	                 index, string.length());

	return new String(buffer);
}

/**
Converts a string in its regular representation to a UTF-8 byte array.

@param   string  the string.

@return  the UTF-8 byte array corresponding to the specified string.

@exception  IllegalArgumentException  if the encoded form is longer than
            65535 bytes.
*/
public static byte[] stringToUtf8Bytes(String string) {
	ByteArrayOutputStream ba = new ByteArrayOutputStream();
	DataOutputStream da = new DataOutputStream(ba);

	try {
		da.writeUTF(unprocessString(string));
	} catch (IOException e) {
		throw new IllegalArgumentException(e.getMessage());
	}

	return ba.toByteArray();
}

/**
Returns the unprocessed representation of a character.  Escape sequences
(like \b, \t, \n, etc) are converted to the non-printed ASCII character.
Numeric escape sequences (\u007f) are converted to their numeric
value.

@param   s  the printable character representation.

@return  the non-printable character.
*/
public static char unprocessChar(String s) {

	return unprocessString(s).charAt(0);
}

/**
Returns the unprocessed representation of a string.  Escape sequences
(like \b, \t, \n, etc) are converted to the non-printed ASCII characters.
Numeric escape sequences (\u007f) are converted to their numeric
values.

@param   s  the printable string representation.

@return  the non-printable string.
*/
public static String unprocessString(String s) {
	char[] buffer = s.toCharArray();
	int length = buffer.length;
	int total = 0;

	// Process all character in string
	for (int i = 0; i < length; i++) {
		if (buffer[i] != '\\') {

			// It's just a regular character
			buffer[total] = buffer[i];
		} else {

			// Check to see if this is an escape sequence
			i++;

			if (i >= length) {
				buffer[total++] = 0x5c;

				break;
			}

			switch(buffer[i]) {
			case '\\':
				buffer[total] = 0x5c;
				break;
			case '\'':
				buffer[total] = '\'';
				break;
			case '"':
				buffer[total] = '"';
				break;
			case 'b':
				buffer[total] = '\b';
				break;
			case 't':
				buffer[total] = '\t';
				break;
			case 'n':
				buffer[total] = '\n';
				break;
			case 'f':
				buffer[total] = '\f';
				break;
			case 'r':
				buffer[total] = '\r';
				break;
			case 'u':
				i++;
				buffer[total] = (char)(Character.digit(buffer[i], 16)
				                       << 12);

				i++;
				buffer[total] |= (Character.digit(buffer[i], 16) << 8);

				i++;
				buffer[total] |= (Character.digit(buffer[i], 16) << 4);

				i++;
				buffer[total] |= Character.digit(buffer[i], 16);
				break;
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				// The current character is the first of three octal digits
				buffer[total] = (char)(Character.digit(buffer[i], 8) << 6);

				i++;
				buffer[total] |= (Character.digit(buffer[i], 8) << 3);

				i++;
				buffer[total] |= Character.digit(buffer[i], 8);
				break;
			default:
				buffer[total++] = 0x5c;
				buffer[total] = buffer[i];

				break;
			}
		}

		total++;
	}

	return new String(buffer, 0, total);
}

/**
Returns the length of strings when converted to modified UTF-8 format,
the "UTF8" encoding within a Java class file.

@param   s  the string.

@return  the length of the string in UTF8 format.
*/
public static int utf8Length(String s) {
	int length = 0;

	// Add up the total length of characters in UTF8 format
	for (char c : s.toCharArray()) {
		if (c >= '\u0001' && c <= '\u007f') {
			length++;
		} else if (c == '\u0000' || (c >= '\u0080' && c <= '\u07ff')) {
			length += 2;
		} else {
			length += 3;
		}
	}

	return length;
}

/**
Converts a UTF-8 byte array to a string.

@param   array  the UTF-8 byte array.

@return  the string corresponding to the UTF-8 byte array.
*/
public static String utf8ToString(byte[] array) {
	int arrayLength = array.length;
	char[] charArray = new char[arrayLength];
	int index = 0;
	int length = 0;

	try {
		while(length < arrayLength) {
			char c = (char)(array[length] & 0xff);

			switch(c >> 4) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:

				// 0xxxxxxx
				charArray[index++] = c;
				break;
			case 12:
			case 13:

				// 110x xxxx 10xx xxxx
				char c2 = (char)array[++length];

				if ((c2 & 0xc0) != 0x80) {
					return null;
				}

				charArray[index++] = (char)(((c & 0x1f) << 6)
				                            | (c2 & 0x3f));
				break;
			case 14:

				// 1110 xxxx 10xx xxxx 10xx xxxx
				char c3 = (char)array[++length];
				char c4 = (char)array[++length];

				if (((c3 & 0xc0) == 0x80) && ((c4 & 0xc0) == 0x80)) {
					charArray[index++] = (char)(((c & 0x0f) << 12)
					                            | ((c3 & 0x3f) << 6)
					                            | (c4 & 0x3f));
				} else {
					return null;
				}

				break;
			default:

				// 10xx xxxx
				return null;
			}

			length++;
		}
	} catch (ArrayIndexOutOfBoundsException e) {

		// Prevent byte array out of bounds with improper format
		return null;
	}

	return new String(charArray, 0, index);
}
}
