/*
 * Holds one element attribute as a numeric id paired with its string value; DElement reads it and
 * overwrites the value in place.
 */
package ice.pilots.html4;

/**
 * One attribute of an element: its id from Names and its value.
 */
class DAttr {
    int id;
    String value;

    DAttr(int id, String value) {
        this.id = id;
        this.value = value;
    }

    String getValue() {
        return value;
    }

    /**
     * The value as the script engine takes it, e.g. the source of an event handler.
     */
    Object getObjectValue() {
        return value;
    }
}
