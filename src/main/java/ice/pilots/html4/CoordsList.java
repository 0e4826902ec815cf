package ice.pilots.html4;

import java.util.StringTokenizer;

/**
 * From an HTML attribute build a list of lengths, each with a value and
 * a unit (pixel, percent or relative).
 */
final class CoordsList {
  private int[] values, units;
  private int curValue;
  private int unit;

  /**
   * Tokens are split on whitespace and commas. Units are 0 pixel, 1 percent and 2 relative.
   */
  CoordsList( String s ) {
    StringTokenizer st = new StringTokenizer( s, " \t\n\r," );
    int n = st.countTokens();
    values = new int[ n ];
    units = new int[ n ];

    try {
      int i = 0;
      while( st.hasMoreElements() ) {
        parseToken( st.nextToken() );
        values[ i ] = curValue;
        units[ i ] = unit;
        i++;
      }
    } catch( Exception e ) {
      // Entries after a failed token stay 0.
      e.printStackTrace();
    }
    // A single zero value stands for 100%.
    if ( n == 1 ) {
      if ( units[ 0 ] == 0 && values[ 0 ] == 0 ) {
        units[ 0 ] = 1;
        values[ 0 ] = 100;
      }
    }
  }

  private void parseToken( String s ) {
    curValue = 0;
    if( s.indexOf( "%" ) != -1 ) {
      unit = 1; // percent
    } else if( s.indexOf( "*" ) != -1 ) {
      unit = 2; // relative
      // A bare "*" gives 1.
      if( curValue == 0 ) {
        curValue++;
      }
    } else {
      unit = 0; // pixel
      if( s.endsWith( "px" ) ) {
        s = s.substring( 0, s.length() - 2 );
      }
    }
    if ( unit > 0 ) {
      // The % or * sign is taken to be the last character. Text that is not a number leaves the
      // value at 0 for pixel and percent tokens.
      s = s.substring( 0, s.length() - 1 );
    }
    try {
      curValue = Integer.parseInt( s );
    } catch( Exception e ) {
      // Not a number; keep the current value.
    }
  }

  /**
   * Return the array of values
   */
  int[] getValues() {
    return values;
  }

  /**
   * Return the array of units
   */
  int[] getUnits() {
    return units;
  }
}
