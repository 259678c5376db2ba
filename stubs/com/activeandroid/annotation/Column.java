/*
 * Stand-in replacement for ActiveAndroid, written for this project: marks a model field stored in a
 * column. Only the attributes the app's models use; the enums hold SQLite's own actions.
 */
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    String name();

    /** Adds UNIQUE ON CONFLICT onUniqueConflict to the column. */
    boolean unique() default false;

    ConflictAction onUniqueConflict() default ConflictAction.ABORT;

    /** Used on a column of a model type: REFERENCES the model's table (Id) ON DELETE onDelete. */
    ForeignKeyAction onDelete() default ForeignKeyAction.NO_ACTION;

    enum ConflictAction {
        ROLLBACK, ABORT, FAIL, IGNORE, REPLACE
    }

    enum ForeignKeyAction {
        SET_NULL, SET_DEFAULT, CASCADE, RESTRICT, NO_ACTION
    }
}
