/* Stand-in for Room's rxjava3 artifact: thrown by a Single query that finds no row. */
package androidx.room.rxjava3;

public class EmptyResultSetException extends RuntimeException {
    public EmptyResultSetException(String message) {
        super(message);
    }
}
