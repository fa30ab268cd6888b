/*
 * Wraps the same native library for the server side, keeping one listening handle index that every
 * per-connection call forwards. open or openShs must succeed before accept, select, read or write,
 * because until then the index is -1. The no-argument open variants take the port given earlier to
 * setPort. The bridge-callback methods return fixed values without native work, and
 * runTest_MultiThreaded calls a native routine repeatedly with a pause between calls.
 */
package etta.net.sock;

public class BridgeListener {
	/**
	 * -1 until an open succeeds; later failed opens leave the previous value in place.
	 */
	private int classIndex = -1;
	/**
	 * Used only by the no-argument open variants; if setPort was never called, 0 is passed.
	 */
	private int port;

	static{
		System.loadLibrary("SockBridge");
	}

	private native int  prepareLog (String logFileName);
	private native int  openSvr (int port);
	private native int  openSvrShs (int port);
	private native int  shutdownSvr (int classIndex);
	private native int  setBaseIdleTimeout (int classIndex, int timeoutSec);
	private native int[] acceptSvr (int classIndex, int timeoutMilli);
	private native int  optSvrBlocking (int classIndex, int connId, int flag);
	private native int  optSvrSendbufSize (int classIndex, int connId, int size);
	private native int  optSvrRecvbufSize (int classIndex, int connId, int size);
	private native int  optSvrNagle (int classIndex, int connId, int flag);
	private native int  optSvrKeepalive (int classIndex, int connId, int flag);
	private native int  optSvrLinger (int classIndex, int connId, int onoff, int lingerSec);
	private native int  setSvrIdleTimeout (int classIndex, int connId, int timeoutSec);
	private native int  closeSvr (int classIndex, int connId);
	private native int[] selectSvr (int classIndex, int thrIndex, int timeoutMilli);
	private native int  writeSvr (int classIndex, int connId, byte[] dataBuf);
	private native byte[] readSvr (int classIndex, int connId);
	private native boolean peepSvr (int classIndex, int connId, int size);
	private native void CallbackMultiThread();

	public void setPort(int port) {
		this.port = port;
	}

	public int conductLog (String logFileName) {
		return prepareLog (logFileName);
	}

	public int open () {
		return open(port);
	}

	/**
	 * Only a non-negative result replaces classIndex, so a failed reopen keeps the earlier handle.
	 */
	public int open (int port) {
		int rVal = openSvr (port);
		if (rVal >= 0)
			this.classIndex = rVal;
		return rVal;
	}

	public int openShs () {
		return openShs(port);
	}

	/**
	 * Works like open(int) but goes through the native openSvrShs entry point.
	 */
	public int openShs (int port) {
		int rVal = openSvrShs (port);
		if (rVal >= 0)
			this.classIndex = rVal;
		return rVal;
	}

	public int close () {
		return shutdownSvr (this.classIndex);
	}

	/**
	 * Sets the listener-wide idle timeout; setIdleTimeout sets it for one connection.
	 */
	public int markIdleTimeout (int timeoutSec) {
		return setBaseIdleTimeout (this.classIndex, timeoutSec);
	}

	public int[] accept (int timeoutMilli) {
		return acceptSvr (this.classIndex, timeoutMilli);
	}


	public int optBlocking (int connId, boolean flag) {
		int iflag = flag? 1: 0;
		return optSvrBlocking (this.classIndex, connId, iflag);
	}
	public int optSendbufSize (int connId, int size) {
		return optSvrSendbufSize (this.classIndex, connId, size);
	}
	public int optRecvbufSize (int connId, int size) {
		return optSvrRecvbufSize (this.classIndex, connId, size);
	}
	public int optNagle (int connId, boolean flag) {
		int iflag = flag? 1: 0;
		return optSvrNagle (this.classIndex, connId, iflag);
	}
	public int optKeepalive (int connId, boolean flag) {
		int iflag = flag? 1: 0;
		return optSvrKeepalive (this.classIndex, connId, iflag);
	}
	public int optLinger (int connId, boolean onoff, int lingerSec) {
		int ionoff = onoff? 1: 0;
		return optSvrLinger (this.classIndex, connId, ionoff, lingerSec);
	}

	public int setIdleTimeout (int connId, int timeoutSec) {
		return setSvrIdleTimeout (this.classIndex, connId, timeoutSec);
	}

	public int close (int connId) {
		return closeSvr (this.classIndex, connId);
	}

	/**
	 * thrIndex goes to native code unchanged, so callers can run separate select loops, each with
	 * its own index.
	 */
	public int[] select (int thrIndex, int timeoutMilli) {
		return selectSvr (this.classIndex, thrIndex, timeoutMilli);
	}

	public int write (int connId, byte[] dataBuf) {
		return writeSvr (this.classIndex, connId, dataBuf);
	}

	/**
	 * Unlike the agent's peek, this asks native code whether size bytes are waiting.
	 */
	public boolean peep (int connId, int size) {
		return peepSvr (this.classIndex, connId, size);
	}

	public byte[] read (int connId) {
		return readSvr (this.classIndex, connId);
	}

	/**
	 * Returns 0 without native work, as does closeChannelFromBridge.
	 */
	public int openChannelFromBridge (int connId) {
		return 0;
	}
	public int closeChannelFromBridge (int connId) {
		return 0;
	}
	public void receivDataFromBridge (int connId, byte[] data, int size) {
	}

	private native void bridgeJniCallback();

	/**
	 * Passes control to native code through bridgeJniCallback.
	 */
	public void bridge () {
		bridgeJniCallback ();
	}
	
	/**
	 * Adds a fixed 100, so 5 yields 105.
	 */
	public int callbackAverage (int value) {
		return value + 100;
	}

	// Access to a static Java object (e.g. System.out)
	// from a native thread is only possible if the native
	// thread is attached to the Java VM via JNI. 
	public void runTest_MultiThreaded (int numberOfTests) {
		// Each round sleeps 50 ms, so n rounds take at least n times 50 ms. An interruption is
		// printed and the loop continues, because catching the exception clears the thread's
		// interrupt status.
		for (int i = 0; i < numberOfTests; ++i) {
			CallbackMultiThread ();
			try {
				Thread.sleep (50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Static hooks with empty bodies; calling them has no effect.
	 */
	static void javaCallback (long nativeThread) { }
	static void bridgeCallback (long ival) { }

}
