/*
 * Runs all work on one database on a single daemon thread. Each DatabaseHandler method wraps its
 * SQL call in a Callable, execute queues it as a FutureTask, the loop in run takes tasks in
 * arrival order, and the caller blocks until the result or exception comes back. Calls made from
 * the thread itself run at once instead of being queued. activeSelf must be called before any
 * queued call can finish.
 */
package com.valretix.aggregationad.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The one thread that touches a database: every operation is queued here and run in order, while
 * the caller waits for its result. A query's first window of rows is read on this thread; the
 * caller gets the cursor and closes it.
 */
public class DatabaseOperationThread extends Thread implements DatabaseHandler {

    private final DatabaseHelper mHelper;
    private final LinkedBlockingQueue<FutureTask<?>> mQueue = new LinkedBlockingQueue<FutureTask<?>>();

    public DatabaseOperationThread(DatabaseHelper helper) {
        super("DatabaseOperationThread");
        mHelper = helper;
        setDaemon(true);
    }

    /**
     * Starts the thread (once).
     */
    public synchronized void activeSelf() {
        // A second call, or one after the thread has ended, does nothing; start would otherwise
        // throw IllegalThreadStateException.
        if (getState() == State.NEW) {
            start();
        }
    }

    @Override
    public void run() {
        // The loop never ends; as a daemon, the thread does not keep the process alive.
        while (true) {
            try {
                mQueue.take().run();
            } catch (InterruptedException e) {
                // keep serving: callers are waiting on the queue
            }
        }
    }

    private <T> T execute(Callable<T> callable) {
        FutureTask<T> task = new FutureTask<T>(callable);
        // Running inline on this thread is required: queuing here would wait on a task only this
        // same thread could take, and never return.
        if (Thread.currentThread() == this) {
            task.run();
        } else {
            mQueue.add(task);
        }
        // An interrupt while waiting does not abandon the task, whose database work is already
        // queued; the wait goes on and the interrupt flag is set again on exit.
        boolean interrupted = false;
        try {
            while (true) {
                try {
                    return task.get();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        } catch (ExecutionException e) {
            // Unwraps the failure so callers see the same unchecked exception the database call
            // threw; a checked cause is wrapped in RuntimeException.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public SQLiteDatabase getDatabase() {
        return execute(new Callable<SQLiteDatabase>() {
            @Override
            public SQLiteDatabase call() {
                return mHelper.getWritableDatabase();
            }
        });
    }

    @Override
    public void execSQL(final String sql, final Object[] bindArgs) {
        execute(new Callable<Void>() {
            @Override
            public Void call() {
                if (bindArgs == null) {
                    mHelper.getWritableDatabase().execSQL(sql);
                } else {
                    mHelper.getWritableDatabase().execSQL(sql, bindArgs);
                }
                return null;
            }
        });
    }

    @Override
    public Cursor query(final String sql, final String[] selectionArgs) {
        return execute(new Callable<Cursor>() {
            @Override
            public Cursor call() {
                Cursor cursor = mHelper.getWritableDatabase().rawQuery(sql, selectionArgs);
                // runs the query and fills the first window here, on the database thread
                cursor.getCount();
                return cursor;
            }
        });
    }

    @Override
    public int update(final String table, final ContentValues values, final String whereClause,
                      final String[] whereArgs) {
        return execute(new Callable<Integer>() {
            @Override
            public Integer call() {
                return mHelper.getWritableDatabase().update(table, values, whereClause, whereArgs);
            }
        });
    }

    @Override
    public long insert(final String table, final ContentValues values) {
        return execute(new Callable<Long>() {
            @Override
            public Long call() {
                return mHelper.getWritableDatabase().insert(table, null, values);
            }
        });
    }
}
