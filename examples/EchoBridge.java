/*
 * Runs an echo server and its client in one process: the BridgeListener subclass listens on the
 * given port, its bridge loop runs on a second thread, and a BridgeAgent then sends each remaining
 * argument and prints the reply, because receivDataFromBridge writes every received buffer back on
 * its connection.
 */
import etta.net.sock.BridgeAgent;
import etta.net.sock.BridgeListener;

/**
 * Echoes through bridge () what a BridgeAgent sends:
 * java -Djava.library.path=target -cp target/classes examples/EchoBridge.java PORT WORD...
 */
public class EchoBridge extends BridgeListener {
	public void receivDataFromBridge (int connId, byte[] data, int size) {
		write (connId, data);
	}

	public static void main (String[] args) throws Exception {
		int port = Integer.parseInt (args[0]);
		EchoBridge server = new EchoBridge ();
		if (server.open (port) < 0)
			throw new IllegalStateException ("cannot listen on " + port);
		// bridge runs on its own thread so main can act as the client, and the join below relies
		// on it returning after server.close.
		Thread bridge = new Thread (server::bridge);
		bridge.start ();
		BridgeAgent agent = new BridgeAgent ();
		int connId = agent.connect ("127.0.0.1", port, 2000);
		for (int i = 1; i < args.length; i++) {
			agent.write (connId, args[i].getBytes ());
			System.out.println ("echo: " + new String (agent.read (connId)));
		}
		agent.close (connId);
		server.close ();
		bridge.join ();
	}
}
