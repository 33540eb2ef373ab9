/*
 * Passes text to the wrapped writer after swapping ASCII letters for characters from a 52-entry
 * table. Each of the three write overloads sends its characters through leetify first, and every
 * non-letter passes through unchanged.
 */
package classfile.util;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;

/** 
* A writer that replaces some letters with look-alike digits and symbols. 
**/ 
public class KRadFilterWriter extends FilterWriter { 

   
   /**
    * Entries 0–25 are looked up by chr - 'A', and entries 26–51 by chr - 'a' + 26.
    */
   private static char[] table = {
     	'4', 'B', 'C', 'D', '3', 'F', 'G', 'H', '1', 'J', 'K', '|', 'M', 'N', '0', 'P', 'Q', 'R', '5', '7', 'U', 'V', 'W', 'X', 'Y', 'Z', 
    	'4', 'b', 'c', 'd', '3', 'f', 'g', 'h', '1', 'j', 'k', '|', 'm', 'n', '0', 'p', 'q', 'r', '5', '7', 'u', 'v', 'w', 'x', 'y', 'z'
    } ;

   public KRadFilterWriter( Writer out ) 
   { 
      super( out ); 
   } 

   private char leetify( int chr ) 
   { 
      // The char cast wraps negative differences to large values, so one comparison checks both
      // bounds. For example, '0' gives 48 - 65, which wraps to 65519 and is not below 26.
      if ((char) (chr-'A') < 26)
         return table[chr-'A'];
      if ((char) (chr-'a') < 26)
         return table[chr-'a' + 26];
 
      return (char) chr; 
   } 

   /**
    * Rewrites the given array in place and returns that same array.
    */
   private char[] leetify( char[] ch ) 
   { 
      for ( int i = 0, len = ch.length; i < len; i += 1 ) 
      { 
 		  char chr = ch[i];
         if ((char) (chr-'A') < 26)
            ch[i] = table[chr-'A'];
         else if ((char) (chr-'a') < 26)
            ch[i] = table[chr-'a' + 26];
      }

      return ch; 
   } 

   public void write( int chr ) 
      throws IOException 
   { 
     out.write( leetify( chr ) ); 
   } 

   public void write( String str, int off, int len ) 
      throws IOException 
   { 
      // Converts the whole string, then writes only the off..off+len slice.
      char[] ch = str.toCharArray(); 
      out.write( leetify( ch ), off, len ); 
   } 

   public void write( char[] ch, int off, int len ) 
      throws IOException 
   { 
      // Converts a copy of just the slice, so the caller's array is left unchanged.
      char[] chp = new char[ len ]; 
      System.arraycopy( ch, off, chp, 0, len ); 
      out.write( leetify( chp ), 0, len ); 
   } 

}
