/*
 * Runs an Execute call on the X4DB repository and checks the copied order, the read group and the
 * OK status. The host is started once, before all tests of the class.
 */
package de.lanritro.integration.adapter.opc;

import static org.junit.Assert.assertTrue;

import de.lanritro.x4.server.X4Host;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

public class OpcAdapterTest {

	@BeforeClass
	public static void startHost() {
		X4Host.start(new File("X4DB"), "Demo");
	}

	@Test
	public void executeCopiesAndReadsGroupWithoutDcomServer() {
		String out = X4Host.call("OpcAdapter Execute examples/opc-execute.xml");

		assertTrue(out, out.contains("<copy><Order id=\"4711\">Pump</Order></copy>"));
		// no OPC DA server can be reached here: the group is answered without items
		assertTrue(out, out.contains("<read><Group name=\"Line1\"/></read>"));
		assertTrue(out, out.endsWith("status: OK"));
	}
}
