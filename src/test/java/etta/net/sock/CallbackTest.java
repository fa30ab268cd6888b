/*
 * Redirects System.out into a buffer while two native multi-threaded callback runs execute, then
 * expects exactly two lines, each with the native-thread callback prefix. The finally block
 * restores the real stream even if a run throws.
 */
package etta.net.sock;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

public class CallbackTest {
	@Test(timeout = 10000)
	public void nativeThreadsCallJavaInOrder () {
		ByteArrayOutputStream out = new ByteArrayOutputStream ();
		PrintStream old = System.out;
		System.setOut (new PrintStream (out, true));
		try {
			new CallBackTest ().runTest_MultiThreaded (2);
			new BridgeListener ().runTest_MultiThreaded (2);
		} finally {
			System.setOut (old);
		}
		String [] lines = out.toString ().split ("\n");
		assertEquals (2, lines.length);
		for (String line : lines)
			assertTrue (line, line.startsWith ("Java callback: native thread: "));
	}
}
