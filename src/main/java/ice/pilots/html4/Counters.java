package ice.pilots.html4;

import java.util.Vector;

/**
 * Class to provide counters used for 'content', counter-reset, and counter-increment.
 */
class Counters {

  /**
   * Parallel arrays: only the first count entries are live, and capacity doubles when full.
   */
  private int count, capacity;
  private int values[];
  private String names[];
  
  Counters () {
    capacity = 8;
    values = new int[ capacity ];
    names = new String[ capacity ];
  }
  
  void clear() {
    count = 0;
  }
  
  /**
   * ids is a flat list of name, Integer pairs. New counters are appended at the end.
   */
  void addCounters( Vector ids ) {
    String name;    
    Integer value;

    for( int i = 0; i < ids.size(); i += 2 ) {
      name = ( String )ids.elementAt( i );
      value = ( Integer )ids.elementAt( i + 1 );
      if( count == capacity ) {
        grow();
      }
      names[ count ] = name;
      values[ count ] = value;
      ++count;
    }
  }
  
  void removeCounters( Vector ids ) {
    // Drops one entry per pair from the end, undoing a matching addCounters call.
    count -= ( ids.size() >> 1 );    
  }
  
  void incrementCounters( Vector ids ) {
    String name;    
    Integer value;
    nextId:
    for( int i = 0; i < ids.size(); i += 2 ) {
      name = ( String )ids.elementAt( i );
      value = ( Integer )ids.elementAt( i + 1 );
      // Locate the name in the list. If not found create a new counter.
      int idx = count - 1;
      for( ; idx >= 0; --idx ) {
        if( names [ idx ].equals( name ) ) {
          values[ idx ] += value.intValue(); // Increment the counter
          continue nextId;
        }        
      }
      // Create a new counter. NOTE this is inserted at the beginning of the 
      // list so that nested content( style.counters() ) will print in the right order.
      if( count == capacity ) {
        grow();
      }
      System.arraycopy( names, 0, names, 1, count );
      System.arraycopy( values, 0, values, 1, count );
      ++count;
      names[ 0 ] = name ;
      values[ 0 ] = value;   
    }
  }
  
  /**
   * Return the current counter value( set or incremented )
   * @param name the counter
   * @param nested if true there may be a list of nested counters of the same name
   * @param sep separator character separating nested lists
   * @param listType the enumeration value
   */
  String getCounterValue( String name, boolean nested, String sep, int listType ) {
    String ret = "";
    // Matches are listed from the front (oldest) to the back, joined by sep.
    if( nested ) { // scan the list for all instances of the counter
      int idx = 0;
      for( ; idx < count; ++idx ) {
        if( names[ idx ].equals( name ) ) {          
          if( ret.length() > 0 ) {
            ret += sep;
          }         
          ret += format( values[ idx ], listType );
        }
      }
      return ret;
    } else { // find the Most recent value of the counter in the list
      // Returns "" when the name is not found.
      for( int idx = count - 1; idx >= 0; --idx ) {
        if( names[ idx ].equals( name ) ) {
          ret = format( values[ idx ], listType );
          break;
        }
      }
    }
    return ret;
  }
  
  private static final int romanValues[] = { 1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 };
  private static final String romanDigits[] = {
    "m", "cm", "d", "cd", "c", "xc", "l", "xl", "x", "ix", "v", "iv", "i" };

  /**
   * value in list-style-type listType: decimal-leading-zero, the roman and the alphabetic ones;
   * any other type, or a value they cannot show, is decimal.
   */
  static String format( int value, int listType ) {
    StringBuffer b = new StringBuffer();
    if( value > 0 && value < 4000 && ( listType == 102 || listType == 103 ) ) {
      for( int i = 0, v = value; i < romanValues.length; i++ ) {
        for( ; v >= romanValues[ i ]; v -= romanValues[ i ] ) {
          b.append( romanDigits[ i ] );
        }
      }
    } else if( value > 0 && listType >= 105 && listType <= 108 ) {
      for( int v = value; v > 0; v = ( v - 1 ) / 26 ) {
        b.insert( 0, ( char )( 'a' + ( v - 1 ) % 26 ) );
      }
    } else if( listType == 101 && value >= 0 && value < 10 ) {
      return "0" + value;
    } else {
      return String.valueOf( value );
    }
    return listType == 103 || listType >= 107 ? b.toString().toUpperCase() : b.toString();
  }

  /**
   * Only the live entries are copied.
   */
  private final void grow() {
    capacity *= 2;
    String s[] = new String[ capacity ];
    int v[] = new int[ capacity ];
    System.arraycopy( names, 0, s, 0, count );
    System.arraycopy( values, 0, v, 0, count );
    names = s;
    values = v;
  }  
  
}
