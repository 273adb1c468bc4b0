/*
 * Stand-in for org.sqlite.database.SQLException of the SQLite Android bindings (sqlite.org),
 * which are not served. Unchecked, like android.database.SQLException it copies.
 */
package org.sqlite.database;

public class SQLException extends RuntimeException {

    public SQLException(String error) {
        super(error);
    }

    public SQLException(String error, Throwable cause) {
        super(error, cause);
    }
}
