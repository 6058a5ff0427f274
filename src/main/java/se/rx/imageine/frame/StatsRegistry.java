/*
 * Keeps per-level TileStats in two static maps, one for worlds WorldManager marks as custom and
 * one for all others, plus a running total. offerLimitAt and incrementCountAt find a level's stats
 * by statsKey, create and register them on first use, apply the update, then repeat it on
 * totalStats. mergeTotals instead rebuilds totalStats from every stored level, summing counts and
 * bounds and keeping the lowest limits. Lookups for a level without stats return 0.
 */
package se.rx.imageine.frame;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class StatsRegistry {

    /**
     * The add methods key entries by ownerId, while findStats searches by statsKey, so a TileStats
     * is found only when its owner id equals the level's key.
     */
    private static HashMap<Integer,TileStats> normalStats = new HashMap<>();
    private static HashMap<Integer,TileStats> bonusStats = new HashMap<>();
    /**
     * Starts empty with owner id Integer.MAX_VALUE; the per-level update methods add to it, and
     * mergeTotals or setTotalStats replace it.
     */
    private static TileStats totalStats = new TileStats(Integer.MAX_VALUE);

    public static void addBonusStats(TileStats stats){
        bonusStats.put(stats.getOwnerId(), stats);
    }

    public static Collection<TileStats> getBonusStats(){
        return bonusStats.values();
    }

    private static int statsKey(int world,int level){
        // Example: world 2, level 3 gives 33; levels 0 to 14 stay distinct within a standard
        // world.
        if(WorldManager.isCustomWorld(world)) return WorldManager.getCustomImageId(world,level);
        else return world*15 + level;
    }

    public static TileStats getTotalStats(){
        return totalStats;
    }

    /**
     * Returns 0 while totalStats is null, which setTotalStats allows.
     */
    public static int getTotalLimit(int index, int group, int slot, int key){
        if(totalStats != null) return totalStats.getLimit(index,group,slot,key);
        else return 0;
    }

    public static void addNormalStats(TileStats stats){
        normalStats.put(stats.getOwnerId(), stats);
    }

    public static int getLimitAt(int index,int world,int level,int group,int slot,int key){
        TileStats stats = findStats(world,level);
        if(stats != null) return stats.getLimit(index,group,slot,key);
        else return 0;
    }

    public static void setTotalStats(TileStats stats) {
        totalStats = stats;
    }

    public static boolean offerLimitAt(int index, int world, int level, int group, int slot, int key, int value){
        TileStats stats = findStats(world,level);
        if(stats == null){
            // Registering under statsKey makes the new stats findable by later findStats calls for
            // the same level.
            int statsKey = statsKey(world,level);
            stats = new TileStats(statsKey);
            if(WorldManager.isCustomWorld(world))bonusStats.put(statsKey,stats);
            else normalStats.put(statsKey,stats);
        }
        stats.offerLimit(index, group, slot, key, value);
        // Both the level's bound and the total's bound rise on every offer, but only the total's
        // acceptance is returned.
        return totalStats.offerLimit(index, group, slot, key, value);
    }
    public static void incrementCountAt(int index, int world, int level, int group, int slot, int key){
        TileStats stats = findStats(world,level);
        if(stats == null){
            int statsKey = statsKey(world,level);
            stats = new TileStats(statsKey);
            if(WorldManager.isCustomWorld(world))bonusStats.put(statsKey,stats);
            else normalStats.put(statsKey,stats);
        }
        stats.increment(index, group, slot, key);
        totalStats.increment(index, group, slot, key);
    }

    public static int lookupTable(int world,int level){
        int[][] tab = GameState2.stepTable;
        // Both dimensions are checked first, so an out-of-range world or level yields -1 instead
        // of throwing.
        if(tab.length > world && tab[world].length > level) return GameState2.stepTable[world][level];
        else return -1;
    }

    public static void mergeTotals(){
        Collection<TileStats> normalStatsvalues = normalStats.values();
        Collection<TileStats> bonusStatsvalues = bonusStats.values();

        HashMap<Integer,Integer> totalCounts,totalBounds, totalLimits;

        totalCounts = new HashMap<>();
        totalBounds = new HashMap<>();
        totalLimits = new HashMap<>();

        // Pass 0 reads the standard-world map and pass 1 the custom-world map; sums and minimums
        // give the same result in either order.
        for(int i = 0; i < 2;i++){
            boolean normal = i == 0;
            Collection<TileStats> stats = normal ? normalStatsvalues : bonusStatsvalues;
            for(TileStats stat:stats){
                Set<Map.Entry<Integer,Integer>> counts,bounds,limits;
                counts = stat.countEntries();
                bounds = stat.boundEntries();
                limits = stat.limitEntries();

                for(Map.Entry<Integer,Integer> entry:counts){
                    Integer key = entry.getKey(), value = entry.getValue(), existing;
                    if((existing = totalCounts.get(key)) != null){
                        // Sums saturate instead of wrapping: existing 2,000,000,000 plus
                        // 500,000,000 stores Integer.MAX_VALUE.
                        if(Integer.MAX_VALUE - existing < value) value = Integer.MAX_VALUE;
                        else value = existing + value;
                    }
                    totalCounts.put(key, value);
                }

                for(Map.Entry<Integer,Integer> entry:bounds){
                    Integer key = entry.getKey(), value = entry.getValue(), existing;
                    if((existing = totalBounds.get(key)) != null){
                        if(Integer.MAX_VALUE - existing < value) value = Integer.MAX_VALUE;
                        else value = existing + value;
                    }
                    totalBounds.put(key, value);
                }

                for(Map.Entry<Integer,Integer> entry:limits){
                    Integer key = entry.getKey(), value = entry.getValue(), existing;
                    // Limits keep the smallest value seen: existing 5 with value 3 stores 3, while
                    // value 7 keeps 5.
                    if((existing = totalLimits.get(key)) != null && value >= existing) value = existing;
                    totalLimits.put(key, value);
                }
            }
        }
        // Replaces the previous total entirely, so anything set through setTotalStats is
        // discarded; the new TileStats keeps the three freshly built maps.
        totalStats = new TileStats(Integer.MAX_VALUE,totalCounts,totalBounds,totalLimits);
    }

    private static TileStats findStats(int world,int level){
        return WorldManager.isCustomWorld(world)?bonusStats.get(statsKey(world,level)):normalStats.get(statsKey(world,level));
    }

    /**
     * values() is a view backed by the map, so later puts show up in the returned collection.
     */
    public static Collection<TileStats> getNormalStats(){
        return normalStats.values();
    }
}
