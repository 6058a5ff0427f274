/*
 * Carries the settings and progress of one game session as plain fields and converts them to and
 * from Android Bundle and Parcel form. The Bundle path stores each field under a key equal to its
 * name and restores only keys that are present, so partial bundles fall back to field defaults.
 * The Parcel path writes and reads the fields by position in one fixed order. clone gives an
 * independent copy, since every field is a primitive.
 */
package se.rx.imageine.frame;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class GameState implements Cloneable, Parcelable {
    public int version = 1;
    /**
     * Starts at -1 and changes only through setGame or one of the restoring constructors.
     */
    private int game = -1;
    /**
     * In this multi-variable declaration only gameType (0) and challengeDifficulty (3) have
     * initializers; every other field starts at 0.
     */
    public int difficulty, boardSize, world, level, extra, mode, moves, time, gameType = 0, challengeDifficulty = 3, typeData;
    public long seed, checksum;

    public GameState(){

    }
    public int getGame(){
        return game;
    }

    /**
     * Example: a Bundle holding only "seed" yields version 1, game -1, challengeDifficulty 3, that
     * seed, and zero everywhere else.
     */
    public GameState(Bundle b){
        if(b.containsKey("version"))version = b.getInt("version");
        if(b.containsKey("game"))game = b.getInt("game");
        if(b.containsKey("difficulty"))difficulty = b.getInt("difficulty");
        if(b.containsKey("seed"))seed = b.getLong("seed");
        if(b.containsKey("boardSize"))boardSize = b.getInt("boardSize");
        if(b.containsKey("world"))world = b.getInt("world");
        if(b.containsKey("level"))level = b.getInt("level");
        if(b.containsKey("extra"))extra = b.getInt("extra");
        if(b.containsKey("checksum"))checksum = b.getLong("checksum");
        if(b.containsKey("mode"))mode = b.getInt("mode");
        if(b.containsKey("time"))time = b.getInt("time");
        if(b.containsKey("moves"))moves = b.getInt("moves");
        if(b.containsKey("gameType"))gameType = b.getInt("gameType");
        if(b.containsKey("typeData"))typeData = b.getInt("typeData");
        if(b.containsKey("challengeDifficulty"))challengeDifficulty = b.getInt("challengeDifficulty");
    }

    /**
     * Writes all fifteen fields, so passing the result to the Bundle constructor restores every
     * value.
     */
    public Bundle toBundle(){
        Bundle b = new Bundle();
        b.putInt("version",version);
        b.putInt("game",game);
        b.putInt("difficulty",difficulty);
        b.putLong("seed",seed);
        b.putInt("boardSize",boardSize);
        b.putInt("world",world);
        b.putInt("level",level);
        b.putInt("extra",extra);
        b.putLong("checksum",checksum);
        b.putInt("mode",mode);
        b.putInt("time",time);
        b.putInt("moves",moves);
        b.putInt("gameType",gameType);
        b.putInt("typeData",typeData);
        b.putInt("challengeDifficulty",challengeDifficulty);
        return b;
    }

    public void setGame(int game){
        this.game = game;
    }

    @Override
    public GameState clone() {
        // Object.clone copies every field; because the class implements Cloneable, the catch
        // branch only satisfies the checked exception and would return a default state.
        try {
            return (GameState) super.clone();
        } catch (CloneNotSupportedException e) {
            return new GameState();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor exactly, including where the two long
        // fields sit; reordering or adding a field on one side only shifts every later read.
        dest.writeInt(this.version);
        dest.writeInt(this.game);
        dest.writeInt(this.difficulty);
        dest.writeLong(this.seed);
        dest.writeInt(this.boardSize);
        dest.writeInt(this.world);
        dest.writeInt(this.level);
        dest.writeInt(this.extra);
        dest.writeLong(this.checksum);
        dest.writeInt(this.mode);
        dest.writeInt(this.time);
        dest.writeInt(this.moves);
        dest.writeInt(this.gameType);
        dest.writeInt(this.typeData);
        dest.writeInt(this.challengeDifficulty);
    }
    /**
     * Android's Parcelable machinery uses this creator to rebuild single instances and arrays from
     * a Parcel.
     */
    public static final Creator<GameState> CREATOR = new Creator<GameState>() {
        @Override
        public GameState createFromParcel(Parcel in) {
            return new GameState(in);
        }

        @Override
        public GameState[] newArray(int size) {
            return new GameState[size];
        }
    };


    protected GameState(Parcel in) {
        version = in.readInt();
        game = in.readInt();
        difficulty = in.readInt();
        seed = in.readLong();
        boardSize = in.readInt();
        world = in.readInt();
        level = in.readInt();
        extra = in.readInt();
        checksum = in.readLong();
        mode = in.readInt();
        time = in.readInt();
        moves = in.readInt();
        gameType = in.readInt();
        typeData = in.readInt();
        challengeDifficulty = in.readInt();
    }

}
