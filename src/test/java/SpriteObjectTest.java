/*
 * Checks SpriteObject directly, without the emulator: its 22-byte record format, the parsing of
 * name:value definitions, movement and facing bits, box collisions, and saving and restoring
 * animation state. Tests that use names assign GameEngine.definitions first, since objects take
 * their names from that static table.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import org.junit.Test;

/** SpriteObject's rules, without the emulator. */
public class SpriteObjectTest {

    /**
     * Builds an object with a collision box at its position, leaving other fields at their
     * defaults.
     */
    static SpriteObject box(int type, int x, int y, int w, int h, boolean solid, boolean alive) {
        SpriteObject o = new SpriteObject();
        o.type = type;
        o.posX = x;
        o.posY = y;
        o.boxWidth = w;
        o.boxHeight = h;
        o.solid = solid;
        o.alive = alive;
        return o;
    }

    static DataInputStream in(byte[] buffer, int offset) {
        // Lets a record be read starting part-way into the buffer.
        return new DataInputStream(new ByteArrayInputStream(buffer, offset, buffer.length - offset));
    }

    @Test
    public void recordsRoundTrip() {
        GameEngine.definitions = new String[] {"a:1", "b:2"};
        // Negative values and values above 255 check that signs and widths survive the round trip.
        SpriteObject o = box(3, -5, 100, 16, 200, true, true);
        o.spriteId = 7;
        o.offsetX = -300;
        o.setDefinition(1);
        o.flags = 32768 | 1;//存活位未置，写出时由 alive 折回
        byte[] buffer = new byte[30];
        // Writing at offset 4 checks that writeTo honours the offset; it returns the 22 bytes
        // written.
        assertEquals(22, o.writeTo(buffer, 4));

        SpriteObject read = new SpriteObject();
        // Passing -1 makes readFrom take the id from the stream.
        read.readFrom(in(buffer, 4), -1);
        assertEquals(7, read.spriteId);
        assertEquals(-300, read.offsetX);
        assertEquals(-5, read.posX);
        assertEquals(100, read.posY);
        assertEquals(200, read.boxHeight);
        assertEquals("b", read.name);
        assertEquals(-1, read.link);
        // 16384 is the alive bit, added because alive was true.
        assertEquals(32768 | 16384 | 1, read.flags);
        assertTrue(read.solid && read.alive);

        o.alive = false;
        o.writeTo(buffer, 4);
        // Starting two bytes later lines the stream up with the record body that follows the id.
        read.readFrom(in(buffer, 6), 42);//id 已给出，不读
        assertEquals(42, read.spriteId);
        assertEquals(-300, read.offsetX);
        // With alive false the alive bit stays clear while the other flag bits survive.
        assertEquals(32768 | 1, read.flags);
        assertFalse(read.alive);
    }

    @Test
    public void definitions() {
        // Only the first colon splits name from value, and the null entry tests a definition that
        // has no text.
        GameEngine.definitions = new String[] {"door:a:b", null};
        SpriteObject o = new SpriteObject();
        o.setDefinition(0);
        assertEquals("door", o.name);
        assertEquals("a:b", o.value);
        o.setDefinition(1);
        // A null entry keeps the previous name, while defIndex still moves to the new index.
        assertEquals("door", o.name);
        assertEquals(1, o.defIndex);
        o.setDefinition(-1);
        assertEquals("", o.name);
        assertEquals("", o.value);
    }

    @Test
    public void movingAndFacing() {
        SpriteObject o = new SpriteObject();
        o.move(1, -1);
        // Facing bits are 1 up, 2 right, 4 down and 8 left.
        assertEquals(2 | 1, o.facing);
        o.move(-1, 1);
        assertEquals(8 | 4, o.facing);
        // A zero move leaves facing unchanged, and after +1 then -1 posX is back at 0.
        o.move(0, 0);
        assertEquals(8 | 4, o.facing);
        assertEquals(0, o.posX);
        o.move(1, 0);
        assertEquals(0, o.step);//4 步一轮
        o.period = -3;
        o.move(0, 1);
        o.move(0, 1);
        o.move(0, 1);
        assertEquals(0, o.step);
    }

    @Test
    public void collisions() {
        SpriteObject p = box(1, 0, 0, 10, 10, true, true);
        // Boxes touching at x 10 collide only once the move of 1 to the right is added.
        assertTrue(p.collidesWith(box(1, 10, 0, 10, 10, true, true), 1, 0));
        assertFalse(p.collidesWith(box(1, 10, 0, 10, 10, true, true), 0, 0));//只是相接
        // Objects of another type never collide, nor do solid-less or dead ones, nor an object
        // with itself.
        assertFalse(p.collidesWith(box(2, 5, 0, 10, 10, true, true), 0, 0));
        assertFalse(p.collidesWith(box(1, 5, 0, 10, 10, false, true), 0, 0));
        assertFalse(p.collidesWith(box(1, 5, 0, 10, 10, true, false), 0, 0));
        assertFalse(p.collidesWith(p, 0, 0));
        // A zero width or a negative height counts as no area.
        assertFalse(SpriteObject.overlaps(0, 0, 10, 10, 5, 5, 0, 10));
        assertFalse(SpriteObject.overlaps(0, 0, 10, -1, 5, 5, 10, 10));
    }

    @Test
    public void changeThenRestoreState() {
        SpriteObject o = new SpriteObject();
        o.setAnimation(2);
        o.frame = 3;
        // changeState stores the current animation and frame, then resets frame to -1.
        o.changeState(5);
        assertEquals(5, o.currentAnim);
        assertEquals(-1, o.frame);
        o.restoreState();
        assertEquals(2, o.currentAnim);
        assertEquals(3, o.frame);
        // Restoring leaves prevAnim as it was.
        assertEquals(2, o.prevAnim);
    }
}
