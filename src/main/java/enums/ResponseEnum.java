/*
 * Declares two constants, STATUS and BLOCK, for response-related code.
 */
package enums;

public enum ResponseEnum {
    STATUS, BLOCK
}
