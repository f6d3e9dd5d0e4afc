/**
 * Fixed game tables, indexed by ammo type, block type or campaign level.
 */
public final class GameData {
    // Damage one hit adds to a block, per ammo type (7 is the glider).
    public static int[] ammoDamage = {1, 1, 2, 1, 1, 1, 2, 1};
    // Damage at which a block breaks, per block type: 2..7 building blocks, 8..13 bonuses,
    // 14..23 targets, 26 and 27 explosives.
    public static int[] blockStrength = {1, 1, 1, 2, 3, 2, 2, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1};
    /**
     * Score for breaking each block type, where types 0, 1, 24, 25 and 28 give none.
     * levelMaxScores has 30 entries, one per campaign level.
     */
    public static int[] blockScores = {0, 0, 10, 20, 30, 20, 30, 40, 100, 100, 100, 100, 500, 100, 200, 200, 200,
            200, 200, 200, 300, 300, 300, 300, 0, 0, 50, 50, 0};
    // Score for each shot left when a level is cleared, per ammo type.
    public static int[] ammoBonus = {100, 150, 150, 200, 150, 150, 200};
    // Every block's score plus the bonus of all shots but one: the rating bands are parts of it.
    public static int[] levelMaxScores = {500, 740, 910, 910, 1510, 1110, 1090, 1320, 1430, 1830, 1100, 1240, 1410,
            1890, 1790, 1710, 1730, 1770, 1780, 2960, 1370, 1600, 1970, 1760, 1570, 1740, 2470, 2450, 2830, 3490};
}
