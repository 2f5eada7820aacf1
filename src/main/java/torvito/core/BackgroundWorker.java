/*
 * Runs keyed background jobs for an activity and keeps them, along with arbitrary stored objects,
 * alive across activity re-creation. A BackgroundWorker finds or adds a retained HeadlessFragment
 * tagged with the activity's class name. That fragment maps task IDs to running BackgroundTask
 * instances and keys to stored objects. Each task calls executeTaskInBackground on the shared
 * thread pool, passes the Result to onTaskCompleted on the main thread, and then removes itself
 * from the fragment. A new activity instance that calls executeTask with the same ID attaches its
 * callbacks to the running task rather than starting another.
 */
package torvito.core;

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
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "BackgroundWorker #" + counter.getAndIncrement());
        }
    };
    /**
     * The queue holds 128 tasks. ThreadPoolExecutor starts threads beyond the 9 core ones only
     * when this queue is full, and idle extra threads exit after 1 second. With 17 threads busy
     * and 128 tasks waiting, the default policy rejects any further task with
     * RejectedExecutionException.
     */
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(128);

    private static final int CORE_POOL_SIZE = 9;
    private static final int MAX_POOL_SIZE = 17;
    private static final long KEEP_ALIVE_TIME = 1; // seconds

    private static final Executor executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME,
            TimeUnit.SECONDS, workQueue, threadFactory);

    /*
     * Retained, UI-less fragment that keeps running tasks and stored objects
     * alive across Activity re-creation.
     */
    public static class HeadlessFragment extends Fragment {
        private Map<String, BackgroundTask> tasks;
        private Map<String, Object> objects;

        public HeadlessFragment() {
            this.tasks = new HashMap<>();
            this.objects = new HashMap<>();
        }

        /**
         * If taskId is already running, only its args and callbacks are swapped and no new work
         * starts; the new args matter only if doInBackground has not yet read them. From API 11,
         * execute runs tasks one at a time, so executeOnExecutor is used to run them in parallel
         * on the shared pool.
         */
        public void executeTask(String taskId, Bundle args, Callbacks cb) {
            BackgroundTask task = tasks.get(taskId);
            if (task != null) {
                task.update(args, cb);
                return;
            }

            task = new BackgroundTask(this, taskId, args, cb);
            tasks.put(taskId, task);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                task.executeOnExecutor(BackgroundWorker.executor);
            } else {
                task.execute();
            }
        }

        /**
         * The task is removed before it is cancelled. Because of that order, the cancelled task's
         * release finds a different entry, or none, under taskId and leaves the new task from
         * executeTask registered.
         */
        public void replaceTask(String taskId, Bundle args, Callbacks cb) {
            BackgroundTask task = tasks.remove(taskId);
            if (task != null) {
                // Cancel the task
                task.cancel(true);
            }
            executeTask(taskId, args, cb);
        }

        public void taskCompleted(String taskId) {
            tasks.remove(taskId);
        }

        public Object get(String key) {
            return objects.get(key);
        }

        public void put(String key, Object object) {
            objects.put(key, object);
        }

        public void remove(String key) {
            objects.remove(key);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            /*
             * Call setRetainInstance(true) so that this
             * fragment instance is retained across Activity
             * re-creation (such as from a configuration
             * change).
             */
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // With a retained instance, this runs when the activity finishes for good, not on a
            // rotation. Cancelled tasks then get onCancelled rather than onPostExecute, so no
            // callback receives a result.
            for (Map.Entry<String, BackgroundTask> entry : tasks.entrySet()) {
                BackgroundTask task = entry.getValue();
                task.cancel(true);
            }
            tasks.clear();
            objects.clear();
        }
    }

    public static class BackgroundTask extends AsyncTask<Void, Void, Result> {
        private HeadlessFragment mFragment;
        private Callbacks mCallbacks;
        private String mId;
        private Bundle mArgs;

        public BackgroundTask(HeadlessFragment fragment, String taskId, Bundle args, Callbacks cb) {
            mFragment = fragment;
            mId = taskId;
            mArgs = args;
            mCallbacks = cb;
        }

        private void release() {
            // Identity check: a task that was replaced or cleared must not remove whichever task
            // now holds its ID.
            if (mFragment.tasks.get(mId) == this) {
                mFragment.taskCompleted(mId);
            }
            // Dropping both references lets the fragment and the callbacks be collected even if
            // the AsyncTask object is still referenced.
            mFragment = null;
            mCallbacks = null;
        }

        @Override
        protected void onCancelled() {
            release();
        }

        public void update(Bundle args, Callbacks cb) {
            mArgs = args;
            mCallbacks = cb;
        }

        @Override
        protected Result doInBackground(Void... params) {
            // Runs on a pool thread and reads mArgs when it starts.
            return mCallbacks.executeTaskInBackground(mId, mArgs);
        }

        @Override
        protected void onPostExecute(Result result) {
            // Runs on the main thread. mCallbacks is null here only if release has already run.
            if (mCallbacks != null) {
                mCallbacks.onTaskCompleted(mId, result);
            }
            release();
        }
    }

    /**
     * executeTaskInBackground runs off the main thread, and onTaskCompleted runs on the main
     * thread with the value it returned.
     */
    public interface Callbacks {
        Result executeTaskInBackground(String taskId, Bundle args);
        void onTaskCompleted(String taskId, Result result);
    }

    private HeadlessFragment fragment;

    /**
     * Tagging by class name gives one fragment per activity class within its FragmentManager.
     * commit is asynchronous, so the new fragment is kept in the field even before
     * findFragmentByTag can see it. If commit throws after the state was saved, the fragment is
     * held but never added, so it is not retained. When the activity is finishing and no fragment
     * exists, the field stays null, so executeTask and replaceTask do nothing and getObject
     * returns null.
     */
    public BackgroundWorker(FragmentActivity activity) {
        String name = activity.getClass().getName();
        FragmentManager fm = activity.getSupportFragmentManager();

        // Find fragment
        HeadlessFragment fragment = (HeadlessFragment) fm.findFragmentByTag(name);

        if (fragment == null && !activity.isFinishing()) {

            // Create, add fragment
            fragment = new HeadlessFragment();

            try {
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.add(fragment, name);
                transaction.commit();
            } catch (IllegalStateException e) {
                // ignore the exception
                // while calling this method after the activity's state has been saved
            }

        }

        this.fragment = fragment;
    }

    public void executeTask(String taskId, Bundle args, Callbacks cb) {
        if (fragment != null) {
            fragment.executeTask(taskId, args, cb);
        }
    }

    public void replaceTask(String taskId, Bundle args, Callbacks cb) {
        if (fragment != null) {
            fragment.replaceTask(taskId, args, cb);
        }
    }

    public void removeObject(String key) {
        // Requires a fragment, which is null when the constructor ran on a finishing activity that
        // had none; putObject has the same requirement.
        fragment.remove(key);
    }

    public void putObject(String key, Object object) {
        fragment.put(key, object);
    }

    public Object getObject(String key) {
        if (fragment != null) {
            return fragment.get(key);
        }
        return null;
    }
}
