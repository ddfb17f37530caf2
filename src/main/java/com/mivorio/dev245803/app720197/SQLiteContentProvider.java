/*
 * Abstract ContentProvider base holding inTransaction, a ThreadLocal so each thread sees its own
 * value.
 */
package com.mivorio.dev245803.app720197;

import android.content.ContentProvider;

abstract public class SQLiteContentProvider extends ContentProvider {
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
