package se.rx.imageine.io;

/**
 * Indicates that something is finished when called.
 */
public interface Callback {
    /**
     * Indicates that something is finished.
     */
    public void onComplete();
}
