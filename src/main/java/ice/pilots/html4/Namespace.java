/*
 * Holds a namespace name and numeric id, with two Hashtables for lookups by name and by id.
 */
package ice.pilots.html4;

import java.util.Hashtable;

class Namespace{
  String    name;
  int       id;
  Hashtable mapByName;
  Hashtable mapById;
  //----------------------------------------------------------------------------
  Namespace(String ns, int namespaceId){
    mapByName = new Hashtable();
    mapById = new Hashtable();
    
    name = ns;
    id = namespaceId;
  }  
}
