/*
 * Turns doubles into display text using the locale's decimal and grouping separators. formatDigits
 * does the core work: it extracts decimal digits by repeated division and multiplication, rounds
 * them, and lays them out either with fixed decimals or as a mantissa with a three-digit exponent,
 * working through shared static fields. toFixedBuffer, formatScientific and formatCompact call it
 * and then trim spaces, exponent zeros and trailing zeros. formatAuto picks a compact precision
 * from the magnitude, and formatGrouped adds digit grouping on top. Because the digit state lives
 * in static fields, calls must not run concurrently, and skipRounding must be set before
 * formatDigits reads it.
 */
package app.calc;

import java.text.DecimalFormatSymbols;

// Formats double values as text, using the local decimal and grouping separators.
public abstract class DoubleFormatter {
   
   /**
    * Reset by every formatDigits call; treats values just under 1 as 1 and nudges fractions up
    * before rounding.
    */
   public static double epsilon;
   /**
    * Each formatDigits call assigns a new StringBuffer here and returns it, so a buffer returned
    * earlier is not rewritten by later calls.
    */
   public static StringBuffer buffer;
   /**
    * Next write index in buffer; index 0 is the sign slot and index 1 holds a '0' that absorbs a
    * carry out of the top digit.
    */
   public static int bufferLength;
   /**
    * digitsLeft counts digits still to produce (-1 once integer rounding ended the output);
    * exponent is the decimal exponent of the first significant digit.
    */
   public static int digitsLeft, exponent;
   /**
    * Integer part already emitted, times 10, subtracted from the next quotient to isolate its last
    * digit; later reused as the half-unit rounding amount.
    */
   public static double carry;
   /**
    * When true, formatDigits truncates the fraction instead of adding half a unit; formatCompact
    * sets it because it rounds the digits itself.
    */
   public static boolean skipRounding;
   public static char decimalSeparator = ',';
   public static char groupingSeparator = ' ';
   
   static { // static initializer, to get local separators
      // Uses the default locale once at class load, so later locale changes are not picked up.
      DecimalFormatSymbols symbols = new DecimalFormatSymbols();
      decimalSeparator = symbols.getDecimalSeparator();
      groupingSeparator = symbols.getGroupingSeparator();
   }
   
   public static void stripLeadingSign(StringBuffer buf) {
      // removes the leading '-' sign from buf, if followed by 
      // any zeros (we don't want to show "-0.0" as a value on the display,
      // and there are no negative zero as integer values)    
      boolean doStrip = false;
      // Scanning starts at index 1, e.g. '-0,00E+0' loses its sign while '-0,01' keeps it because
      // '1' ends the scan.
      for (int i = 2; i <= buf.length(); i++) {
         char c = buf.charAt(i-1);
         doStrip = c == '0' || c == decimalSeparator 
            || c == 'E' || c == '+' || c == groupingSeparator;
         if (!doStrip) break;
      }
      if (doStrip) buf.deleteCharAt(0); // = delete(0, 1)
   }
   
   /**
    * fromPosition is 1-based; carries move left while digits roll over, e.g. '1299' from position
    * 4 gives '1300'. A digit must exist left of any carry, which formatDigits supplies with its
    * spare '0'.
    */
   public static void incrementDigits(StringBuffer buf, int fromPosition) {    
      boolean doCarry = true;
      int i = fromPosition;
      do {
         byte b = (byte)buf.charAt(i-1);
         b -= 48; // convert back to values 0-9        
         b += (doCarry) ? 1 : 0;
         buf.setCharAt(i-1, digitChar(b));
         doCarry = buf.charAt(i-1) > '9';
         if (doCarry) buf.setCharAt(i-1, '0');
         i--;
      } while (doCarry);
   }
   
   /**
    * digitChar(10) yields ':', which callers detect with a test against '9' to start a carry.
    */
   public static char digitChar(int digit) {
      // converts 0-9 to '0'-'9'
      byte b = 48;
      return (char)(b + digit);
   }
   
   public static String formatPrecision(double value, int precision) {
      // Precision is the number of significant digits, clamped to 2 to 10 before toFixedBuffer
      // produces the exponent form.
      if (precision < 2) precision = 2;
      else if (precision > 10) precision = 10;
      return toFixedBuffer(value, precision).toString();
   }
      
   public static String formatScientific(double value, int precision) {
      // keep the precision between 4 and 10 digits
      if (precision < 4) precision = 4;
      else if (precision > 10) precision = 10;
      skipRounding = false;
      if (precision == -1 || precision > 15) precision = 15; // maximum precision 
      // Adding 7 turns the digit count into a width that formatDigits maps back as width - 7, e.g.
      // precision 6 gives width 13 and 6 significant digits.
      precision += 7;
      StringBuffer resultBuffer = formatDigits(precision, -1, value, true);
      // delete leading space:
      while (resultBuffer.charAt(0) == ' ') 
         resultBuffer.deleteCharAt(0); // = delete(0, 1)
      int i;
      if ((i = indexOfChar(resultBuffer, '.')) + 1 != 0) { // has decimal point
         // replace decimal character with appropriate one
         if (1 <= i && i <= 4) {
            resultBuffer.setCharAt(i, decimalSeparator);
         }
      }
      if ((i = indexOfChar(resultBuffer, 'E')) != -1) { // has exponent
         if (resultBuffer.charAt(i+1) == '+') { // delete leading zeros of a positive exponent
            // The length - 1 bound keeps the last exponent digit: 'E+003' becomes 'E+3' and
            // 'E+000' becomes 'E+0'.
            while (i+2 < resultBuffer.length()-1 && i > 1) {
               if (resultBuffer.charAt(i+2) == '0')
                  resultBuffer.delete(i+2,i+3);
               else break;
            }
         }
         else { // delete leading zeros of a negative exponent
            while (i+2 < resultBuffer.length()-1 && i > 1) {
               if (resultBuffer.charAt(i+2) == '0')
                  resultBuffer.delete(i+2,i+3);
               else break;
            }   
         }
         // Mantissa zeros before 'E' go next, then a separator left bare, e.g. '12,500E+3' becomes
         // '12,5E+3'.
         while (i > 1) { // delete preceding zeroes
            if (resultBuffer.charAt(i-1) == '0') {
               resultBuffer.delete(i-1,i);
               i--;
            }
            else break;
         }
         if (i > 0 && resultBuffer.charAt(i-1) == decimalSeparator)
            resultBuffer.delete(i-1,i);
      }      
      // Runs last, so -0.0, trimmed to '-0E+0', loses its sign.
      if (resultBuffer.length() > 1 && resultBuffer.charAt(0) == '-')      
         stripLeadingSign(resultBuffer);
      return resultBuffer.toString();
   }
   
   public static int indexOfChar(StringBuffer buf, char c) {
      for (int i = 0; i < buf.length(); i++) {
         if (buf.charAt(i) == c) return i;
      }
      return -1; // c is not in buf
   }
   
   /**
    * Once a partial match runs past the end, no later start can fit either, so -1 is returned at
    * once.
    */
   public static int indexOfString(StringBuffer buf, String s) {
      // if not found, return -1
      if (s.length() == 0) return -1;
      int bufLength = buf.length();
      for (int i = 0; i < buf.length(); i++) {
         if (buf.charAt(i) == s.charAt(0)) {
            if (s.length() == 1) 
               return i;
            int j;
            for (j = 1; j < s.length(); j++) {
               if ((i+j) >= bufLength) return -1; // not found
               if (buf.charAt(i+j) != s.charAt(j))
                  break;
            }
            if (j == s.length())
               return i;
            // else, continue with for i...                 
         }
      }
      return -1; // s never found
   }
   
    public static StringBuffer formatCompact(double value, int precision) {   
        // Set before formatDigits so the fraction is truncated and rounding happens below at the
        // last shown digit; toFixedBuffer resets it on the exponent path.
        skipRounding = true;
        StringBuffer resultBuffer = new StringBuffer(); 
        if (precision == -1 || precision > 15) precision = 15; // maximum precision 
        // Nonzero magnitudes under 1e-5 skip the fixed layout and go straight to exponent form.
        boolean smallDecimal = Math.abs(value) < 1e-5 && value != 0;
        int i;
        int decimalEnd; // position after the decimal separator, 0 if there is none
        boolean useExponent;
        if (!smallDecimal) {
           // Width 0 adds no padding, and precision is used as the number of decimals; exponents
           // above 10 come back in E form.
           resultBuffer = formatDigits(0, precision, value, false);
           if (indexOfChar(resultBuffer, 'E') == -1) {
              i = indexOfChar(resultBuffer, '.');
              if (i != -1) {
                 // round at the last shown digit, with a leading 0 to take the carry
                 int digits;
                 if (resultBuffer.charAt(0) == '-') {
                    resultBuffer.insert(1, '0');
                    digits = precision + 1;
                 }
                 else {
                    resultBuffer.insert(0, '0');
                    digits = precision;
                 }
                 i++;
                 resultBuffer.delete(i, i+1); // delete decimal point without replacing
                 // shiftPosition is the 1-based position of the digit after the first precision
                 // digits (sign counted), where adding 5 rounds half up, e.g. precision 3 turns
                 // '09996' into '10000', later shown as '10'.
                 int shiftPosition = digits + 2;
                 // A buffer too short to reach that digit has nothing to round, and is left as it
                 // is.
                 if (resultBuffer.length() >= shiftPosition) {
                    int add = 5;
                    do {
                       resultBuffer.setCharAt(shiftPosition-1,
                          digitChar((byte)resultBuffer.charAt(shiftPosition-1) - 48 + add));
                       if (resultBuffer.charAt(shiftPosition-1) > '9') {
                          resultBuffer.setCharAt(shiftPosition-1, '0');
                          add = 1;
                       }
                       else add = 0;
                       shiftPosition--;
                    } while (add != 0);
                 }
                 // i was moved right past the inserted '0', so the point goes back between the
                 // same digits.
                 resultBuffer.insert(i, ".");
                 // The extra leading 0 is removed again unless the carry used it.
                 if (resultBuffer.charAt(0) == '-') {
                    if (resultBuffer.charAt(1) == '0') resultBuffer.delete(1,2);
                 }
                 else if (resultBuffer.charAt(0) == '0') resultBuffer.delete(0,1); // delete leading 0
              }
           }
           i = indexOfChar(resultBuffer, '.');
           // decimalEnd becomes 0 when there is no point, because indexOfChar returns -1.
           decimalEnd = i + 1;
           if (decimalEnd != 0) { // has decimal point
              // replace period '.' with the decimal separator:
              resultBuffer.setCharAt(i, decimalSeparator);
           }
           // too many digits before the separator, or an exponent
           useExponent = (value < 0)
              ? i > precision + 1 || indexOfChar(resultBuffer, 'E') + 1 != 0
              : decimalEnd > precision + 1 || indexOfChar(resultBuffer, 'E') + 1 != 0;
        }
        else {
           decimalEnd = 0;
           useExponent = false;
        }
           if (smallDecimal || useExponent) {
              // The value is formatted again from scratch in exponent form with precision
              // significant digits.
              resultBuffer = toFixedBuffer(value, precision);
              i = indexOfChar(resultBuffer, 'E');
              if (i != -1) { // has exponent
                 // A negative exponent keeps its '-', e.g. 'E-007' becomes 'E-7'.
                 if (resultBuffer.charAt(i+1) != '+') { // delete leading zeros of a negative exponent
                    while (i > 1) {
                       if (resultBuffer.charAt(i+2) == '0') resultBuffer.deleteCharAt(i+2);
                       else break;
                    }
                 }
                 else { // delete '+' and leading zeros of the exponent
                    // Unlike formatScientific, the '+' is dropped too, e.g. 'E+012' becomes 'E12'.
                    resultBuffer.deleteCharAt(i+1);
                    while (i > 1 && resultBuffer.charAt(i+1) == '0')
                       resultBuffer.deleteCharAt(i+1);
                 }
                 while (i > 1) { // delete preceding zeroes
                    if (resultBuffer.charAt(i-1) == '0') {
                       resultBuffer.deleteCharAt(i-1);
                       i--;
                    }
                    else break;
                 }
                 if (i > 0 && resultBuffer.charAt(i-1) == decimalSeparator)
                    resultBuffer.deleteCharAt(i-1);
              }
           }
           
           if (!smallDecimal && !useExponent && decimalEnd != 0) {
              // newLength counts kept characters besides the separator, including a '-'; cutting
              // at newLength + 1 keeps precision digits.
              int newLength = (resultBuffer.charAt(0) == '-') ?
                 precision + 1 : precision;
              // cut off digits:
              if (resultBuffer.length() > (newLength + 1) && (newLength + 1) > decimalEnd)
                 resultBuffer.setLength(newLength + 1);
              else if (resultBuffer.length() > (newLength + 1) && (newLength + 1) == decimalEnd)
                 resultBuffer.setLength(newLength + 1);
              // strip trailing '0's:
              i = resultBuffer.length();
              while (i > 0 && resultBuffer.charAt(i-1) == '0') i--;              
              // Zeros are stripped only in this separator branch, so integer zeros such as in
              // '100' survive; a separator left last goes too, e.g. '10,0' gives '10'.
              resultBuffer.setLength((i > 0 && resultBuffer.charAt(i-1) == decimalSeparator) 
                 ? i-1 : i);
           }
        if (resultBuffer.length() > 1 && resultBuffer.charAt(0) == '-')      
           stripLeadingSign(resultBuffer);
        return resultBuffer;
     }
   
   public static StringBuffer formatAuto(double value) {
      double d = Math.abs(value);
      // Below 1 the precision rises by one per decade, so zeros after the separator do not use up
      // shown digits, e.g. 0.05 gets 12 against 11 for 0.5.
      if (1 > d && d >= 0.1) {
         return formatCompact(value, 11);
      }
      else if (0.1 > d && d >= 0.01) {
         return formatCompact(value, 12);
      }
      else if (0.01 > d && d >= 0.001) {
         return formatCompact(value, 13);
      }
      else if (0.001 > d && d >= 0.0001) {
         return formatCompact(value, 14);
      }
      else if (0.0001 > d && d >= 0.00001) {
         return formatCompact(value, 15);
      }
      else {
         // Magnitudes from 1 upward, zero, values under 1e-5 and NaN all end with precision 10.
         if (10 > d && d >= 1) return formatCompact(value, 10);
         else if (100 > d && d >= 10) return formatCompact(value, 10);
         else if (1000 > d && d >= 100) return formatCompact(value, 10);
         else if (10000 > d && d >= 1000) return formatCompact(value, 10);
         else if (100000 > d && d >= 10000) return formatCompact(value, 10);
         else if (1e6 > d && d >= 100000) return formatCompact(value, 10);
         else if (1e7 > d && d >= 1e6) return formatCompact(value, 10);
         else if (1e8 > d && d >= 1e7) return formatCompact(value, 10);
         else if (1e9 > d && d >= 1e8) return formatCompact(value, 10);
         else if (1e10 > d && d >= 1e9) return formatCompact(value, 10);
         else return formatCompact(value, 10);
      }
   }
   
   public static String formatGrouped(double value) { 
      StringBuffer resultBuffer = formatAuto(value);
      char sep = decimalSeparator;
      int i = indexOfChar(resultBuffer, sep);
      // Plain integers get a separator and '0' appended so the grouping has a point to count from,
      // e.g. 42 becomes '42,0'; exponent, Inf and NaN text stay as they are.
      if (i == -1 && indexOfChar(resultBuffer, 'E') == -1 
          && indexOfString(resultBuffer, "Inf") == -1 
          && indexOfString(resultBuffer, "NaN") == -1) {
         i = resultBuffer.length(); // add decimal separator point 
         // followed by a 0
         resultBuffer.append(sep);
         resultBuffer.append('0');
      }
      int first = resultBuffer.charAt(0) == '-' ? 2 : 1;
      // Marks are inserted right to left so earlier indexes stay valid, e.g. '1234567,0' gets
      // marks at indexes 4 and 1, giving '1 234 567,0' with a space separator; first stops a mark
      // right after a '-'.
      int c = i - 2; // groups of three digits, counted back from the separator
      while (c > first) {
         int pos = c - 1;
         resultBuffer.insert(pos, groupingSeparator);
         c -= 3;
      }
      return resultBuffer.toString();
   }
   
   public static StringBuffer toFixedBuffer(double value, int precision) {
      // can also return -Inf, +Inf or NaN
      StringBuffer result;
      skipRounding = false;
      if (precision == -1 || precision > 15) precision = 15; // maximum precision 
      precision += 7;
      // Decimals -1 always takes formatDigits' exponent branch, so finite values come back as one
      // digit, a point and an exponent; precision is significant digits, capped at 15, with -1
      // meaning 15.
      result = formatDigits(precision, -1, value, false);
      // delete leading space:
      while (result.charAt(0) == ' ') 
         result.deleteCharAt(0); // = delete(0, 1)
      int i;
      // The point follows the first digit: index 1, or 2 behind a '-'.
      if ((i = indexOfChar(result, '.')) + 1 != 0) { // has decimal point
         // replace the period with the decimal separator
         if (result.charAt(0) == '-') 
            result.setCharAt(2, decimalSeparator);
         else
            result.setCharAt(1, decimalSeparator);
      }
      if (result.length() > 1 && result.charAt(0) == '-')      
         stripLeadingSign(result);
      return result;
   }   
      
   /**
    * width is the minimum padded length and, with decimals -1, also sets the significant digits as
    * width - 7; decimals >= 0 asks for that many places after the point; normexp makes the
    * exponent a multiple of three.
    */
   public static StringBuffer formatDigits(
      int width, int decimals, double value, boolean normexp
   ) {
      epsilon = 2.2204460493e-16; // relative precision
      // A width of -32767 is replaced by 22, which leaves the full 15 significant digits.
      if (width == -32767) width = 22;
      long dwbits = Double.doubleToLongBits(value);
      boolean negative = (dwbits & 0x8000000000000000L) != 0; 
      // sign bit
      boolean zero = (dwbits & 0x000fffffffffffffL) == 0; 
      // mantissa
      boolean inf = ((dwbits & 0x7ff0000000000000L) >> 52) == 0x7ff;
      // exponent bits all set: infinite or NaN
      if (inf) {
         // Only the mantissa bits are tested here: all zero means infinity, anything else NaN.
         if (zero) // mantissa == 0 ?
            if (negative)
               buffer = new StringBuffer("-Inf");
            else
               buffer = new StringBuffer("+Inf");
         else
            buffer = new StringBuffer("NaN");
      }
      else {
         // Digits are built from the magnitude; the sign is written back near the end.
         if (negative) value = -value; 
         boolean neg = negative;
         if (decimals > 15) decimals = 15;
         digitsLeft = 15;
         boolean fixeddec = decimals >= 0;
         if (!fixeddec) {
            // Raising width to at least 9 guarantees at least 2 significant digits.
            if (width >= 0 && width < 9) width = 9;
            if (width > 0 && width < 22) digitsLeft = width - 7;
         }
         // setLength(66) preallocates room for digits, and bufferLength marks the real end.
         buffer = new StringBuffer(" 0");
         buffer.setLength(66);
         bufferLength = 2;
         exponent = 0;
         double dd[] = new double[17];
         int e = 0;
         int i = 0;
         boolean trunc = false; 
         double aa = value;
         // Stores the quotients value, value/10, value/100 and so on in dd; e ends as the number
         // of integer digits, and more than 16 quotients wrap round to dd[1] and set trunc.
         while (aa > (1 - epsilon)) {
            i++;
            e++;
            if (i > 16) {
               i = 1;
               trunc = true;
            }
            dd[i] = aa;
            aa /= 10;
         }
         if (e != 0) {
            int stop = i + 1;
            if (stop > 16) stop = 1;
            carry = 0;
            exponent = e - 1;
            double lastTerm;
            // Emits digits from the top quotient down, e.g. 345 stores 345, 34.5, 3.45 and yields
            // 3, then 34.5 - 30 gives 4, then 345 - 340 gives 5, with exponent 2.
            do {
               if (digitsLeft > 0) {
                  digitsLeft--;
                  buffer.setCharAt(
                     bufferLength++, // post-increment
                     digitChar((int)(dd[i] - carry)));
                  // Floating error can yield a digit of 10; it is reduced by 10 and carried into
                  // the digit before.
                  if (buffer.charAt(bufferLength-1) > '9') {
                     buffer.setCharAt(bufferLength-1,
                        digitChar((byte)buffer.charAt(bufferLength-1)-48-10));
                     incrementDigits(buffer, bufferLength-1);
                  }
               }
               lastTerm = carry = truncate(dd[i]) * 10.0;
               i--;
               if (i == 0) i = 16;
            } while ((!trunc || i != stop) && 
               (trunc || i != 16) && digitsLeft != 0);
            // If the digits ran out before the units place, the integer part is rounded half up on
            // the next digit and no fraction follows, e.g. 345 with 2 digits gives '35'.
            if (trunc || i < 16) {
               digitsLeft = -1;
               if (truncate(dd[i] - lastTerm) >= 5)
                  incrementDigits(buffer, bufferLength);
            }
         } 
         if (value > (1 - epsilon)) value = value % 1;
         if (decimals >= 0 && digitsLeft > decimals)
            digitsLeft = decimals;
         // With no integer digit, leading fraction zeros move into the exponent, e.g. 0.005 ends
         // with exponent -3; with fixed decimals each such zero uses one place.
         if (bufferLength == 2 && value != 0) { 
            // if there is only one digit 
            // adjust the exponent and reposition the decimal place
            while (value < (0.1 - epsilon)) {
               value *= 10;
               exponent--;
               if (fixeddec)    
                  digitsLeft--;
            }
            exponent--;
         }
         int k = bufferLength;
         if (digitsLeft >= 0) {
            // carry becomes half a unit in the last place, e.g. 0.996 with 2 digits gets 1.001,
            // the spare '0' turns into '1', the fraction gives '00', and the shift below raises
            // the exponent from -1 to 0.
            carry = 0.5;
            double divisor = 1.0;
            i = 1;
            while (i <= digitsLeft) {
               divisor *= 10;
               i++;
            }
            carry /= divisor;
            value += value * epsilon;
            if (!skipRounding && value >= carry) 
               value += carry;
            if (truncate(value) == 1) {
               incrementDigits(buffer, bufferLength);
               value = value % 1;
            }
            i = 1;
            while (i <= digitsLeft) {
               if (value >= 1) value = value % 1;
               value *= 10;
               buffer.setCharAt(
                  bufferLength++, // post-increment
                  digitChar((int)value));
               if (buffer.charAt(bufferLength-1) > '9') {
                  buffer.setCharAt(bufferLength-1,
                     digitChar((byte)
                        buffer.charAt(bufferLength-1)-48-10));
                  incrementDigits(buffer, bufferLength-1);
               }
               i++;
            }
            k = bufferLength;
         }
         // Drops the preallocated tail beyond the written digits.
         buffer.setLength(k);
         // An unused spare '0' is removed; if a carry filled it, there is one more integer digit,
         // so the exponent rises.
         if (buffer.charAt(1) == '0') // shift left to remove leading zero 
            buffer.deleteCharAt(1);
         else 
            exponent++; 
         if (neg)
            buffer.setCharAt(0, '-');
         if (normexp) {
            // exponent as a multiple of 3
            int l = 3;
            // Java's % keeps the sign, so a negative remainder is moved into 0 to 2, e.g. 0.000123
            // (exponent -4) gets exponent -6 and three digits before the point.
            e = exponent % l;
            exponent -= e;
            if (e < 0) {
               exponent -= l;
               e += l;
            }
            buffer.insert(e + 2, '.');
            String s = Integer.toString(Math.abs(exponent));
            // Exponents are left-padded to three digits, e.g. 7 becomes '007'.
            if (s.length() < 3)
               s = "0000000000000000000000000000000000000000".substring(0, 3 - s.length()) + s;
            buffer.append('E');
            buffer.append((exponent < 0) ? "-" + s : "+" + s);
         }
         else { // !normExp
            // Fixed layout is used only when decimals were requested and the exponent is at most
            // 10, the value the log ratio rounds to.
            if (decimals >= 0 && (exponent <= Math.round(Math.log(1E10)/Math.log(10)))) {
               int l = (neg) ? 3 : 2;
               if (!neg) buffer.delete(0, 1); // remove the unused sign position
               if (exponent >= 0) {
                  k = buffer.length();
                  // Pads with '0's so the cut below finds enough places, e.g. '345' with exponent
                  // 2 and 3 decimals becomes '345.000'.
                  int shiftPosition = exponent + l + decimals;
                  if (k < shiftPosition - 1) {
                     StringBuffer sbuf = new StringBuffer("                                        ");
                     int spaces = shiftPosition - buffer.length();
                     byte b = 48;
                     i = 1;
                     while (i <= spaces) {
                        sbuf.setCharAt(i-1, (char)b);
                        i++;
                     }
                     buffer.append(sbuf.substring(0,shiftPosition - buffer.length()));
                  }
                  buffer.insert(exponent+l-1, '.');
               }
               else {
                  // |exponent| zeros go in front and the point after the first of them, e.g.
                  // exponent -3 with digit 5 gives '0.005'.
                  e = exponent = Math.abs(exponent);
                  StringBuffer sbuf = new StringBuffer("                                        ");
                  byte b = 48;
                  i = 1;
                  while (i <= e) {
                     sbuf.setCharAt(i-1, (char)b);
                     i++;
                  }
                  buffer.insert(l-2, sbuf.substring(0,e));
                  buffer.insert(l-1, '.');
               }
               // Cuts to exactly decimals places, or to the integer part when decimals is 0.
               if (decimals > 0) 
                  buffer.setLength(indexOfChar(buffer, '.') + 1 + decimals);
               else
                  buffer.setLength(indexOfChar(buffer, '.'));
            }
            else {        // normalised format has to be used
               // Index 1 is the first digit after the sign slot, so the point follows it.
               buffer.insert(2, '.');
               String s = Integer.toString(Math.abs(exponent));
               if (s.length() < 3)
                  s = "0000000000000000000000000000000000000000".substring(0, 3 - s.length()) + s;
               buffer.append('E');
               buffer.append((exponent < 0) ? "-" + s : "+" + s);
            }
         }
      }
      // toFixedBuffer and formatScientific strip this padding again, and formatCompact passes
      // width 0.
      if (buffer.length() < width) { // pad left with spaces
         StringBuffer fill = new StringBuffer("                                        ");
         int l = width - buffer.length();
         buffer.insert(0, fill.substring(0,l));
      }
      return buffer;
   }
   
   public static double truncate(double a) {
      // Rounds toward zero; a ceiling of -0.0 compares equal to 0 and is returned as +0.0.
      return (a <= 0) ? (Math.ceil(a) == -0) ? 0 : Math.ceil(a) 
         : Math.floor(a);
   }
   
}
