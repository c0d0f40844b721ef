/*
 * Runs the game loop on its own thread and forwards lifecycle, key and resize events to a
 * MainScreen. startThread launches run, which makes this canvas current, records its size, calls
 * Resources.init and builds the MainScreen, then calls tick until stopGame sets state to 1. After
 * the loop ends, or on any exception, the MIDlet is destroyed. hideNotify requests a pause, which
 * the loop handles between ticks. Drawing happens only through repaintAndWait, which raises a flag
 * that paint clears once a frame is drawn.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameView extends Canvas implements Runnable {
	/**
	 * Set by the constructor; repaintAndWait dereferences it, so a GameView must exist before any
	 * frame is requested.
	 */
	public static GameView instance = null;

	private static Thread gameThread;

	public static int width;
	public static int height;

	private volatile boolean visible;
	private volatile boolean pauseRequested;

	private static MainScreen game;


	public GameView() {
		instance=this;
	}

	public final void startThread() {
		// Reset before the thread starts so a second run is not ended at once by an earlier
		// stopGame.
		state=0;
		gameThread=new Thread(this);
		gameThread.start();
	}
	public static void stopGame() {
		state=1;
		Component.stopAll();
	}
	public final void showNotify() {
		visible= true;
	}
	public final void hideNotify() {
		pauseRequested= true;
		visible= false;
		Component.stopAll();
	}
	public final void run() {
		try{
			GameView view= this;
			// Making the canvas current first lets getWidth and getHeight report the shown size.
			if (PlatformMIDlet.display.getCurrent()!= view) PlatformMIDlet.display.setCurrent(view);
			width=getWidth();
			height=getHeight();
			
			Resources.init();
			game=new MainScreen();
			
			while (state!=1) {
				// Pause handling runs between ticks: onPause, then sleep in 100 ms steps until
				// showNotify sets visible, then onResume.
				if (pauseRequested) {
					game.onPause();
					// If another hide arrives during the wait, pauseRequested is set again, so the
					// wait repeats and only one onPause/onResume pair results.
					while (pauseRequested) {
						pauseRequested= false;
						do{
							Resources.sleep(100);
						}while (!visible);
					}
					game.onResume();
				}
				game.tick();
			}
			
		}catch (Exception _ex){
			_ex.printStackTrace();
		}
		PlatformMIDlet.midlet.notifyDestroyed();
	}
	private static volatile boolean  repaintPending=false;

	public final void keyPressed(int keyCode) {
		keyCode=mapKey(keyCode);
		// Presses before MainScreen exists are dropped, and unmapped keys arrive as -1.
		if(game!=null)
			game.onKeyPressed(keyCode);
	}
	public final void keyReleased(int keyCode) {
		Device.releaseKey(keyCode=mapKey(keyCode));
	}
	/**
	 * Digit codes 48 to 57 (MIDP's '0' to '9') become 1 to 10, for example 53 gives 1 + (53 - 48)
	 * = 6. '*' (42) becomes 11, '#' (35) becomes 12, the listed negative codes map to 13 to 20,
	 * and all other codes map to -1.
	 */
	private static int mapKey(int keyCode) {
		switch (keyCode){
		case 48:
		case 49:
		case 50:
		case 51:
		case 52:
		case 53:
		case 54:
		case 55:
		case 56:
		case 57:	keyCode= 1 + (keyCode- 48);
		break;
		case -3:	keyCode= 19;break;
		case -4:	keyCode= 20;break;
		case -1:	keyCode= 17;break;
		case -2:	keyCode= 18;break;
		case 42:	keyCode= 11;break;
		case 35:	keyCode= 12;break;

		case -5:	keyCode= 16;break;
		case -6:	keyCode= 14;break;
		case -7:	keyCode= 15;break;
		case -8:	keyCode= 13;break;

		default:keyCode=-1;
		break;		
		}
		return keyCode;
	}
	
	public final void pointerPressed(int x, int y)
	{
	}
	
	public final void pointerReleased(int x, int y)
	{
	}
	
	public final void pointerDragged(int x, int y){
	}

	public final void paint(Graphics graphics) {
		// System-initiated repaints draw nothing, because only repaintAndWait raises this flag.
		if (!repaintPending) {
			return;
		}
		// The game draws through Resources, so both hold this call's Graphics before render.
		Resources.graphics=graphics;
		Resources.painter.graphics=graphics;
		width=getWidth();
		height=getHeight();
		
		try{
			// Reset translation
			graphics.translate(-(graphics.getTranslateX()), -(graphics.getTranslateY()));
			// Render errors are swallowed so the flag below is still cleared and repaintAndWait
			// can return.
			game.render();
		}catch(Exception e){}
		
		repaintPending=false;
	}
	/**
	 * Blocks the calling thread, normally the game loop, until paint has drawn a frame, polling
	 * every 10 ms after serviceRepaints.
	 */
	public static void repaintAndWait() {
		repaintPending= true;
		GameView view=instance;
		view.repaint();
		view.serviceRepaints();
		while (repaintPending){
			Resources.sleep(10);
		}
	}
	
	protected final void sizeChanged(int w, int h) {
		if(game!=null)
			game.resize(w, h);
	}
	
	private static int state;
}
