/*
 * Holds the game's shared state in static fields and the Canvas that draws it. init reads the
 * level resource into a doubly linked list of SpriteObjects headed by first and picks out the
 * player by name. prepare then overwrites those same objects from the saved record, so it must run
 * after init. updateState moves the player the way dirX and dirY point, which the key handlers
 * set, and updateFrame steps every object's frame counter. stopBeforeExit writes the list back to
 * the record store; exitGame drops the list, after which the update methods and paint have nothing
 * to act on.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class GameEngine extends Canvas {
    /**
     * Set by the constructor to the most recently built instance.
     */
    static GameEngine canvas;//游戏画布
    static boolean paused = false;//游戏暂停
    /**
     * Gates keyPressed; onPause and exitGame clear it.
     */
    static boolean active = false;//接收按键
    static boolean frameSkipEnabled = true;//允许跳帧
    /**
     * Indexed by an object's definition number when its name and value are set.
     */
    static String[] definitions;//定义表 name:value
    /**
     * Objects are linked in level-file order through next and prev, and every pass over them
     * starts here.
     */
    static SpriteObject first;//物体链表头
    static SpriteObject player;//玩家
    /**
     * Each is -1, 0 or 1, and keyPressed makes at most one of the pair nonzero.
     */
    static int dirX = 0;//按住的方向
    static int dirY = 0;

    public GameEngine() {
        GameEngine.canvas = this;
    }

    /** Reads /level.dat: n definitions, then m records of 20 bytes whose id is their index. */
    static void init() {
        // Any failure is swallowed, so a missing resource or a short file leaves in place whatever
        // was read up to that point.
        try {
            DataInputStream in = new DataInputStream(GameEngine.class.getResourceAsStream("/level.dat"));
            GameEngine.definitions = new String[in.readUnsignedShort()];
            for (int i = 0; i < GameEngine.definitions.length; i++) {
                GameEngine.definitions[i] = in.readUTF();
            }
            int count = in.readUnsignedShort();
            SpriteObject last = null;
            for (int i = 0; i < count; i++) {
                SpriteObject o = new SpriteObject();
                // Level records carry no id, so the index is passed in and 20 bytes are read;
                // saved records hold the id and take 22.
                o.readFrom(in, i);
                if (null == last) {
                    GameEngine.first = o;
                } else {
                    last.next = o;
                    o.prev = last;
                }
                last = o;
                // If several objects are named player, the last one wins.
                if ("player".equals(o.name)) {
                    GameEngine.player = o;
                }
            }
            in.close();
        } catch (Exception e) {}
    }

    /** Puts the objects back from the saved record, when there is one. */
    static void prepare() {
        try {
            // Opening without create throws when nothing has been saved yet, and the catch then
            // keeps the level as loaded.
            RecordStore store = RecordStore.openRecordStore("save", false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            // Records match objects only by position, so the save must come from the same level
            // with the same object order.
            for (SpriteObject o = GameEngine.first; null != o; o = o.next) {
                o.readFrom(in, -1);//存档记录带id
            }
            store.closeRecordStore();
        } catch (Exception e) {}
    }

    static void configure(int fps) {
        // For example 20 fps gives 50 ms per frame; an fps of 0 throws ArithmeticException.
        Game.setFrameDelay(1000 / fps);
    }

    /** Moves the player one pixel the held way unless a solid object is in the way. */
    static void updateState() {
        SpriteObject p = GameEngine.player;
        if (null == p) {
            return;
        }
        if (0 != GameEngine.dirX || 0 != GameEngine.dirY) {
            // The walking animation is the one after the base animId, and changeState keeps the
            // old state so that releasing the key can restore it.
            if (p.currentAnim == p.animId) {//开始行走
                p.changeState(p.animId + 1);
            }
            boolean blocked = false;
            // Every object is tested, the player included, and a single hit blocks the whole step.
            for (SpriteObject o = GameEngine.first; null != o; o = o.next) {
                blocked |= p.collidesWith(o, GameEngine.dirX, GameEngine.dirY);
            }
            if (blocked) {
                p.updateFacing(GameEngine.dirX, GameEngine.dirY);//被挡住只转向
            } else {
                p.move(GameEngine.dirX, GameEngine.dirY);
            }
        } else if (p.currentAnim != p.animId) {//松开按键
            p.restoreState();
        }
    }

    static void updateFrame() {
        for (SpriteObject o = GameEngine.first; null != o; o = o.next) {
            // Because changeState sets frame to -1, the first update shows frame 0; from 3 the
            // count wraps to 0.
            o.frame = (o.frame + 1) % 4;//-1 变 0，之后 4 帧循环
        }
    }

    static void onPause() {
        // Clearing the direction stops the player even if no key release arrives while paused.
        GameEngine.active = false;
        GameEngine.dirX = 0;
        GameEngine.dirY = 0;
    }

    protected void showNotify() {
        GameEngine.paused = false;//恢复帧循环
    }

    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        // Each key gives one game action, so only one axis is ever nonzero and diagonals cannot be
        // held.
        int dx = RIGHT == action ? 1 : (LEFT == action ? -1 : 0);
        int dy = DOWN == action ? 1 : (UP == action ? -1 : 0);
        // Other keys such as fire leave the held direction unchanged.
        if (GameEngine.active && (0 != dx || 0 != dy)) {//只认方向键
            GameEngine.dirX = dx;
            GameEngine.dirY = dy;
        }
    }

    protected void keyReleased(int keyCode) {
        // Releasing any key, not only a direction key, stops movement.
        GameEngine.dirX = 0;
        GameEngine.dirY = 0;
    }

    /** Draws each live object as a blank box; no art ships with the game. */
    protected void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        for (SpriteObject o = GameEngine.first; null != o; o = o.next) {
            if (o.alive) {
                g.setColor(o == GameEngine.player ? 0x0000FF : 0x000000);
                // drawRect covers width+1 by height+1 pixels, so subtracting 1 outlines exactly
                // boxWidth by boxHeight, placed at boxX, boxY from the object's position.
                g.drawRect(o.posX + o.boxX, o.posY + o.boxY, o.boxWidth - 1, o.boxHeight - 1);
            }
        }
    }

    /** Saves every object, 22 bytes each, as record 1 of the record store "save". */
    static void stopBeforeExit() {
        int count = 0;
        for (SpriteObject o = GameEngine.first; null != o; o = o.next) {
            count++;
        }
        // writeTo returns 22 per object, so six objects fill 132 bytes and offset ends equal to
        // the buffer length.
        byte[] buffer = new byte[22 * count];
        int offset = 0;
        for (SpriteObject o = GameEngine.first; null != o; o = o.next) {
            offset += o.writeTo(buffer, offset);
        }
        try {
            RecordStore store = RecordStore.openRecordStore("save", true);
            // In a new store the first added record gets id 1, which later saves and prepare use
            // directly.
            if (0 == store.getNumRecords()) {
                store.addRecord(buffer, 0, offset);
            } else {
                store.setRecord(1, buffer, 0, offset);
            }
            store.closeRecordStore();
        } catch (Exception e) {}
    }

    static void exitGame() {
        GameEngine.active = false;
        // With player null, updateState returns at once and paint draws only the white background.
        GameEngine.first = null;//释放关卡
        GameEngine.player = null;
    }

    /** Writes the low count bytes of value at offset, high byte first. */
    static void writeBytes(byte[] buffer, int value, int offset, int count) {
        for (int i = 0; i < count; i++) {
            // For example value -300 with count 2 gives 0xFE then 0xD4; any higher bytes are
            // dropped.
            buffer[offset + i] = (byte) (value >> (8 * (count - 1 - i)));
        }
    }
}
