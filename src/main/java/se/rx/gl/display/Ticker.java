package se.rx.gl.display;

/**
 * Time source for rendering; start and stop may do nothing.
 */
public interface Ticker {
    /**
     * @return Current time
     */
    public long getTime();
    
    /**
     * Start the ticker, where applicable
     */
    public void start();
    
    /**
     * Stop the ticker, where applicable
     */
    public void stop();
}
