package com.bellafen.paperracer;

/** Thread that enters the native code. */
public class NativeThread extends Thread {
	/**
	 * The thread's whole life is the native call; when enterThread returns, the thread ends.
	 */
	@Override
	public void run()
	{
		ToPRacer.enterThread();
	}
}
