/**
 * Abstract base that holds the public, mutable state of a game object and declares no methods, so
 * other classes read and write its fields directly. A kind code from the distinct KIND_ byte
 * constants is compared against kind. The other fields hold map position and size, drawing
 * position, speed and direction, hit points and damage, timers, counters and layer values.
 */
public abstract class Entity {

    public static final byte KIND_NONE = 0x00;

    public static final byte KIND_PLAYER = 0x01;

    public static final byte KIND_ENEMY = 0x02;

    public static final byte KIND_ITEM = 0x03;

    public static final byte KIND_DOOR = 0x04;

    public static final byte KIND_WALL = 0x05;

    public static final byte KIND_TRAP = 0x06;

    public static final byte KIND_COIN = 0x07;

    public static final byte KIND_KEY = 0x08;

    public static final byte KIND_GOAL = 0x09;

    public static final byte KIND_BOSS = 0x0A;

    public static final byte KIND_EXIT = 0x0C;

    public static final byte KIND_PORTAL = 0x0D;

    public static final byte KIND_SIGN = 0x0E;

    public byte kind;

    public byte subKind;

    public int x;

    public int y;

    public int width;

    public int height;

    public int speed;

    public int drawX;

    public int drawY;

    public int direction;

    public int animTime;

    public int hitPoints;

    public int maxHitPoints;

    public int damage;

    public int delay;

    public int state;

    public int timer;

    public int lives;

    public int spriteId;

    public int mapX;

    public byte level;

    public boolean mirrored;

    public byte layer;

    public int cooldown;

    public short weight;

    public int zone;

    public short rank;

    public byte type;

}
