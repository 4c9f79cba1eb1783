package co.callavan.xteleport.core.db;

/**
 * A database that can't be opened or brought up to date. The message says which database and why,
 * in words a server owner can act on.
 */
public class DatabaseException extends Exception {

    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
