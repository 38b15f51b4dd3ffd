/*
 * Splits a string on a literal delimiter into an array of pieces.
 */
package com.selnera.applet;

import java.util.Vector;

public final class StringUtils {

   /**
    * Empty pieces are kept: "a##b" on "#" gives a, empty, b, and "a#" gives a and empty; a line
    * without the delimiter comes back as one element.
    */
   public static String[] split(String line, String delimiter) {      
      String token;
      Vector tokens = new Vector();
      int pos = 0;
      while (true) {
        pos = line.indexOf(delimiter);
        if (pos >= 0) {
           token = line.substring(0, pos);
           tokens.addElement(token);
           line = line.substring(pos + delimiter.length()); 
        }
        else {
           tokens.addElement(line);
        }        
        if (pos<0) break;
      }
      String[] result = new String[tokens.size()];
      for (int i = 0; i < tokens.size(); i++) {
      	result[i] = (String)tokens.elementAt(i);
      }
      return result;         
   }
   
}
