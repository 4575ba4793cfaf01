/*
 * Runs the MIDlet lifecycle and a frame loop for GameEngine that schedules itself again after each
 * pass. startApp builds and configures the engine only on first launch, shows its canvas and, if
 * no loop is running, queues run through Display.callSerially. Each run updates state and frame,
 * paces itself to frameDelay, decides whether to repaint and queues itself again. pauseApp sets
 * GameEngine.paused so run only sleeps; destroyApp clears running so run stops requeuing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Game extends MIDlet implements Runnable {
    static boolean running = false;//线程开关
    static int frameSkips = 0;//当前帧跳过数
    static long lastFrameTime = 0L;//上一帧时间
    static long frameDelay = 125L;//帧间时间间隔
    static Game instance;//游戏实例
    static Display display;//屏幕显示

    public Game() {
        instance = this;
    }

    public static void setFrameDelay(long frameDelay) {
        Game.frameDelay = frameDelay;
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        GameEngine.stopBeforeExit();
        Game.running = false;//线程关闭
        GameEngine.exitGame();
        this.notifyDestroyed();//通知游戏销毁状态
    }

    protected void pauseApp() {
        GameEngine.paused = true;//游戏暂停
        GameEngine.onPause();
    }

    protected void startApp() throws MIDletStateChangeException {
        Game.display = Display.getDisplay(this);//初始化当前显示屏
        if (null == GameEngine.canvas) {//首次启动时初始化引擎
            new GameEngine();//生成游戏引擎
            GameEngine.init();
            GameEngine.prepare();
            GameEngine.configure(20);
        }
        GameEngine.active = true;
        Game.display.setCurrent(GameEngine.canvas);//当前显示为游戏引擎画布
        // The running check keeps a resumed app from queuing a second loop beside the one still
        // rescheduling itself.
        if (!Game.running) {
            Game.running = true;
            Game.display.callSerially(this);//开始帧循环
        }
        GameEngine.canvas.showNotify();//通知画布已显示
    }

    public void run() {
        if (Game.running) {//当前游戏没退出
            if (!GameEngine.paused) {//游戏没暂停
            	GameEngine.updateState();
            	GameEngine.updateFrame();
                // lastFrameTime starts at 0, so the first measurement is huge and counts as late;
                // after that it measures from the previous timestamp, which is taken after any
                // sleep.
                long frameTime = System.currentTimeMillis() - Game.lastFrameTime;//计算上一帧到现在用的时间
                if (frameTime < Game.frameDelay) {//上一帧到现在时间小于帧间隔，需要停住睡眠一段时间
                    try {
                        Thread.sleep(Game.frameDelay - frameTime);
                    } catch (Exception e) {
                    }
                    Game.frameSkips = 0;//帧跳过数清零，本帧显示
                } else {
                    //耽搁帧
                    Game.frameSkips++;//帧跳过数 + 1
                }
                Game.lastFrameTime = System.currentTimeMillis();//重设定上一帧显示时间，刷新时间戳
                // Example with frameDelay 125: three frames in a row taking 140 ms raise
                // frameSkips to 1, 2 and 3, so the third is not repainted unless skipping is
                // disabled; any frame on time drops the count back to 0.
                if (Game.frameSkips < 3 || (!GameEngine.frameSkipEnabled)) {//帧跳过数小于3或者不允许跳帧时重绘
                    GameEngine.canvas.repaint();
                } else if (Game.frameSkips > 6) {//帧跳过数大于6
                    // Resetting here forces a repaint on the next late frame, so at most five
                    // repaints in a row are skipped.
                    Game.frameSkips = 0;//帧跳过数归零
                }
            } else {
            	//游戏暂停时休眠500ms
                try {
                    Thread.sleep(500L);
                } catch (Exception e) {
                }
            }
            Game.display.callSerially(this);//排队下一次run调用
        }
    }
}
