/*
 * MIDlet entry point that shows a new MerchantCanvas on the platform display and exposes itself
 * and the canvas through static fields. 13: run is called on the startApp thread, so startApp
 * returns only once run returns.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class RagMerchant extends MIDlet {
	
	protected final void startApp() throws MIDletStateChangeException {
		display = Display.getDisplay(this);	
		canvas = new MerchantCanvas();	
		display.setCurrent(canvas);
		instance = this;
		canvas.run();
	}
	
	protected final void pauseApp() {
		
	}
	
	protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException {

	}
	
	static Display display = null;
	static RagMerchant instance = null;
	static MerchantCanvas canvas = null;
}
