/**
 * Moves one player sprite with static fixed-point physics: gravity, a velocity scaled into a
 * per-frame step, and a collision response that reflects the velocity off the impact vector left
 * in impactX and impactY by the current screen's moveProjectile. The mode value picks which of
 * these run. initTables must run before the first collision, since it builds the square-root
 * table, and it clears player, so a sprite must be assigned before updateMotion. resetState sets
 * the start velocity; updateMotion then runs once per frame with the elapsed time, and more than
 * three counted bounces or GameBase.shotFinished switch to a short final fall in mode 3.
 */
public final class Vehicle {
    /**
     * 0 and 1 fly, 2 follows the first contact, 8 moves by moveX and moveY with no collision
     * response, 3 is the final fall, and 6 only animates; other values make updateMotion return at
     * once.
     */
    public static int mode;
    /**
     * Time summed over updateMotion calls; reset to 0 on entering mode 3, where it limits the fall
     * to 1500.
     */
    public static int elapsed;
    public static Sprite player;
    public static int velocityX;
    public static int velocityY;
    public static int impactX;
    public static int impactY;
    /**
     * Scale factors out of 256; resetState sets both to 0, which zeroes the velocity on the next
     * contact.
     */
    public static int frictionX;
    public static int frictionY;
    /**
     * These keep their last value when the mode leaves 8 and are still added on each frame of the
     * shared path.
     */
    public static int moveX;
    public static int moveY;
    /**
     * 55296 after initTables; the step factor turnScaleX * elapsed >> 15 is 84 for an elapsed of
     * 50.
     */
    private static int turnScaleX;
    private static int turnScaleY;
    public static int bounceCount;
    private static short[] sqrtTable;
    /**
     * Used here: [0] start velocityX, [4] gravity per ms and [23] the velocityY cap.
     */
    public static short[] physicsParams = {2800, 3000, 4, 0, 5, 10000, 85, 235, 215, 255, 19, 235, 215, 235, 215, 0, 0, 256, 19, 10, 220, 10, 220, 15000};
    /**
     * While flashTimer runs, this spaces the effects at least 50 apart.
     */
    private static int shotCooldown;
    private static int flashTimer;
    /**
     * Cleared before each collision test and set on the first counted bounce of that frame.
     */
    private static boolean bounced;

    /**
     * The table is built only once, however often this is called; each entry is found bit by bit
     * from 256 down, keeping a bit when the square stays within i << 8, so i 4 gives 32 and i 255
     * gives 255, which fits a short.
     */
    public static void initTables() {
        // square roots of (i << 8), used to seed the integer square root below
        if (Vehicle.sqrtTable == null) {
            Vehicle.sqrtTable = new short[256];
            int i = 0;
            while (i < 256) {
                int num = i << 8;
                int root = 0;
                int bit = 256;
                while (bit != 0) {
                    int trial = root | bit;
                    if (trial * trial <= num) {
                        root = trial;
                    }
                    bit >>= 1;
                }
                Vehicle.sqrtTable[i] = (short) root;
                ++i;
            }
        }
        // Clears player, so updateMotion throws NullPointerException until a sprite is assigned.
        Vehicle.player = null;
        turnScaleX = 55296;
        turnScaleY = 55296;
    }

    /**
     * velocityX starts at physicsParams[0], 2800, with no vertical speed; player, elapsed and the
     * turn scales are left unchanged.
     */
    public static void resetState() {
        Vehicle.mode = 0;
        velocityX = physicsParams[0];
        velocityY = 0;
        impactX = 0;
        impactY = 0;
        frictionX = 0;
        frictionY = 0;
        moveX = 0;
        moveY = 0;
        bounceCount = 0;
        flashTimer = 0;
        shotCooldown = 0;
    }

    /**
     * Modes 0, 1, 2 and 8 leave the switch for the shared path below; 3 and 6 handle the frame
     * inside their case and return.
     */
    public static void updateMotion(int elapsed) {
        int scrollX;
        int scrollY;
        switch (mode) {
            case 0:
            case 1: {
                // Modes 0 and 1 restart loop 2 each time the animation ends.
                if (Vehicle.player.isFinished()) {
                    Vehicle.player.setLoop(2, 1000, false);
                }
                break;
            }
            case 2:
            case 8: {
                break;
            }
            case 6: {
                Vehicle.elapsed += elapsed;
                Vehicle.player.advance(elapsed);
                return;
            }
            case 3: {
                Vehicle.elapsed += elapsed;
                // Mode 3 uses gravity 15 per ms in place of physicsParams[4] and has no collision
                // test; after 1500 the sprite stops moving and animating.
                velocityY += 0xF * elapsed;
                if (Vehicle.elapsed >= 1500) {
                    return;
                }
                // Example: elapsed 50 gives a factor of 84, so velocityX 2800 moves x by 235200.
                int dx = velocityX * (turnScaleX * elapsed >> 15);
                int dy = velocityY * (turnScaleY * elapsed >> 15);
                Vehicle.player.x += dx;
                Vehicle.player.y += dy;
                Vehicle.player.advance(elapsed);
                return;
            }
            default: {
                return;
            }
        }
        Vehicle.elapsed += elapsed;
        if (shotCooldown > 0) {
            shotCooldown -= elapsed;
        }
        // The effect position is the sprite position >> 15, jittered by GameBase.randomInt.
        if (flashTimer > 0) {
            flashTimer -= elapsed;
            if (shotCooldown <= 0) {
                scrollX = Vehicle.player.x >> 15;
                scrollY = Vehicle.player.y >> 15;
                GameScreen2.spawnEffect(scrollX + GameBase.randomInt(4) - 2, scrollY + GameBase.randomInt(4) - 2, 14);
                shotCooldown = 50;
            }
        }
        // Example: elapsed 50 with parameter 4 adds 200.
        velocityY += physicsParams[4] * elapsed;
        scrollX = 0;
        scrollY = 0;
        // Mode 8 stores its step in moveX and moveY, which are added after collision. Mode 8
        // skips the collision test.
        if (mode == 8) {
            scrollX = velocityX * (turnScaleX * elapsed >> 15);
            scrollY = velocityY * (turnScaleY * elapsed >> 15);
            Vehicle.moveX = scrollX;
            Vehicle.moveY = scrollY;
        } else if (mode == 0 || mode == 1) {
            scrollX = velocityX * (turnScaleX * elapsed >> 15);
            scrollY = velocityY * (turnScaleY * elapsed >> 15);
        } else if (mode == 2) {
            scrollX = velocityX * (turnScaleX * elapsed >> 15);
            scrollY = velocityY * (turnScaleY * elapsed >> 15);
        }
        // Cleared every frame. They are read only when moveProjectile returns nonzero.
        impactX = 0;
        impactY = 0;
        bounced = false;
        int impact = 0;
        // In mode 8 the call still runs, but its result is ignored.
        if (Assets.currentScreen.moveProjectile(scrollX, scrollY) != 0 && mode != 8) {
            // The first contact from mode 0 or 1 switches to mode 2 and caps velocityX at ±3000.
            if (mode == 0 || mode == 1) {
                mode = 2;
                Vehicle.player.setLoop(3, 1, false);
                if (velocityX < -3000) {
                    velocityX = -3000;
                } else if (velocityX > 3000) {
                    velocityX = 3000;
                }
            }
            // integer square root of the impact vector's squared length
            int distSq = impactX * impactX + impactY * impactY;
            int dist = 0;
            // A sum of squares past int range wraps negative and is treated as 0.
            if (distSq < 0) {
                dist = 0;
            } else if (distSq < 256) {
                // Entries hold 16 times the root, so >> 4 gives the root: distSq 100 reads 160 and
                // gives 10.
                dist = Vehicle.sqrtTable[distSq] >> 4;
            } else if (distSq < 65536) {
                // Scales distSq into table range and the root back, adds 1, then steps down once
                // if too big. Example: distSq 500 reads entry 125, which is 178; >> 3 is 22, + 1
                // is 23, and 529 > 500 gives 22.
                int guess = distSq < 4096 ? (distSq < 1024 ? (Vehicle.sqrtTable[distSq >> 2] >> 3) + 1 : (Vehicle.sqrtTable[distSq >> 4] >> 2) + 1) : (distSq < 16384 ? (Vehicle.sqrtTable[distSq >> 6] >> 1) + 1 : Vehicle.sqrtTable[distSq >> 8] + 1);
                dist = guess;
                if (guess * guess > distSq) {
                    dist = guess - 1;
                }
            } else {
                int denom;
                int result;
                int guess;
                if (distSq < 16777216) {
                    short[] t = Vehicle.sqrtTable;
                    if (distSq < 1048576) {
                        denom = (distSq < 262144 ? (t[distSq >> 10] << 1) : (t[distSq >> 12] << 2));
                    } else {
                        denom = (distSq < 4194304 ? (t[distSq >> 14] << 3) : (t[distSq >> 16] << 4));
                    }
                    // One Newton step from the table estimate. Example: distSq 1000000 reads entry
                    // 244, which is 249; << 2 is 996, and (997 + 1004) >> 1 gives 1000.
                    guess = (denom + 1 + distSq / denom) >> 1;
                    result = guess;
                    if (guess * guess > distSq) {
                        result = guess - 1;
                    }
                } else {
                    short[] t = Vehicle.sqrtTable;
                    if (distSq < 268435456) {
                        denom = (distSq < 67108864 ? (t[distSq >> 18] << 5) : (t[distSq >> 20] << 6));
                    } else {
                        denom = (distSq < 1073741824 ? (t[distSq >> 22] << 7) : (t[distSq >> 24] << 8));
                    }
                    // From 2^24 upward a second Newton step is taken before the final check.
                    denom = (denom + 1 + distSq / denom) >> 1;
                    guess = (denom + 1 + distSq / denom) >> 1;
                    result = guess;
                    if (guess * guess > distSq) {
                        result = guess - 1;
                    }
                }
                dist = result;
            }
            // reflect the velocity: tangential part scaled by frictionX, normal part reversed and scaled by frictionY
            int d = dist | 1;
            // (nx, ny) is the unit normal times 256, and (-ny, nx) is the tangent.
            int nx = (impactX << 8) / d;
            int ny = (impactY << 8) / d;
            int nxNeg = -ny;
            int u = (velocityX * nxNeg >> 8) + (velocityY * nx >> 8);
            int tangentX = u * nxNeg >> 8;
            int tangentY = u * nx >> 8;
            int v = (velocityX * nx >> 8) + (velocityY * ny >> 8);
            int deltaX = -(v * nx >> 8);
            int deltaY = -(v * ny >> 8);
            // Example: impact (0, -15), velocity (1000, 2000), frictionX 200 and frictionY 128
            // give normal (0, -256), tangent part (1000, 0) and reversed normal part (0, -2000),
            // so the new velocity is (781, -1000).
            int damX = frictionX * tangentX >> 8;
            int damY = frictionX * tangentY >> 8;
            damX += frictionY * deltaX >> 8;
            damY += frictionY * deltaY >> 8;
            velocityX = damX;
            velocityY = damY;
            // A contact that keeps 240 or more of the tangent and 35 or less of the normal, such
            // as 250 and 30, is not counted.
            if (frictionX < 240 || frictionY > 35) {
                ++bounceCount;
                Vehicle.player.setLoop(3 + GameBase.randomInt(3), -1, false);
                if (!bounced) {
                    bounced = true;
                }
            }
        }
        // Added on each frame of this path, after any collision response.
        Vehicle.player.x += moveX;
        Vehicle.player.y += moveY;
        // Capped after the reflection, so a reflected speed is limited too.
        if (velocityY < -physicsParams[23]) {
            velocityY = -physicsParams[23];
        } else if (velocityY > physicsParams[23]) {
            velocityY = physicsParams[23];
        }
        Vehicle.player.advance(elapsed);
        // Ends the shot once: mode 3, loop 10, an effect of type 2 at the sprite, velocityY -3050
        // against gravity and a random velocityX; shotFinished is cleared so it does not trigger
        // again.
        if (bounceCount > 3 || GameBase.shotFinished) {
            Vehicle.elapsed = 0;
            Vehicle.mode = 3;
            Vehicle.player.setLoop(10, -1, false);
            GameBase.shotFinished = false;
            GameScreen2.spawnEffect(FixedMath.toInt(Vehicle.player.x), FixedMath.toInt(Vehicle.player.y), 2);
            velocityY = -3050;
            velocityX = GameBase.randomInt(3000) - 2000;
        }
    }
}
