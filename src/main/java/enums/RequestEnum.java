/*
 * Declares two constants, URL and TAG, for request-related code.
 */
package enums;

public enum RequestEnum {
    URL, TAG
}
