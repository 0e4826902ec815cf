package ice.pilots.html4;

class AttributeSelector {
  private int attrId;
  private String value;
  private int matchType;
  private boolean ignoreCase = false;

  AttributeSelector(int attrId, String value, int matchType) {
    this.attrId = attrId;
    this.value = value;
    this.matchType = matchType;
    if (!DDocument.STRICT &&
	value != null &&
	Names.instance.getAttrNamespaceId(attrId) == 2) {
      // apply case insensitive search for strings when html
      ignoreCase = true;
      // The value is lowered once here, so match only has to lower the element's value before
      // comparing.
      this.value = Names.toLowerCase(value);
    }
  }

  boolean match(DElement elm) {
    String actualValue = elm.getAttribute(attrId);
    if (actualValue != null) {
      if (value == null) {
	// [att]
	return true;
      }
      if (ignoreCase) {
	actualValue = Names.toLowerCase(actualValue);
      }	 
      if (matchType == 0) {
	// [att=val]
	if (actualValue.equals(value)) {
	  return true;
	}
      } else if (matchType == 1) {
 	// [att~=val]
 	// This differs from the spec in that the element can
	// end/begin with the specified string as long as it
	// is either delimited with a space or is at the 
	// begin/end of the targeted string. 
	int ix = actualValue.indexOf(value);
 	boolean start = true;
	boolean end = true;
	if (ix > 0) {
	  // Has some preceeding text. 
	  char c = actualValue.charAt (ix-1);
	  start = (c==' ' || c=='\t' || c=='\n' || c=='\r');
	}
	// Only the first occurrence found by indexOf is tested. For "a b" and "b", ix is 2 and the
	// space at 1 sets start; nothing follows, so end stays true.
	if (ix >= 0 && ix+value.length() < actualValue.length()) {
	  // Has some subsequent text.
	  char c = actualValue.charAt (ix+value.length());
	  end = (c==' ' || c=='\t' || c=='\n' || c=='\r');
	}
	if (ix >= 0 && start && end){
	  return true;
	}
      } else if (matchType == 2) {
	// [att|=val]
	if (actualValue.startsWith(value) && 
	    (value.length() == actualValue.length() ||
	     actualValue.charAt(value.length()) == '-')) {
        // The value must be the whole attribute or be followed by '-': "en" matches "en" and
        // "en-US", but not "english".
        return true;
	}
      }
    }
    return false;
  }

  public String toString() {
    String key = Names.instance.getAttrName(attrId);
    if (value == null) {
      // This is "[att]"
      return "["+key+"]";
    }
    if (matchType == 0) {
      // 21 is the id of the class attribute
      if (attrId == 21) {
	return "."+value;
      } else {
	return "["+key+"="+value+"]";
      }
    } else if (matchType == 1) {
      return "["+key+"~="+value+"]";
    } else if (matchType == 2) {
      return "["+key+"|="+value+"]";
    }
    // An unknown matchType prints nothing and never matches.
    return "";
  }
}
