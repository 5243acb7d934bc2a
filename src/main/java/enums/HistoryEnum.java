/*
 * Names the two history changes: inserting a row or updating one.
 */
package enums;

public enum HistoryEnum {
    INSERT, UPDATE
}
