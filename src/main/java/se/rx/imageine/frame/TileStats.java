/*
 * Each instance holds three integer maps (counts, bounds and limits) whose keys pack index, group,
 * slot and key into one int, plus a fixed owner id. increment adds one to a count, while
 * offerLimit adds one to a bound and keeps the smallest positive value offered as the limit.
 * Getters return 0 for absent entries, and the entry-set accessors expose the live maps so they
 * can be merged.
 */
package se.rx.imageine.frame;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class TileStats implements Cloneable{
    private final int ownerId;
    private final HashMap<Integer,Integer> counts,bounds,limits;

    /**
     * These invert encodeKey: for 4002031 they give type 4, group 2, index 3 and slot 1.
     */
    public static int decodeGroup(int key){return key % 1000000/1000;}
    public static int decodeType(int key){return key / 1000000;}
    public static int decodeIndex(int key){return key % 1000/10;}
    public static int decodeSlot(int key){return key % 10;}

    // Packs the four parts into a single map key.
    public static int encodeKey(int index, int group, int slot, int key){
        if(index < 0 || group < 0 || slot < 0 || key < 0 )
            throw new IllegalArgumentException();
        // Decoding round-trips only when slot is 0–9, index 0–99 and group 0–999, and a key above
        // 2147 overflows int. Example: index 3, group 2, slot 1, key 4 gives 4002031.
        return index*10 + group*1000 + slot + key*1000000;
    }

    public TileStats(int ownerId){
        this.ownerId = ownerId;
        counts = new HashMap<>();
        bounds = new HashMap<>();
        limits = new HashMap<>();
    }

    /**
     * Stores the given maps directly without copying, as mergeTotals does when it hands over its
     * new maps.
     */
    public TileStats(int ownerId, HashMap<Integer, Integer> counts, HashMap<Integer, Integer> bounds, HashMap<Integer, Integer> limits) {
        this.ownerId = ownerId;
        this.counts = counts;
        this.bounds = bounds;
        this.limits = limits;
    }

    public Set<Map.Entry<Integer,Integer>> limitEntries(){
        return limits.entrySet();
    }
    public Set<Map.Entry<Integer,Integer>> countEntries(){
        return counts.entrySet();
    }
    public Set<Map.Entry<Integer,Integer>> boundEntries(){
        return bounds.entrySet();
    }

    private void putBound(int index, int group, int slot, int key, int value){
        bounds.put(encodeKey(index, group, slot, key), value);
    }
    private void putCount(int index, int group, int slot, int key, int value){
        counts.put(encodeKey(index, group, slot, key), value);
    }
    public int getBound(int index, int group, int slot, int key){
        Integer value = bounds.get(encodeKey(index, group, slot, key));
        return value == null ? 0 : value;
    }
    public int getCount(int index, int group, int slot, int key){
        Integer value = counts.get(encodeKey(index, group, slot, key));
        return value == null ? 0 : value;
    }

    @Override
    public TileStats clone() throws CloneNotSupportedException {
        // Object.clone is shallow: the clone shares the three maps with the original, so updates
        // through either appear in both.
        return (TileStats)super.clone();
    }

    public int getLimit(int index, int group, int slot, int key){
        Integer value = limits.get(encodeKey(index, group, slot, key));
        return value == null ? 0 : value;
    }

    public void increment(int index, int group, int slot, int key){
        int count = getCount(index, group, slot, key);
        // Math.max holds a count at Integer.MAX_VALUE instead of letting count + 1 wrap to a
        // negative value.
        putCount(index, group, slot, key, Math.max(count, count + 1));
    }

    private void putLimit(int index, int group, int slot, int key, int value){
        limits.put(encodeKey(index, group, slot, key), value);
    }

    public boolean offerLimit(int index, int group, int slot, int key, int value){
        int bound = getBound(index, group, slot, key);
        // Every offer raises the bound, whether or not the value is accepted; Math.max stops the
        // bound at Integer.MAX_VALUE.
        putBound(index, group, slot, key, Math.max(bound, bound + 1));
        int limit = getLimit(index, group, slot, key);
        // A stored 0 means no limit yet. Example: offers of 12, 15 and 9 return true, false and
        // true, leaving the limit at 9; zero or negative offers are ignored.
        if(value > 0 && (limit == 0 || value < limit)){
            putLimit(index, group, slot, key, value);
            return true;
        }else return false;

    }

    public int getOwnerId() {
        return ownerId;
    }
}
