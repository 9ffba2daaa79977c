/*
 * Shows an image centred on a black canvas for about one second on a background thread, then opens
 * the locker's password form. showSplash sets the image and the visibility flag before starting
 * the thread, and run clears the flag after the pause. locker must be assigned before showSplash,
 * because run calls it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas implements Runnable
{
	private Thread worker;
	public Image image;
	private boolean splashVisible = false;
	public Locker locker;
	
	public SplashCanvas()
	{
	}
	
	public void showSplash(Image img)
	{
		image = img;
		splashVisible = true;
		worker = new Thread(this);
		worker.start();
	}
	
	public void run()
	{
		
		try
		{
			if(!splashVisible)
			{
				return;
			}
			
			Thread.sleep(1000);
			Thread.yield();
			
			// Cleared before the password form opens, so any later repaint of this canvas draws
			// nothing.
			splashVisible = false;
			
			locker.showPasswordForm();			
			
		}
		catch (InterruptedException ie)
		{
			ie.printStackTrace();
		}
	}
	
	public void paint(Graphics g)
	{
		if(!splashVisible)	return;
		
		// clear screen (BLACK)
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, getWidth(), getHeight());
		
		// draw splash image
		g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
	}

	public void keyPressed(int keyCode)
	{
		if(splashVisible)	return;

		// don't do anything
	}
}
