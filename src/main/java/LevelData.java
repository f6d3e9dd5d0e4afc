/**
 * One level as read by GameBase.enterState: the shots per ammo type, three goals and its layers.
 */
public final class LevelData {
    public int basicCount;
    public int drillCount;
    public int heavyCount;
    public int bombCount;
    public int spinCount;
    public int ghostCount;
    public int extraCount;
    public int firstGoal;
    public int secondGoal;
    public int thirdGoal;
    /**
     * Layers of the level; each one's content holds a TileLayer.
     */
    public LevelLayer[] layers;
}
