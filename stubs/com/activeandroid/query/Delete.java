/*
 * Stand-in replacement for ActiveAndroid, written for this project: starts a DELETE chain.
 */
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {

    public From from(Class<? extends Model> table) {
        return new From(table, true);
    }
}
