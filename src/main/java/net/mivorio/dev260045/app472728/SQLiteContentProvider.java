/*
 * Abstract content provider base that keeps one Boolean flag per calling thread, initially null.
 */
package net.mivorio.dev260045.app472728;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();

}
