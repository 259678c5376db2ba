/*
 * Stand-in replacement for ActiveAndroid, written for this project: the rest of a SELECT or DELETE
 * chain. Every where() is ANDed in call order; its '?' arguments are bound as parameters (a Boolean as
 * 1/0, an enum by name()). Rows come back in Id order unless orderBy() says otherwise.
 */
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public final class From {
    private final Class<? extends Model> mType;
    private final boolean mDelete;
    private final List<String> mWhere = new ArrayList<String>();
    private final List<String> mArgs = new ArrayList<String>();
    private String mOrderBy;
    private Integer mLimit;

    From(Class<? extends Model> type, boolean delete) {
        mType = type;
        mDelete = delete;
    }

    public From where(String clause) {
        mWhere.add(clause);
        return this;
    }

    public From where(String clause, Object... args) {
        mWhere.add(clause);
        for (Object arg : args) {
            // a null argument throws here: binding NULL would silently match nothing
            if (arg instanceof Boolean) {
                mArgs.add((Boolean) arg ? "1" : "0");
            } else if (arg instanceof Enum) {
                mArgs.add(((Enum<?>) arg).name());
            } else {
                mArgs.add(arg.toString());
            }
        }
        return this;
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        mLimit = limit;
        return this;
    }

    /** Select: the matching rows. Delete: deletes them and returns null. */
    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        if (mDelete) {
            ActiveAndroid.getDatabase().execSQL(toSql(null), mArgs.toArray());
            return null;
        }
        return ActiveAndroid.query((Class<T>) mType, toSql(mLimit), mArgs.toArray(new String[0]));
    }

    /** The first matching row, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Model> T executeSingle() {
        if (mDelete) {
            execute();
            return null;
        }
        List<T> rows = ActiveAndroid.query((Class<T>) mType, toSql(1), mArgs.toArray(new String[0]));
        return rows.isEmpty() ? null : rows.get(0);
    }

    private String toSql(Integer limit) {
        StringBuilder sql = new StringBuilder(mDelete ? "DELETE FROM " : "SELECT * FROM ");
        sql.append(ActiveAndroid.tableName(mType));
        for (int i = 0; i < mWhere.size(); i++) {
            sql.append(i == 0 ? " WHERE (" : " AND (").append(mWhere.get(i)).append(')');
        }
        if (!mDelete) {
            sql.append(" ORDER BY ").append(mOrderBy != null ? mOrderBy : "Id");
            if (limit != null) {
                sql.append(" LIMIT ").append(limit);
            }
        }
        return sql.toString();
    }
}
