package se.rx.imageine.io;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import se.rx.imageine.Music;
import se.rx.imageine.frame.GameState2;

public class Preloader {
    private static Preloader instance;
    private boolean ready = false;
    private ArrayList<Callback> callbacks = new ArrayList<>();

    // Background tasks run one after another on this executor
    private final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Makes sure only the first preload call starts loading; later calls just queue their
     * callbacks.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);

    private Preloader() {}

    /**
     * Get the singleton instance of the Preloader
     * @return instance
     */
    public static Preloader getInstance() {
        // Lazy creation is not synchronized, so this is expected to be called from one thread.
        if(instance == null)
            instance = new Preloader();
        return instance;
    }

    /**
     * Check if the preloader is done loading all resources in an asynchronous task
     * @return ready status
     */
    public boolean getReady() {
        return ready;
    }

    /**
     * Start preloading resources. This method is non-blocking; it starts
     * a background task to load the resources
     * @param callback action to perform when the background task is done
     * @param context context
     */
    public void preload(final Callback callback, final Context context) {
        if(!ready) {
            callbacks.add(callback);
            if(started.compareAndSet(false, true))
                // preloader hasn't run yet
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        new SaveManager().loadSave(context);
                        // Music is only initialized when the loaded save has sound effects
                        // enabled, so loading must happen first.
                        if(GameState2.isSfxEnabled())
                            Music.initialize(context);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // Runs on the main thread; a preload after this calls back at once.
                        ready = true;
                        for(Callback cb : callbacks)
                            cb.onComplete();
                        callbacks.clear();
                    }
                }.executeOnExecutor(executor);
        } else {
            callback.onComplete();
        }
    }

    /**
     * Refresh the save file on disk on a separate thread
     * @param context context
     */
    public void refresh(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                new SaveManager().writeSave(context);
                return null;
            }
        }.executeOnExecutor(executor);
    }
}
