/*
 * Integer parsing helpers: a lenient parse that falls back to 0, and an unsigned parse whose
 * 32-bit result is read as two's complement.
 */
package com.zaltatec.sdk.common.util;

public class IntegerUtil {
    
    private IntegerUtil() {
        
    }

    /**
     * Any NumberFormatException, including the one for null or empty input, gives 0, so a result
     * of 0 cannot tell "0" from bad input.
     */
    public static int parseInt(String string) {
        try{
            return Integer.parseInt(string);
        }catch(NumberFormatException e) {
            return 0;
        }
    }
    
    /**
     * Parses the string as an unsigned int in the given radix; values above
     * Integer.MAX_VALUE wrap to negative ints.
     */
    public static int parseUnsignedInt(String string, int radix) {
        if(string == null) {
            throw new NumberFormatException("null");
        }
        int len = string.length();
        if(len <= 0) {
            throw new NumberFormatException("For input string: \"" + string + "\"");
        }
        char firstChar = string.charAt(0);
        if(firstChar == '-') {
            throw new NumberFormatException(String.format("Illegal leading minus sign on unsigned string %s.", string));
        } else {
            // Strings this short always fit a signed int, so only longer ones go through long
            // parsing. Five digits in radix 36 stay below 60,466,176, and nine decimal digits stay
            // below 10^9.
            if(len > 5 && (radix != 10 || len > 9)) {
                long ret = Long.parseLong(string, radix);
                // Any bit above the low 32 means the value exceeds 0xFFFFFFFF: "4294967295"
                // returns -1, while "4294967296" throws.
                if((ret & 0xFFFFFFFF00000000L) != 0) {
                    throw new NumberFormatException(String.format("String value %s exceeds range of unsigned int.", string));
                }
                return (int) ret;
            } else {
                return Integer.parseInt(string, radix);
            }
        }
    }
    
}
