/*
 * Wraps the native "SockBridge" library for the client side, turning most public calls into a
 * native call that takes the stored handle index and returns the native result unchanged. The
 * object starts in single mode with index -1. A successful open or openShs stores the returned
 * index and switches to group mode. From then on, connect, write and read pick the group native
 * variants instead of the single ones. getReadSets and the idle-timeout setters choose their
 * variant by which overload is called, not by mode.
 */
package etta.net.sock;

public class BridgeAgent {
	/**
	 * These values are held in opType: group is set only by a successful open or openShs, and
	 * single is the starting mode.
	 */
	private static final int opTypeGroup = 1;
	private static final int opTypeSingle = 2;
	/**
	 * The handle from the native open calls, passed first to every native call that takes one; it
	 * stays -1 until an open succeeds.
	 */
	private int classIndex;
	private int opType = opTypeSingle;
	private String ipaddr;
	private int port;

	static{
		// Runs once at class initialization; if the library cannot be found, loading the class
		// throws UnsatisfiedLinkError.
		System.loadLibrary("SockBridge");
	}

	private native int  prepareLog (String logFileName);
	private native int  openAgent ();
	private native int  openAgentShs ();
	private native int  shutdownAgent (int classIndex);
	private native int  optAgentBlocking (int classIndex, int connId, int flag);
	private native int  optAgentSendbufSize (int classIndex, int connId, int size);
	private native int  optAgentRecvbufSize (int classIndex, int connId, int size);
	private native int  optAgentNagle (int classIndex, int connId, int flag);
	private native int  optAgentKeepalive (int classIndex, int connId, int flag);
	private native int  optAgentLinger (int classIndex, int connId, int onoff, int lingerSec);
	private native int  closeAgent (int classIndex, int connId);
	private native int  connectAgent (int classIndex, String ipaddr, int port, int timeoutMilli);
	private native int  setAgentIdleTimeout (int classIndex, int timeoutSec);
	private native int  setAlivePacket (int classIndex, byte[] aliveData);
	private native int  setAliveTimeout (int classIndex, int timeoutSec);
	private native int[] selectAgent (int classIndex, int timeoutMilli);
	private native byte[] readAgent (int classIndex, int connId);
	private native int  writeAgent (int classIndex, int connId, byte[] dataBuf);
	private native boolean peepAgent (int classIndex, int connId, int size);

	private native int 	connectAgentSingle (int classIndex, String ipaddr, int port, int timeoutMilli);
	private native int 	setAgentSingleIdleTimeout (int classIndex, int connId, int timeoutSec);
	private native int[] 	selectAgentSingle (int classIndex, int connId, int timeoutMilli);
	private native byte[] 	readAgentSingle (int classIndex, int connId);
	private native int 	writeAgentSingle (int classIndex, int connId, byte[] dataBuf);

	/**
	 * Lets a caller connect without open; the single native calls then receive -1 as the handle.
	 */
	public BridgeAgent () {
		classIndex = -1;
		opType = opTypeSingle;
	}

	public int conductLog (String logFileName) {
		return prepareLog (logFileName);
	}

	/**
	 * A negative result is returned as is and leaves classIndex and opType alone. For example, a
	 * result of 3 sets classIndex to 3 and group mode, while -1 keeps single mode.
	 */
	public int open () {
		int index = openAgent ();
		if (index >= 0) {
			classIndex = index;
			opType = opTypeGroup;
		}
		return index;
	}

	public int openShs () {
		int index = openAgentShs ();
		if (index >= 0) {
			classIndex = index;
			opType = opTypeGroup;
		}
		return index;
	}

	/**
	 * Ends the whole handle rather than one connection; before any successful open it sends -1.
	 */
	public int close () {
		return shutdownAgent (classIndex);
	}

	public int markIdleTimeout (int timeoutSec) {
		return setAgentIdleTimeout (classIndex, timeoutSec);
	}
	/**
	 * Always uses the single-mode native setter for one connection, whatever opType holds.
	 */
	public int markdleTimeout (int connId, int timeoutSec) {
		return setAgentSingleIdleTimeout (classIndex, connId, timeoutSec);
	}
	public int markAlivePacket (byte [] aliveData) {
		return setAlivePacket (classIndex, aliveData);
	}
	public int markAliveTimeout(int timeoutSec) {
		return setAliveTimeout (classIndex, timeoutSec);
	}

	public int optBlocking (int connId, boolean flag) {
		// Boolean options reach native code as 1 for true and 0 for false.
		int iflag = flag? 1: 0;
		return optAgentBlocking (classIndex, connId, iflag);
	}
	public int optSendbufSize (int connId, int size) {
		return optAgentSendbufSize (classIndex, connId, size);
	}
	public int optRecvbufSize (int connId, int size) {
		return optAgentRecvbufSize (classIndex, connId, size);
	}
	public int optNagle (int connId, boolean flag) {
		int iflag = flag? 1: 0;
		return optAgentNagle (classIndex, connId, iflag);
	}
	public int optKeepalive (int connId, boolean flag) {
		int iflag = flag? 1: 0;
		return optAgentKeepalive (classIndex, connId, iflag);
	}
	public int optLinger (int connId, boolean onoff, int lingerSec) {
		int ionoff = onoff? 1: 0;
		return optAgentLinger (classIndex, connId, ionoff, lingerSec);
	}

	public int close (int connId) {
		return closeAgent (classIndex, connId);
	}
	/**
	 * The mode decides the native variant: in single mode the result comes from
	 * connectAgentSingle, otherwise from connectAgent.
	 */
	public int connect (String ipaddr, int port, int timeoutMilli) {
		if (opType == opTypeSingle)
			return connectAgentSingle (classIndex, ipaddr, port, timeoutMilli);
		else
			return connectAgent (classIndex, ipaddr, port, timeoutMilli);
	}
	/**
	 * Group select over all connections under the handle.
	 */
	public int [] getReadSets (int timeoutMilli) {
		return selectAgent (classIndex, timeoutMilli);
	}

	/**
	 * Single-mode select limited to one connection.
	 */
	public int [] getReadSets (int connid, int timeoutMilli) {
		return selectAgentSingle (classIndex, connid, timeoutMilli);
	}

	public int write (int connId, byte[] dataBuf) {
		if (opType == opTypeSingle)
			return writeAgentSingle (classIndex, connId, dataBuf);
		else
			return writeAgent (classIndex, connId, dataBuf);
	}

	//Always reports that no data is ready
	public boolean peek (int connId) {
		return false;
	}

	/**
	 * The mode decides the native reader, matching the one connect used.
	 */
	public byte[] read (int connId) {
		if (opType == opTypeSingle)
			return readAgentSingle (classIndex, connId);
		else
			return readAgent (classIndex, connId);
	}

}
