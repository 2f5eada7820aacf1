/*
 * Runs submitted tasks one at a time, in submission order, on the wrapped executor b. execute
 * wraps each runnable in a_2 and queues it under lock c. If no task is active (d is null), it
 * calls b to poll the next task and hand it on. Each wrapper calls b in a finally block after its
 * task, so the next task starts even when the previous one throws, and d returns to null once the
 * queue is empty.
 */
package androidx.work.impl.utils;

import androidx.annotation.NonNull;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * Runs submitted tasks one at a time, in submission order, on the wrapped executor.
 */
public class c implements Executor {
    private final ArrayDeque<a_2> a;
    private final Executor b;
    private final Object c;
    /**
     * Task most recently handed to b. Null means idle, so the next execute has to start the chain
     * itself.
     */
    private volatile Runnable d;

    public c(@NonNull Executor executor) {
        this.b = executor;
        a = new ArrayDeque<a_2>();
        this.c = new Object();
    }

    public boolean a() {
        Object lock = c;
        synchronized (lock) {
            return !a.isEmpty();
        }
    }

    void b() {
        Object lock = c;
        synchronized (lock) {
            d = a.poll();
            if (d != null) {
                b.execute(d);
            }

        }
    }

    @Override
    public void execute(@NonNull Runnable runnable) {
        Object lock = c;
        synchronized (lock) {
            a.add(new a_2(this, runnable));
            if (d == null) {
                b();
            }

        }
    }

    static class a_2 implements Runnable {
        final c a;
        final Runnable b;

        a_2(@NonNull c executor, @NonNull Runnable runnable) {
            this.a = executor;
            this.b = runnable;
        }

        @Override
        public void run() {
            try {
                this.b.run();
            } finally {
                this.a.b();
            }

        }
    }
}
