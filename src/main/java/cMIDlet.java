/*
 * MIDlet entry point. The first startApp runs IntegrityCheck.check with this MIDlet, and each
 * later startApp shows the existing GameCanvas again. initGame creates that canvas and stores this
 * instance.
 */
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet
{
	static GameCanvas game;
	static cMIDlet instance;
	public static int startCount=0;
	public cMIDlet()
	{
	}
	public void destroyApp(boolean unconditional)
	{
		GameCanvas.clearDisplay();
		notifyDestroyed();
	}

	public void pauseApp() 
	{
	}
	public void startApp()
	{
		if(startCount==0){
			new IntegrityCheck(this).check();
			startCount++;
		}else{
			resumeGame();
		}		
	}
	public void initGame() 
	{
		instance = this;
		game = new GameCanvas();
	}
	public void resumeGame()
	{
		game.showDisplay();
	}
	public void setUpGame(){
		initGame();
	}
	public void resumeAgain(){
		resumeGame();
	}
}
