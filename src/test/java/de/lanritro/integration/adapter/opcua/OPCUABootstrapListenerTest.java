/*
 * Checks that stopping the host closes the OPC UA session opened by a Subscribe call. Before
 * X4Host.stop the server on port 4840 must hold exactly one session, and right after it none, so
 * the session has to be closed before stop returns. The server is shut down in finally.
 */
package de.lanritro.integration.adapter.opcua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.lanritro.x4.server.X4Host;

import java.io.File;

import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.junit.Test;

import standin.OpcUaServerStandIn;

public class OPCUABootstrapListenerTest {

	@Test
	public void shutdownDisconnectsTheSubscribers() throws Exception {
		OpcUaServer server = OpcUaServerStandIn.start(4840);
		try {
			X4Host.start(new File("X4DB"), "Demo");
			String out = X4Host.call("OPCUASubscriberAdapter Subscribe examples/opcua-subscriptions.xml url=opc.tcp://localhost:4840/standin"
					+ " process=x4db://0/Demo/ReceiveMessage clientAlias=5b1e3c2a-9d4f-4e6a-8b7c-0a1b2c3d4e5f");
			assertTrue(out, out.endsWith("status: OK"));
			assertEquals(1, server.getSessionManager().getAllSessions().size());

			X4Host.stop();

			assertEquals(0, server.getSessionManager().getAllSessions().size());
		} finally {
			server.shutdown();
		}
	}
}
