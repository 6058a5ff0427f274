/*
 * Declares the timer calls for drawing, run state, elapsed milliseconds and rewards.
 */
package se.rx.imageine.frame;

public class Timer {
    public void onDraw(int time){
        throw null;
    }

    public boolean isRunning(){
        throw null;
    }

    public long getElapsedMillis(){
        throw null;
    }

    public void applyReward(int value){
        throw null;
    }
}
