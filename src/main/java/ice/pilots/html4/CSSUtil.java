package ice.pilots.html4;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Static helpers that parse CSS values (colors, lengths, clip rectangles, URLs) into CSSDecl and
 * Color objects, and draw dashed and dotted border segments.
 */
class CSSUtil {

  /**
   * Map from String( color name ) to Color
   */
  static Hashtable namedColors = new Hashtable(); 
  static {
    // Keys are lowercase: both color lookups lowercase the name before calling get, so a
    // mixed-case key here would never match.
    namedColors.put( "black", Color.black );
    namedColors.put( "silver", new Color(0xC0, 0xC0, 0xC0 ));
    namedColors.put( "gray", new Color(0x80, 0x80, 0x80 ));
    namedColors.put( "white", Color.white );    
    namedColors.put( "maroon", new Color(0x80, 0x0, 0x0 ));
    namedColors.put( "red", new Color(0xFF, 0x0, 0x0 ));
    namedColors.put( "purple", new Color(0x80, 0x0, 0x80 ));
    namedColors.put( "fuchsia", new Color(0xFF, 0x0, 0xFF ));
    namedColors.put( "green", new Color(0x0, 0x80, 0x0 ));
    namedColors.put( "lime", new Color(0x0, 0xFF, 0x0 ));
    namedColors.put( "olive", new Color(0x80, 0x80, 0x0 ));
    namedColors.put( "yellow", new Color(0xFF, 0xFF, 0x0 ));
    namedColors.put( "navy", new Color(0x0, 0x0, 0x80 ));
    namedColors.put( "blue", new Color(0x0, 0x0, 0xFF ));
    namedColors.put( "teal", new Color(0x0, 0x80, 0x80 ));
    namedColors.put( "aqua", new Color(0x0, 0xFF, 0xFF ));
    namedColors.put( "lightblue", new Color(0xAD, 0xD8, 0xE6 ));
    namedColors.put( "darkblue", new Color(0x0, 0x0, 0x8B ));
    
    namedColors.put( "lightgreen", new Color(0x90, 0xee, 0x90 ));
    namedColors.put( "lightgrey", new Color(0xd3, 0xd3, 0xd3 ));
    namedColors.put( "lightyellow", new Color(0xff, 0xff, 0xe0 ));
    namedColors.put( "orange", new Color(255, 165, 0 ));
    namedColors.put( "pink", new Color(255, 192, 203 ));
    namedColors.put( "darkorange", new Color(255, 140, 0 ));

    namedColors.put( "gold", new Color(0xffd700));
    namedColors.put( "gainsboro", new Color( 0xdcdcdc ));
    namedColors.put( "crimson", new Color( 0xdc143c ));
    namedColors.put( "cornflowerblue", new Color( 0x6495ed ));
    namedColors.put( "burlywood", new Color( 0xdeb887 ));
  }

  /**
   * @param value the char array to parse
   * @return the index of the first non-whitespace character in value, or -1
   */ 
  final static int findNonSpace( char value[], int i, int length ) {
    // Scans value[i..length), so length is an end index, not a count. Whitespace is space, tab,
    // CR, LF and form feed (12).
    for( ; i < length; ++i ) {
      switch( value[ i ] ) {    
      case ' ':
      case '\t':
      case '\r':
      case '\n':
      case 12:
        continue;
      default:
        return i;
      }
    }
    return -1;
  }
  
  /**
   * Returns the index of the first whitespace character in value[i..length), or -1 if there is
   * none.
   */
  final static int findSpace( char value[], int i, int length ) {
    for( ; i < length; ++i ) {
      switch( value[ i ] ) {    
      case ' ':
      case '\t':
      case '\r':
      case '\n':
      case 12:
        return i;
      default:
        continue;
      }
    }
    return -1;
  }

  /**
   * Finds the next CSS value, skipping leading whitespace and comments.
   * @return the end index in the high 32 bits and the start index in the low
   *         32 bits, or 0 if there is no value
   */
  final static long scanValue( char value[], int i, int length ) {
    // Example: "  12px" gives start 2 and end 6, so the result is (6L << 32) | 2. A value found
    // always has end > start, so its result is never 0.
    char c;
    for( ; i < length; ) {
      c = value[ i ];
      // Skip comments
      if( c == '/' && i + 1 < length && value[ i + 1 ] == '*' ) {
        // An unclosed comment runs to length, and the method then returns 0.
        i += 2;
        for( ; i < length; ++i ) {
          if( value[ i ] == '*' && i + 1 < length && value[ i + 1 ] == '/' ) {
            i += 2;
            break;
          }
        }
        continue;
      }

      // Non whitespace
      if( c != ' ' && c != '\t' && c != '\r' && c != '\n' && c != 12 ) {
        break;
      }
      ++i;
    }
    
    if( i >= length ) {
      return 0;
    }
    
    int j = i;
    boolean lastWasComma = false;
    
    // Find the last character of the CSS value.
    for( ; j < length; ++j ) {
      c = value[ j ];
      
      if( c == ',' ) { // Whitespace right after a comma belongs to the value.
        lastWasComma = true;
        continue;
      } 
      // The single character after a comma is kept whatever it is, so "a, b" is one value.
      if( lastWasComma ) {
        lastWasComma = false;
        continue;
      }
      switch( c ) {
      case ' ':
      case '\t':
      case '\r':
      case '\n':
      case 12:
        return  ( ( ( long )j ) << 32 ) | i;
      }
    }        
    // With no trailing whitespace the value runs to length. A comment right after the value does
    // not end it.
    return ( ( ( long )j ) << 32 ) | i;
  }
  
  /**
   * Parse a CSS clip attribute
   * @param decl the CSSDecl to update
   * @param value the clip value
   */
  final static void parseClip( CSSDecl decl, String value ) {
    // "rect(" is stripped together with the last character, which is taken to be ")". Commas then
    // become spaces, so "rect(1px,2px,3px,4px)" and "1px 2px 3px 4px" tokenize the same.
    value = Names.toLowerCase( value.trim() );
    if( value.startsWith( "rect(" ) ) {
      value = value.substring( 5, value.length() - 1 );
    }
    value = value.replace( ',', ' ' );
    if( value.equals( "auto" ) ) { // Empty rectangle
      decl.type = 15; // auto
      return;
    }          

    CSSRect clip = new CSSRect();
    StringTokenizer st = new StringTokenizer( value, "\n\r\t " );
    int index = 0;
    char valueChars[];
    while( st.hasMoreTokens() ) {
      value = st.nextToken();
      // Each token gets its own decl with type 0. A token parseLength cannot read keeps or resets
      // type 0 and is skipped below.
      CSSDecl myDecl = new CSSDecl( 0, 0, null );
      if( value.equals( "auto" ) ) {
        myDecl.type = 15; // auto
      } else {
        valueChars = value.toCharArray();
        CSSUtil.parseLength( myDecl, valueChars, 0, valueChars.length );
      }
      // Valid tokens fill top, right, bottom and left in that order. Tokens after the fourth are
      // ignored.
      if( myDecl.type != 0 ) {
        if( index == 0 ) { 
          clip.topDecl = myDecl;
        } else if( index == 1 ) { 
          clip.rightDecl = myDecl;
        } else if( index == 2 ) { 
          clip.bottomDecl = myDecl;
        } else if( index == 3 ) { 
          clip.leftDecl = myDecl;
        }
        ++index;
      }
    }
    // An incomplete rectangle leaves the clip attribute ignored.
    if( clip.topDecl != null && clip.rightDecl != null
        && clip.bottomDecl != null && clip.leftDecl != null ) {
      decl.type = -16; // clip rectangle
      decl.value = clip;
    }
  }
  
  /**
   * Apply the CSSRect parameter rect as the clip attribute on the target
   * attributes.
   * @param rect the parsed CSS clip
   * @param target containing the current CSSAttribute.
   * @param scale the scale factor passed on to toPixels
   */
  final static void applyClip( CSSRect rect, CSSAttribs target, int scale ) {
    // A fresh rectangle is made on every call. A side that is null or auto (type 15) keeps
    // whatever the new CSSRect holds.
    target.clip = new CSSRect();
    if( rect.topDecl != null && rect.topDecl.type != 15 ) {
      target.clip.top = CSSUtil.toPixels( rect.topDecl, target, scale );
    }
    if( rect.rightDecl != null && rect.rightDecl.type != 15 ) {
      target.clip.right = CSSUtil.toPixels( rect.rightDecl, target, scale );
    }
    if( rect.bottomDecl != null && rect.bottomDecl.type != 15 ) {
      target.clip.bottom = CSSUtil.toPixels( rect.bottomDecl, target, scale );
    }
    if( rect.leftDecl != null && rect.leftDecl.type != 15 ) {
      target.clip.left = CSSUtil.toPixels( rect.leftDecl, target, scale );
    }
  }
  
  /**
   * Here length is the end index (exclusive). Example: "url('a.png')" with index 0 and length 12
   * skips "url(", drops ")" and the quotes, and returns "a.png".
   */
  final static String parseURL( char value[], int index, int length ) {
    char c = value[ index ];
    if( c == 'u' || c == 'U' ) { // Skip 'url('
      index += 4;
      length--;
      c = value[ index ];
    }
    if( c == '\'' || c == '\"' ) {
      return new String( value, index + 1, length - index - 2 );
    }
    return new String( value, index, length - index );
  }
  
  /**
   * Map a CSSbased color name (e.g. green) to a hex-based color name
   * (e.g. #008000).
   * @param val the color name
   * @return String hex-based color name
   */
  final static String colorNameToHex( String val ) {
    // Example: green (0, 0x80, 0) becomes "#008000". OR-ing with 0x100 forces three hex digits,
    // and substring(1) keeps the last two. An unknown name is returned unchanged, not lowercased.
    Color c = ( Color )namedColors.get( Names.toLowerCase( val ) );
    if( c != null ) {
      int r = c.getRed();
      int g = c.getGreen();
      int b = c.getBlue();            
      val = new StringBuffer( "#" )
                  .append( Integer.toHexString( 0x100 | r ).substring( 1 ) )
                  .append( Integer.toHexString( 0x100 | g ).substring( 1 ) )
                  .append( Integer.toHexString( 0x100 | b ).substring( 1 ) )
                  .toString();
    }
    return val;
  }
  
  /**
   * Parse a color from the given char array with the given length
   * ( e.g. #FF0000 means a length of 7)
   * @param value the char array to parse
   * @param index the index to start with
   * @param length the number of characters in the char array representing 
   *               the color ( e.g. #FF0000 means a length of 7)
   * @return the Color object
   */
  final static Color parseColor( char value[], int index, int length ) {
    // Here length is a character count. Two characters are needed because c2 is read at once.
    if ( length < 2 ) {
      return null;
    }
     
    int last = index + length;
    char c1 = value[ index ]; // The first character of the color scheme value.
    char c2 = value[ index + 1 ]; // The 2nd character of the color scheme value.
    if ( c1 == '#' ) { // Hex format is #XXXXXX
      int r = 0, g = 0, b = 0;
      if (last-index < 4) return null;
          
      // the string should contain at least 4 letters
      if( last - index >= 7 ) { 
        r = ( hexDigit( value[ index + 1 ] ) << 4 ) +
            hexDigit( value[ index + 2 ] );
        g = ( hexDigit( value[ index + 3 ] ) << 4 ) +
            hexDigit( value[ index + 4 ] );
        b = ( hexDigit( value[ index + 5 ] ) << 4 ) +
            hexDigit( value[ index + 6 ] );
        
      } else if( last - index == 6 ) {
        r = ( hexDigit( value[ index + 1 ] ) << 4 ) +
            hexDigit( value[ index + 2 ] );
        g = ( hexDigit( value[ index + 3 ] ) << 4 ) +
            hexDigit( value[ index + 4 ] );
        // With only five digits ("#RRGGB") blue's low nibble is 0. Example: "#12345" gives blue
        // 0x50.
        b = ( hexDigit( value[ index + 5 ] ) << 4 );
      } else if( last - index < 6 ) { // the string is short hand. e.g. #CCC.
        int hex3 = 0, hex4 = 0, hex5 = 0;
        hex3 = hexDigit( value[ index + 1 ] );
        hex4 = hexDigit( value[ index + 2 ] );
        hex5 = hexDigit( value[ index + 3 ] );
        r = ( hex3 << 4 | hex3 );
        g = ( hex4 << 4 | hex4 );
        b = ( hex5 << 4 | hex5 );
      }
      return new Color( r, g, b ); 
    } else if ( ( c1 == 'r' || c1 == 'R' ) && 
       ( c2 == 'g' || c2 == 'G' ) ) { // rgb( r, g, b ) format.
      int r = 0, g = 0, b = 0;
      // Skips "rgb(" and, through last, the closing ")". Each component reads digits up to the
      // next comma. Digits after a '.' are dropped, and a '%' anywhere scales n to 255 * n / 100
      // (50% gives 127).
      index += 4;        
      last--;
      boolean hasPercentage = false; // If the value has '%'.
      boolean hasDotValue = false;
      
      for ( ; index < last; index++ ) {
        c1 = value[ index ];// reuse c1.
        if ( c1 == ',' ) {
          index++;
          break;
        } else if (c1 == '.' ) {
          hasDotValue = true; // ignore the fraction of red.
        } else if( c1 == '%' ) {
          hasPercentage = true;
        } else if( c1 >= '0' && c1 <= '9' && ! hasDotValue ) {
          r = r * 10 + ( c1 - '0' );
        }
      }
      // Both flags are reset so the next component starts fresh.
      hasDotValue = false; // reset
      if ( hasPercentage ) { // percentage value. to translate to RGB value.
        r = 255 * r / 100; 
      }
      if ( r < 0 ) {
        r = 0;
      } else if ( r > 255 ) {
        r = 255;
      }
      
      hasPercentage = false;
      for ( ; index < last; index++ ) {
        c1 = value[ index ];
        if ( c1 == ',' ) {
          index++;
          break;
        } else if (c1 == '.' ) {
          hasDotValue = true;
        } else if ( c1 == '%' ) {
          hasPercentage = true;
        } else if ( c1 >= '0' && c1 <= '9' && ! hasDotValue ) {
          g = g * 10 + ( c1 - '0' );
        }
      }
      hasDotValue = false;
      if ( hasPercentage ) {
        g = 255 * g / 100;
      }
      if ( g < 0 ) {
        g = 0;
      } else if ( g > 255 ) {
        g = 255;
      }
      
      hasPercentage = false;
      for( ;index < last; index++ ) {
        c1 = value[ index ];
        if ( c1 == ',' ) {
          index++;
          break;
        }else if (c1 == '.' ) {
          hasDotValue = true;
        } else if ( c1 == '%' ) {
          hasPercentage = true;
        } else if ( c1 >= '0' && c1 <= '9' && ! hasDotValue ) {
          b = b * 10 + ( c1 - '0' );
        }        
      }
      if ( hasPercentage ) {
        b = 255 * b / 100;
      }
      if ( b < 0 ) {
        b = 0;
      } else if ( b > 255 ) {
        b = 255;
      }      
      return new Color( r, g, b );
    } else { // the value is a color name e.g. red.
      // Tries a named color first, then six bare hex digits without '#' ("FF0000"). Only the first
      // of the six is checked to be hex. Any other character counts as 0.
      String val = new String( value, index, length ).toLowerCase();
      Color clr = ( Color )namedColors.get( val );
      if( clr != null ) { // Well known color name.
        return clr;
      } else if( ( length == 6 ) && // e.g. FF0000 
          ( ( c1 >= '0' && c1 <= '9' ) || ( c1 >= 'a' && c1 <= 'f' )
              || ( c1 >= 'A' && c1 <= 'F' ) ) ) {
        int r = 0, g = 0, b = 0;
        r = ( hexDigit( value[ index ] ) << 4 ) +
            hexDigit( value[ index + 1 ] );
        g = ( hexDigit( value[ index + 2 ] ) << 4 ) +
            hexDigit( value[ index + 3 ] );
        b = ( hexDigit( value[ index + 4 ] ) << 4 ) +
            hexDigit( value[ index + 5 ] );
        return new Color( r, g, b ); 
      }else {
        return null;
      }      
    }
  }
  
  /**
   * Parse a CSS length.
   * @param decl the decl to update with the parsed lengths
   * @param value char array to parse
   * @param index the place to start at
   * @param length the number of characters in the char array representing 
   *               the length ( e.g. 12px means a length of 4)
   */
  final static void parseLength( CSSDecl decl, char value[], int index, int length ) {   
    // A single character is a unitless pixel count. A non-digit gives 0 px.
    if( length == 1 ) {
      int n = value[ index ];
      if ( n < '0' || n > '9' ) {
        n = 0;
      } else {
        n -= 48;//'0' = 48
      }
      decl.type = -7; // px
      decl.value = new Float( n );
      return;
    }
    
    // On a number that cannot be parsed, type and value are left as they were.
    char c3 = value[ index + length - 1 ];
    if( c3 == '%' ) {
      try {
        decl.value = new Float( new String( value, index, length - 1 ) );
        decl.type = -4; // %
      } catch( Exception e ) {} 
      return;
    }
    
    char c2 = value[ index + length - 2 ];
    
    if( ( c2 == 'e' || c2 == 'E' ) && ( c3 == 'm' || c3 == 'M' ) ) {
      decl.type = -5; // em
    }else if( ( c2 == 'e' || c2 == 'E' ) && ( c3 == 'x' || c3 == 'X' ) ) {
      decl.type = -6; // ex
    } else if( ( c2 == 'p' || c2 == 'P' ) && ( c3 == 'x' || c3 =='X' ) ) {
      decl.type = -7; // px
    } else if( ( c2 == 'i' || c2 == 'I' ) && ( c3 == 'n' || c3 == 'N' ) ) {
      decl.type = -8; // in
    } else if ( (c2 == 'c' || c2 == 'C') && ( c3 == 'm' || c3 == 'M' ) ) {
      decl.type = -9; // cm
    } else if ( (c2 == 'm' || c2 == 'M') && ( c3 == 'm' || c3 == 'M' ) ) {
      decl.type = -10; // mm
    } else if ( (c2 == 'p' || c2 == 'P') && ( c3 == 't' || c3 == 'T' ) ) {
      decl.type = -11; // pt
    } else if ( (c2 == 'p' || c2 == 'P') && ( c3 == 'c' || c3 == 'C' ) ) {
      decl.type = -12; // pc
    } else {
      decl.type = -7; // px
    }
    try {
      // When the last character is a digit, the whole text is the number ("12" is 12 px).
      // Otherwise two characters are cut: "12px" (length 4) gives 12.0 px and "1.5em" gives 1.5
      // em.
      if( Character.isDigit( c3 ) ) {
        decl.value = new Float( new String( value, index, length ) );
      } else { // unit is in, cm, mm, em, px...
        // removing the last 2 characters of the length
        decl.value = new Float( new String( value, index, length - 2 ) );
      }
    } catch( Exception e ) {
      // Type 0 marks the length as invalid, which parseClip relies on.
      decl.type = 0;
    }
  }
  
  /**
   * Converts the given decl into a single pixel value
   * @param decl the CSSDecl whos type will be converted into the pixel
   * @param attribs the 'context' CSSAttribs where the decl resides
   * @param scale the factor, in 1/256 units, applied to absolute lengths
   * @return the pixel value for the given decl
   */ 
  final static int toPixels( CSSDecl decl, CSSAttribs attribs, int scale ) {
    float f = 0f;
    try {
      // A value that is not a Float yields 0.
      f = ( ( Float )decl.value ).floatValue();
    } catch( Exception e ) {
      return 0;
    } 
    switch( decl.type ) {
    case -12: // pc
      // Example at 96 dpi: 1pc is 12pt, and 12 * 96 / 72 = 16 px before scaling.
      f = f * 12; // 1 Pica = 1/6th inch = 12 Points
      // FontCache is set up on first use, because dpi is read right after.
      if( !FontCache.initialized) {
        FontCache.init();
      }
      f = f * FontCache.resolution / 72;
      break;
    case -11: // pt
      if( !FontCache.initialized) {
        FontCache.init();
      }
      f = f * FontCache.resolution / 72;
      break;
    case -10: // mm
      if( !FontCache.initialized) {
        FontCache.init();
      }      
      f = f * FontCache.resolution / 25.4f;
      break;
    case -9: // cm
      if( !FontCache.initialized) {
        FontCache.init();
      }
      f = f * FontCache.resolution / 2.54f;
      break;
    case -8: // in
      if( !FontCache.initialized) {
        FontCache.init();
      }
      f = f * FontCache.resolution;
      break;
    case -4: // %
      // Percentages are returned as the raw number, not resolved against any size. em and ex use
      // the font size and bypass scale.
      return ( int )f;
    case -6: // ex
      return ( int )( 0.5f * f * attribs.fontSize );
    case -5: // em
      return ( int )( f * attribs.fontSize );
    }
    // Scale is in 1/256 units: 12px at scale 256 gives 12, and at 512 gives 24. The int cast
    // happens before the shift.
    return ( int )( f * scale ) >> 8;    
  }
  
  
  /**
   * @param c the hex digit character to test
   * @return the value of the hex encoded character
   */ 
  private final static int hexDigit( char c ) {
    if( c >= '0' && c <= '9' ) {
      return c - '0';
    } else if( c >= 'a' && c <= 'f' ) {
      return c - 'a' + 10;
    } else if( c >= 'A' && c <= 'F' ) {
      return c - 'A' + 10;
    }
    // A character that is not a hex digit counts as 0.
    return 0;
  }
  
  final static String colorToRgbString( Object value ) {
    Color c = ( Color )value;
    // Null gives an empty string. A green value gives "rgb(0,128,0)".
    if( c == null ) {
      return "";
    }
    return new StringBuffer( "rgb(" )
                  .append( c.getRed() )
                  .append( "," )
                  .append( c.getGreen() )
                  .append( "," )
                  .append( c.getBlue() )
                  .append( ")" )
                  .toString();                  
  }


  /**
   * Maps a CSS keyword id to a type number, or -1 if it has none.
   */
  final static int mapKeyword( int keyword ) {
    // Keywords 25 and 159 both map to 12. Keyword 37 and any unlisted id give -1.
    switch( keyword ) {
      case 23:
        return Cursor.CROSSHAIR_CURSOR;
      case 24:
        return Cursor.DEFAULT_CURSOR;
      case 25:
        return Cursor.HAND_CURSOR;
      case 26:
        return Cursor.MOVE_CURSOR;
      case 27:
        return Cursor.E_RESIZE_CURSOR;
      case 28:
        return Cursor.NE_RESIZE_CURSOR;
      case 29:
        return Cursor.NW_RESIZE_CURSOR;
      case 30:
        return Cursor.N_RESIZE_CURSOR;
      case 31:
        return Cursor.SE_RESIZE_CURSOR;
      case 32:
        return Cursor.SW_RESIZE_CURSOR;
      case 33:
        return Cursor.S_RESIZE_CURSOR;
      case 34:
        return Cursor.W_RESIZE_CURSOR;
      case 35:
        return Cursor.TEXT_CURSOR;
      case 36:
        return Cursor.WAIT_CURSOR;
      case 37:
        return -1;
      case 159:
        return Cursor.HAND_CURSOR;
      default:
        return -1;
    }
  }

  final static void drawBorderSegment(Graphics g, int x1, int y1, int x2, int y2, int style, int width ) {
    int t;
    // Both points are swapped together so the endpoints stay paired and the loops below run
    // upward. Only horizontal or vertical segments are drawn as dashed or dotted.
    if(  x1 > x2 || y1 > y2 ) {
      t = x1;
      x1 = x2;
      x2 = t;
      t = y1;
      y1 = y2;
      y2 = t;
    } 
    if( width == 1 ) {
      drawLineStyle( g, x1, y1, x2, y2, style );
    } else {

      switch( style ) {
      case 149 /*dashed*/:
        // Example with width 2: dashes are 6 long with gaps of 4, one every 10 pixels. The last
        // dash is cut short so it ends at x2.
        int w = 2 * width;     // horizontal space
        int h = 3 * width;     // box width
        if( y1 == y2 ) {
          for( int x = x1; x <= x2 - ( h/2 ); x += w + h ) {
            if( x + h >= x2 ) {
              h = x2 - x; // Draw a smaller box at the end of the line.
            }
            g.drawRect( x, y1, h, width );          
            g.fillRect( x, y1, h, width );
          }
        } else if( x1 == x2 ) {
          for( int y = y1; y <= y2 - h; y += h + w ) {
            g.drawRect( x1, y, width, h );
            g.fillRect( x1, y, width, h );
          }
        }
        break;
      case 148 /*dotted*/:
        // Example with width 2: dots are 2×2 with a gap of 6. On a segment 12 or shorter the gap
        // halves to 3.
        w = 3 * width;     // space between dots
        if( y1 == y2 ) {
          if( x2 - x1 <= 2*w ) {
            w /= 2;
          }
          for( int x = x1; x <= x2; x += width + w ) {
            g.fillRect( x, y1, width, width );
          }
        } else if( x1 == x2 ) {
          if( y2 - y1 <= 2*w ) {
            w /= 2;
          }
          for( int y = y1; y < y2; y += width + w ) {
            g.fillRect( x1, y, width, width );
          }
        }
        break;
      default:
        drawLineStyle( g, x1, y1, x2, y2, style );
        break;                
      }
    }
  }

  /**
   * Draws a one pixel wide line in the given border style.
   */
  static void drawLineStyle( Graphics g, int x1, int y1, int x2, int y2, int style ) {
    switch( style ) {           
      case 149 /*dashed*/:                        
        if( y1 == y2 ) {                        
          // Each dash covers 4 pixels (x to x+3 inclusive) out of every 5, leaving a 1-pixel gap.
          for( int x = x1; x < x2; x +=5 ) {
            g.drawLine( x, y1, x+3, y1 );
          }
        } else if( x1 == x2 ) {
          for( int y = y1; y < y2; y += 5 ) {
            g.drawLine( x1, y, x1, y+3 );
          }
        }
      break;
      case 148 /*dotted*/:
        // One dot every 4 pixels, or every 2 when the span is at most 8.
        int w = 4;        
        if( y1 == y2 ) {
          if( Math.abs( x2-x1 ) <= 2 * w ) {
            w /= 2; 
          }                
          for( int x = x1; x <= x2; x += w ) {
            g.drawLine( x, y1, x, y1 );
          }                        
        } else if( x1 == x2 ) {                        
          if( Math.abs( y2-y1 ) <= 2 * w ) {
            w /= 2; 
          }
          for( int y = y1; y <= y2; y += w ) {
            g.drawLine( x1, y, x1, y );
          }
        }
      break;
      default:
        g.drawLine( x1, y1, x2, y2 );
      break;                
    }
  }

}
