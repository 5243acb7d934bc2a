/*
 * Its one constant's name keys the intent extra carrying an address.
 */
package enums;

public enum ExtraEnum {
    EXTRA
}
