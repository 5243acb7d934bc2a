/*
 * Names the two bookmark changes: inserting a row or deleting one.
 */
package enums;

public enum BookmarkEnum {
    INSERT, DELETE
}
