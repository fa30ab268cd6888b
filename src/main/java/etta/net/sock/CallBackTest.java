package etta.net.sock;

public class CallBackTest {
	static{
		// This loads a different library, Native, not the SockBridge library the bridge classes
		// use.
		System.loadLibrary ("Native");
	}
	native void CallbackMultiThread();
	
	// Access to a static Java object (e.g. System.out)
	// from a native thread is only possible if the native
	// thread is attached to the Java VM via JNI. 
	public void runTest_MultiThreaded(int numberOfTests)
	{
		for (int i = 0; i < numberOfTests; ++i)
		{
			CallbackMultiThread();
			// The pause is 200 ms, and an interrupt is printed without stopping the loop.
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Prints the native thread value, the Java thread name and the active thread count.
	 */
	static void javaCallback(long nativeThread)
	{
		System.out.println(
				"Java callback: native thread: " + nativeThread + 
				", java thread: " + Thread.currentThread().getName() +
				", " + Thread.activeCount() + " active threads");
	}
}
