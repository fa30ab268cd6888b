/*
 * Exercises BridgeListener and BridgeAgent over loopback, each test on its own port so listeners
 * never collide. It covers the plain and Shs modes, single-connection and group agents, per-worker
 * select, idle and alive timers, socket options, and the bridge callback loop. Most calls report
 * failure as -1 or null rather than throwing, and the asserts pin those codes. The @After close of
 * both ends runs even when a test fails early, freeing the port for the next run.
 */
package etta.net.sock;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.*;
import org.junit.rules.Timeout;

public class BridgeTest {
	static final String HOST = "127.0.0.1";
	/**
	 * JUnit builds a new instance for each test, so every test starts with an unopened listener
	 * and agent.
	 */
	BridgeListener svr = new BridgeListener ();
	BridgeAgent agent = new BridgeAgent ();
	@Rule
	public Timeout timeout = Timeout.seconds (10);

	@After
	public void closeAll () {
		agent.close ();
		svr.close ();
	}

	/**
	 * Fails unless exactly one pending connection is accepted within 2000 ms, returning its
	 * server-side id.
	 */
	int acceptOne () {
		int [] got = svr.accept (2000);
		assertEquals (1, got.length);
		return got [0];
	}

	@Test
	public void singleAgentTalksBothWaysAndIsLogged () throws Exception {
		Path log = Files.createTempFile ("sock", ".log");
		// The log is written from this point on, and the final loop expects each event word with a
		// space on both sides.
		assertEquals (0, svr.conductLog (log.toString ()));
		svr.setPort (47101);
		assertTrue (svr.open () >= 0);
		// A second listener on a port already held is refused with -1.
		assertEquals (-1, new BridgeListener ().open (47101));
		// connect gives the agent-side id c and accept gives the server-side id s, and each side
		// needs its own id.
		int c = agent.connect (HOST, 47101, 2000), s = acceptOne ();
		assertEquals (5, agent.write (c, "hello".getBytes ()));
		// Worker 0 with a 2000 ms wait reports only s, the one connection holding data.
		assertArrayEquals (new int [] {s}, svr.select (0, 2000));
		assertEquals ("hello", new String (svr.read (s)));
		assertEquals (4, svr.write (s, "back".getBytes ()));
		assertArrayEquals (new int [] {c}, agent.getReadSets (c, 2000));
		assertEquals ("back", new String (agent.read (c)));
		assertEquals (0, svr.close (s));
		// A second close of the same id fails, and the agent then reads null for the closed peer.
		assertEquals (-1, svr.close (s));
		assertNull (agent.read (c));
		assertEquals (0, agent.close (c));
		// A refused port and an unresolvable host both return -1, and they supply the "connect
		// failed" entry checked below.
		assertEquals (-1, agent.connect (HOST, 47199, 1000));
		assertEquals (-1, agent.connect ("no.such.host", 47101, 1000));
		assertEquals (0, svr.close ());
		String text = Files.readString (log);
		for (String what : new String [] {"open", "connect", "accept", "close", "connect failed", "shutdown"})
			assertTrue (what, text.contains (" " + what + " "));
	}

	@Test
	public void groupAgentGetsOnlyReadyConnections () {
		svr.open (47102);
		// After open the agent works as a group, so getReadSets without an id lists only
		// connections with data: here c2 but not c1.
		assertTrue (agent.open () >= 0);
		int c1 = agent.connect (HOST, 47102, 2000), c2 = agent.connect (HOST, 47102, 2000);
		int [] s = svr.accept (2000);
		assertEquals (2, s.length);
		svr.write (s [1], "two".getBytes ());
		assertArrayEquals (new int [] {c2}, agent.getReadSets (2000));
		assertEquals ("two", new String (agent.read (c2)));
		// Once c2 is drained nothing is ready, giving an empty array, whereas after close the
		// group gives null and old ids fail.
		assertEquals (0, agent.getReadSets (100).length);
		assertEquals (0, agent.close ());
		assertNull (agent.getReadSets (100));
		assertEquals (-1, agent.write (c1, "x".getBytes ()));
	}

	@Test
	public void shsKeepsMessagesWholeAndPeepTakesNothing () {
		svr.openShs (47103);
		assertTrue (agent.openShs () >= 0);
		int c = agent.connect (HOST, 47103, 2000), s = acceptOne ();
		assertEquals (3, agent.write (c, "one".getBytes ()));
		agent.write (c, "three".getBytes ());
		svr.select (0, 2000);
		// Eight payload bytes were sent, yet 16 pass and 17 fail, and the reads after still return
		// both messages whole and in order, so peep consumes nothing.
		assertTrue (svr.peep (s, 16));
		assertFalse (svr.peep (s, 17));
		assertEquals ("one", new String (svr.read (s)));
		assertEquals ("three", new String (svr.read (s)));
		svr.write (s, "reply".getBytes ());
		assertEquals ("reply", new String (agent.read (c)));
	}

	@Test
	public void selectHandsAConnectionToOneWorker () {
		svr.open (47104);
		int c = agent.connect (HOST, 47104, 2000), s = acceptOne ();
		agent.write (c, "a".getBytes ());
		assertArrayEquals (new int [] {s}, svr.select (1, 2000));
		// Worker 2 sees nothing because s is tied to worker 1, which is handed s again since its
		// data is still unread; a negative worker gets null.
		assertEquals (0, svr.select (2, 100).length);
		assertArrayEquals (new int [] {s}, svr.select (1, 100));
		assertNull (svr.select (-1, 100));
	}

	@Test
	public void idleTimeoutsEndQuietConnections () {
		svr.open (47105);
		int c = agent.connect (HOST, 47105, 2000), s = acceptOne ();
		// The loop spins until the timer ends the quiet connection, which then reads as null.
		assertEquals (0, agent.markdleTimeout (c, 1));
		while (agent.getReadSets (c, 1000).length == 0)
			;
		assertNull (agent.read (c));
		svr.close (s);
		// Set before the next connect, so the connection accepted below is ended by the server
		// side in the same way.
		assertEquals (0, svr.markIdleTimeout (1));
		agent.connect (HOST, 47105, 2000);
		s = acceptOne ();
		while (svr.select (0, 1000).length == 0)
			;
		assertNull (svr.read (s));
	}

	@Test
	public void groupAgentSendsAlivePacketWhenQuiet () {
		svr.open (47106);
		agent.open ();
		assertEquals (0, agent.markAlivePacket ("ping".getBytes ()));
		assertEquals (0, agent.markAliveTimeout (1));
		agent.connect (HOST, 47106, 2000);
		int s = acceptOne ();
		// Each getReadSets call lets the quiet group send its alive packet, and the loop stops
		// once its four bytes arrive.
		while (!svr.peep (s, 4))
			agent.getReadSets (1000);
		assertEquals ("ping", new String (svr.read (s)));
	}

	@Test
	public void optionsNeedAnOpenConnection () {
		svr.open (47107);
		int c = agent.connect (HOST, 47107, 2000), s = acceptOne ();
		assertEquals (0, agent.optBlocking (c, false));
		// In non-blocking mode a read with no data gives an empty array, not null.
		assertEquals (0, agent.read (c).length);
		assertEquals (0, agent.optSendbufSize (c, 8192) | agent.optRecvbufSize (c, 8192) | agent.optNagle (c, false)
			| agent.optKeepalive (c, true) | agent.optLinger (c, true, 1));
		assertEquals (0, svr.optBlocking (s, false) | svr.optSendbufSize (s, 8192) | svr.optRecvbufSize (s, 8192)
			| svr.optNagle (s, false) | svr.optKeepalive (s, true) | svr.optLinger (s, true, 1));
		// Each call must return -1 for the & to equal -1: an id from the other side or an unknown
		// id is refused.
		assertEquals (-1, agent.optBlocking (s, true) & svr.optNagle (c, true) & svr.optLinger (9999, true, 1));
	}

	@Test
	public void bridgeCallsOpenReceiveAndCloseUntilClosed () throws Exception {
		// StringBuffer is synchronized, since the bridge thread appends while this thread polls
		// it.
		StringBuffer calls = new StringBuffer ();
		BridgeListener bridged = new BridgeListener () {
			public int openChannelFromBridge (int connId) {
				calls.append ("open ");
				return 0;
			}
			public void receivDataFromBridge (int connId, byte [] data, int size) {
				calls.append (new String (data, 0, size) + " ");
			}
			public int closeChannelFromBridge (int connId) {
				calls.append ("close");
				return 0;
			}
		};
		bridged.openShs (47108);
		Thread bridge = new Thread (bridged::bridge);
		bridge.start ();
		agent.openShs ();
		int c = agent.connect (HOST, 47108, 2000);
		agent.write (c, "a".getBytes ());
		agent.write (c, "b".getBytes ());
		agent.close (c);
		// Waits for the close callback, then checks that open, each message and close came in that
		// exact order.
		while (!calls.toString ().endsWith ("close"))
			Thread.sleep (10);
		assertEquals ("open a b close", calls.toString ());
		bridged.close ();
		bridge.join ();
	}
}
