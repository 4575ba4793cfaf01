/*
 * Drives the real game inside MicroEmulator's headless host and checks starting, walking, pausing
 * and saving through the shared static state of Game and GameEngine. The tests run in name order
 * because each builds on the one before: test2 walks the player to x 96, test3 checks that it
 * stays there while paused, and test4 expects that position back from the saved record. Frame
 * progress is read from Game.lastFrameTime.
 */
import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The jobs, through the Game MIDlet running in MicroEmulator's headless host. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    static MIDletAccess access;

    @BeforeClass
    public static void start() throws Exception {
        // Record stores are kept in memory, so each test run starts without a save.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--quiet", "Game"});
        access = MIDletBridge.getMIDletAccess();
        // Returns once the first frame has been timestamped, so the level is loaded before any
        // test runs.
        waitFor(() -> Game.lastFrameTime > 0);
    }

    static void waitFor(BooleanSupplier check) throws InterruptedException {
        // Polls for about five seconds and returns silently on timeout, leaving the callers to
        // assert afterwards.
        for (int i = 0; i < 100 && !check.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }

    static void assertFramesRun(boolean running) throws InterruptedException {
        Thread.sleep(100);//让进行中的一帧结束
        long before = Game.lastFrameTime;
        // At 50 ms a frame, a 700 ms window spans many frames, so an unchanged timestamp means the
        // loop has stopped.
        Thread.sleep(700);
        assertEquals(running, Game.lastFrameTime != before);
    }

    static void key(boolean press, int action) {
        // Calls the canvas handlers directly rather than going through the emulator's key events.
        int code = GameEngine.canvas.getKeyCode(action);
        if (press) {
            GameEngine.canvas.keyPressed(code);
        } else {
            GameEngine.canvas.keyReleased(code);
        }
    }

    @Test
    public void test1Start() throws Exception {
        assertNotNull(GameEngine.canvas);
        assertEquals(50L, Game.frameDelay);
        assertEquals("player:hero", GameEngine.definitions[0]);
        assertEquals("hero", GameEngine.player.value);
        assertEquals(56, GameEngine.player.posX);
        assertFramesRun(true);
    }

    @Test
    public void test2Walking() throws Exception {
        SpriteObject p = GameEngine.player;
        key(true, Canvas.RIGHT);
        waitFor(() -> p.posX > 60);
        assertEquals(p.animId + 1, p.currentAnim);
        // From x 56, 40 one-pixel steps reach 96, which takes about two seconds at 50 ms a frame.
        waitFor(() -> p.posX == 96);
        Thread.sleep(200);
        assertEquals(96, p.posX);//停在右墙前，穿过了不实心的草丛
        // 2 is the rightward facing bit, as move sets it in SpriteObjectTest.
        assertEquals(2, p.facing);
        key(false, Canvas.RIGHT);
        waitFor(() -> p.currentAnim == p.animId);
        assertEquals(p.animId, p.currentAnim);
    }

    @Test
    public void test3PauseResume() throws Exception {
        GameEngine canvas = GameEngine.canvas;
        access.pauseApp();
        assertTrue(GameEngine.paused);
        // The key is held while paused, and with no frames running the player must not move left.
        key(true, Canvas.LEFT);
        assertFramesRun(false);
        assertEquals(96, GameEngine.player.posX);
        access.startApp();
        assertSame(canvas, GameEngine.canvas);
        assertFalse(GameEngine.paused);
        assertFramesRun(true);
    }

    @Test
    public void test4ExitRestore() throws Exception {
        access.destroyApp(true);
        assertFalse(Game.running);
        assertFramesRun(false);
        RecordStore store = RecordStore.openRecordStore("save", false);
        assertEquals(22 * 6, store.getRecord(1).length);
        store.closeRecordStore();
        // init brings back the level's start position, and prepare must then restore the saved
        // one.
        GameEngine.init();
        assertEquals(56, GameEngine.player.posX);
        GameEngine.prepare();
        assertEquals(96, GameEngine.player.posX);
    }
}
