/*
 * Entry point: startApp builds the GameApp canvas once, shows it and starts its loop thread, and
 * later resumes keep the same game.
 */
package com.pip.hor;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameApp;

public class MainMIDlet extends MIDlet
{
	public static MainMIDlet instance;
	public GameApp game;

	protected void startApp()
	{
		instance = this;
		if (this.game == null)
		{
			this.game = new GameApp();
			Display.getDisplay(this).setCurrent(this.game);
			new Thread(this.game).start();
		}
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}
}
