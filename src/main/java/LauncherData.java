/**
 * The launcher's {x, y} start point, which GameBase.enterState stores as layer object 0.
 */
public final class LauncherData {
    public int[] position;
}
