/*
 * Entry point that keeps one Display and one GameCanvas in static fields: the first startApp
 * creates the canvas, shows it and runs it on a new thread, while later calls only reshow it and
 * call updateFrame.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class JJSeedRPG extends MIDlet {

	static JJSeedRPG instance;
	static GameCanvas gameCanvas = null;
	static Display display = null;

	public JJSeedRPG(){
		instance = this;
	}
	
	public final void startApp() {
		if(display == null){
			display = Display.getDisplay(this);
		}
		if(gameCanvas == null){
			gameCanvas = new GameCanvas();
			display.setCurrent(gameCanvas);
			new Thread(gameCanvas).start();
		} else {
			display.setCurrent(gameCanvas);
			gameCanvas.updateFrame();
		}
	}

	public final void pauseApp() {
		notifyPaused();
		gameCanvas.pauseGame();
	}

	public final void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	public final void openPlatformUrl(String url)
    {
        try
        {
            platformRequest(url);
            notifyDestroyed();
            // Reached only when platformRequest returns without throwing.
            GameCanvas.screenId = 11;
        }
        catch(Exception error)
        {
            error.printStackTrace();
            return;
        }
    }
	
	
}
