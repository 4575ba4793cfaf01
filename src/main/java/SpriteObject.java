/*
 * Holds a record of position, collision box, group, a definition index resolved into a name/value
 * pair, a link, flag bits and animation bookkeeping. readFrom fills it from a stream and writeTo
 * packs the same fields into a byte array, with flags bit 14 carrying alive and bit 15 carrying
 * solid. move shifts the position, then updates facing and step. collidesWith tests a shifted box
 * through overlaps, and setAnimation, changeState and restoreState save and swap animation and
 * frame.
 */
import java.io.DataInputStream;

public class SpriteObject {
    int spriteId;
    int offsetX;
    int posX;
    int posY;
    int group;
    int animTimer;
    int animCount;
    int boxX;
    int boxY;
    int boxWidth;
    int boxHeight;
    boolean solid;
    boolean alive;
    int animId;
    int prevAnim;
    int prevFrame;
    int currentAnim;
    int frame;
    int facing;
    int flags;
    int step;
    SpriteObject next;
    SpriteObject prev;
    int type;
    int defIndex;
    String name;   // prop key
    String value;  // prop value
    int width;
    int period;

    int link = -1;

    void readFrom(DataInputStream src, int id) {
        try {
            spriteId = id;
            // An id of -1 means the record carries its own id as a leading unsigned short; any
            // other id is used as given.
            if (spriteId == -1) {
                spriteId = src.readUnsignedShort();
            }
            offsetX = src.readShort();
            width = src.readShort();
            period = src.readShort();
            type = src.readUnsignedByte();
            posX = src.readByte();
            posY = src.readByte();
            boxX = src.readByte();
            boxY = src.readByte();
            boxWidth = src.readUnsignedByte();
            boxHeight = src.readUnsignedByte();
            group = src.readUnsignedByte();
            setDefinition(src.readShort());
            link = src.readShort();
            flags = 65535 & src.readShort();
            solid = (flags & 32768) != 0;
            alive = (flags & 16384) != 0;
            // Facing starts as 4 (down in updateFacing's bits) and all animation counters are
            // cleared. A read failure is swallowed and leaves the object part-filled.
            facing = 4;
            step = 0;
            currentAnim = 0;
            frame = 0;
            prevAnim = 0;
            prevFrame = 0;
            animId = 0;
            animTimer = 0;
            animCount = 0;
        } catch (Exception e) {}
    }

    /**
     * Writes the same 22-byte layout that readFrom reads, minus the leading id when readFrom is
     * given one, and returns 22.
     */
    int writeTo(byte[] buffer, int offset) {
        int written = 0;
        // Only the alive bit is refreshed from its field; bit 15 is written as flags already holds
        // it.
        if (alive) {
            flags |= 16384;
        } else {
            flags &= -16385;
        }

        // spriteId: 2 bytes
        GameEngine.writeBytes(buffer, spriteId, offset + written, 2); written += 2;
        // offsetX: 2
        GameEngine.writeBytes(buffer, offsetX, offset + written, 2); written += 2;
        // width: 2
        GameEngine.writeBytes(buffer, width, offset + written, 2); written += 2;
        // period: 2
        GameEngine.writeBytes(buffer, period, offset + written, 2); written += 2;
        // type: 1
        buffer[offset + written] = (byte) type; written++;
        // posX: 1
        buffer[offset + written] = (byte) posX; written++;
        // posY: 1
        buffer[offset + written] = (byte) posY; written++;
        // boxX: 1
        buffer[offset + written] = (byte) boxX; written++;
        // boxY: 1
        buffer[offset + written] = (byte) boxY; written++;
        // boxWidth: 1
        buffer[offset + written] = (byte) boxWidth; written++;
        // boxHeight: 1
        buffer[offset + written] = (byte) boxHeight; written++;
        // group: 1
        buffer[offset + written] = (byte) group; written++;
        // defIndex: 2
        GameEngine.writeBytes(buffer, defIndex, offset + written, 2); written += 2;
        // link: 2
        GameEngine.writeBytes(buffer, link, offset + written, 2); written += 2;
        // flags: 2
        GameEngine.writeBytes(buffer, flags, offset + written, 2); written += 2;

        return written;
    }

    void setDefinition(int defIndex) {
        this.defIndex = defIndex;
        if (defIndex >= 0) {
            // The entry is split at its first colon, so "a:b:c" gives name a and value b:c; a null
            // entry leaves name and value as they were.
            String spec = GameEngine.definitions[defIndex];
            if (null != spec) {
                int colon = spec.indexOf(':');
                name = spec.substring(0, colon);
                value = spec.substring(colon + 1);
            }
        } else {
            name = "";
            value = "";
        }
    }

    void updateFacing(int dx, int dy) {
        // direction bits: 1 up, 2 right, 4 down, 8 left
        int dir = 0;
        if (dy > 0) {
            dir |= 4;
        } else if (dy < 0) {
            dir |= 1;
        }
        if (dx > 0) {
            dir |= 2;
        } else if (dx < 0) {
            dir |= 8;
        }
        // Example: dx 3, dy -2 gives 2|1 = 3, up-right; no movement gives 0 and facing keeps its
        // last direction.
        if (dir != 0) {
            facing = dir;
        }
    }

    boolean collidesWith(SpriteObject other, int deltaX, int deltaY) {
        // deltaX and deltaY test where this box would be after a move, without moving it.
        if (other == this || !other.alive || !other.solid || other.type != type) {
            return false;
        }
        return overlaps(posX + boxX + deltaX, posY + boxY + deltaY, boxWidth, boxHeight,
                other.posX + other.boxX, other.posY + other.boxY, other.boxWidth, other.boxHeight);
    }

    static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (w2 <= 0 || h2 <= 0 || w1 <= 0 || h1 <= 0) {
            return false;
        }
        // Strict comparisons mean boxes that only touch do not overlap: x1 0, w1 10 and x2 10
        // gives 10 > 10, false.
        return w2 + x2 > x1 && h2 + y2 > y1 && w1 + x1 > x2 && h1 + y1 > y2;
    }

    void move(int dx, int dy) {
        posX += dx;
        posY += dy;
        updateFacing(dx, dy);
        // A period of -3 cycles step through 0, 1, 2, 0; zero or positive periods cycle through 4
        // steps, which also avoids taking a modulus by zero.
        if (period < 0) {
            step = (step + 1) % Math.abs(period);
        } else {
            step = (step + 1) % 4;
        }
    }

    void setAnimation(int anim) {
        animId = anim;
        // Setting currentAnim first makes changeState record anim as the previous animation too.
        // Trace: setAnimation(5), changeState(7), then restoreState leaves currentAnim 5, prevAnim
        // 5 and frame -1, saved when 7 started.
        currentAnim = anim;
        changeState(anim);
    }

    void changeState(int anim) {
        prevAnim = currentAnim;
        currentAnim = anim;
        prevFrame = frame;
        frame = -1;
    }

    void restoreState() {
        // Only one level is kept: prevAnim falls back to animId, the animation last given to
        // setAnimation.
        currentAnim = prevAnim;
        prevAnim = animId;
        frame = prevFrame;
        prevFrame = 0;
    }
}
