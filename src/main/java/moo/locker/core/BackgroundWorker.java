/*
 * Runs keyed background jobs on a shared thread pool and hands their results back through
 * Callbacks. The running tasks are kept in a headless retained fragment so they outlive the
 * activity instance that started them. The worker finds or adds that fragment under the activity's
 * class name, then forwards every call to it. A task's executeTaskInBackground runs on a pool
 * thread and onBackgroundTaskCompleted runs on the main thread. When a task finishes or is
 * cancelled it removes itself from the fragment's map. The fragment also stores named objects
 * across activity instances.
 */
package moo.locker.core;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class BackgroundWorker {

    /**
     * Fixed at 8 rather than read from the device, which gives 9 core threads; the pool below
     * allows at most 17 threads.
     */
    private static final int CPU_COUNT = 8;
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static final int KEEP_ALIVE = 1;

    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "BackgroundWorker #" + mCount.getAndIncrement());
        }
    };

    /**
     * The queue holds 128 tasks. ThreadPoolExecutor adds threads beyond the 9 core ones only when
     * this queue is full, and it rejects new work with RejectedExecutionException once 17 threads
     * are busy and 128 tasks are waiting.
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>(128);

    private static final Executor THREAD_POOL_EXECUTOR
        = new ThreadPoolExecutor(CORE_POOL_SIZE, 17, KEEP_ALIVE,
                TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);

    public static class HeadlessFragment extends Fragment {

        private Map<String, Object> mObjects = new HashMap<String, Object>();

        private Map<String, BackgroundTask> mTasks = new HashMap<String, BackgroundTask>();

        /**
         * Cancels and unregisters any task under the same id first, so the new args and callbacks
         * always start a fresh run instead of joining the old one.
         */
        public void executeNewTask(String id, Bundle args, Callbacks callbacks) {
            BackgroundTask task = mTasks.remove(id);
            if (task != null) {
                task.cancel(true);
            }

            executeTask(id, args, callbacks);
        }

        /**
         * If a task with this id is still registered, its args and callbacks are swapped in place
         * and no new work starts, so a recreated activity gets the running task's result.
         * Otherwise a new task is registered and started.
         */
        public void executeTask(String id, Bundle args, Callbacks callbacks) {
            BackgroundTask task = mTasks.get(id);
            if (task != null) {
                task.update(args, callbacks);
            } else {
                task = new BackgroundTask(this, id, args, callbacks);
                mTasks.put(id, task);

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                    task.executeOnExecutor(THREAD_POOL_EXECUTOR);
                } else {
                    task.execute();
                }
            }
        }

        public Object get(String name) {
            return mObjects.get(name);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Retaining keeps this instance, with its task and object maps, across configuration
            // changes of the activity.
            setRetainInstance(true);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            // Cancelled tasks get onCancelled rather than onPostExecute, so no callback receives a
            // result after the fragment is gone.
            for (Map.Entry<String, BackgroundTask> entry : mTasks.entrySet()) {
                entry.getValue().cancel(true);
            }

            mTasks.clear();
            mObjects.clear();
        }

        public void put(String name, Object obj) {
            mObjects.put(name, obj);
        }

        public void remove(String name) {
            mObjects.remove(name);
        }

        public void taskCompleted(String id) {
            mTasks.remove(id);
        }
    }

    public static class BackgroundTask extends AsyncTask<Void, Void, Result> {
        private HeadlessFragment mFragment;
        private String mId;
        private Bundle mArgs;
        private Callbacks mCallbacks;

        public BackgroundTask(HeadlessFragment fragment, String id, Bundle args, Callbacks callbacks) {
            mFragment = fragment;
            mId = id;
            mArgs = args;
            mCallbacks = callbacks;
        }

        /**
         * Unregisters the id, if it still maps to this task, so a later executeTask starts a new
         * task. It also drops the fragment and callback references held by the finished task.
         */
        private void release() {
            if (mFragment.mTasks.get(mId) == this) {
                mFragment.taskCompleted(mId);
            }
            mFragment = null;
            mCallbacks = null;
        }

        @Override
        protected void onCancelled() {
            release();
        }

        public void update(Bundle args, Callbacks callbacks) {
            mArgs = args;
            mCallbacks = callbacks;
        }

        @Override
        protected Result doInBackground(Void... params) {
            // Uses the callbacks that are current when the background step starts; update may
            // replace them for delivery afterwards.
            return mCallbacks.executeTaskInBackground(mId, mArgs);
        }

        @Override
        protected void onPostExecute(Result result) {
            // A null callback, left by update or by release, only skips delivery; the task still
            // unregisters below.
            if (mCallbacks != null) {
                mCallbacks.onBackgroundTaskCompleted(mId, result);
            }

            release();
        }
    }

    private HeadlessFragment mFragment;

    /**
     * If the activity is finishing, or the commit throws IllegalStateException because state is
     * already saved, a new fragment is used without being added. The fragment manager never
     * creates that fragment, so it is not retained, and its stored objects last only as long as
     * this worker.
     */
    public BackgroundWorker(FragmentActivity activity) {
        String tag = activity.getClass().getName();
        FragmentManager fm = activity.getSupportFragmentManager();
        HeadlessFragment fragment = (HeadlessFragment) fm.findFragmentByTag(tag);
        if (fragment == null && !activity.isFinishing()) {
            fragment = new HeadlessFragment();
            try {
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.add(fragment, tag);
                transaction.commit();
            } catch (java.lang.IllegalStateException e) {
            }
        }

        if (fragment == null) {
            fragment = new HeadlessFragment();
        }

        mFragment = fragment;
    }

    public void executeNewTask(String id, Bundle args, Callbacks callbacks) {
        mFragment.executeNewTask(id, args, callbacks);
    }

    public void executeTask(String id, Bundle args, Callbacks callbacks) {
        mFragment.executeTask(id, args, callbacks);
    }

    public Object get(String name) {
        return mFragment != null ? mFragment.get(name) : null;
    }

    public void put(String name, Object obj) {
        mFragment.put(name, obj);
    }

    public void remove(String name) {
        mFragment.remove(name);
    }

    public interface Callbacks {
        Result executeTaskInBackground(String id, Bundle args);
        void onBackgroundTaskCompleted(String id, Result result);
    }
}
