package de.lanritro.integration.adapter.opcua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.lanritro.integration.adapter.ProcessRuns;
import de.lanritro.x4.server.X4Host;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.OpcUaServerStandIn;

public class OPCUASubscriberAdapterTest {

	private static final String URL = " url=opc.tcp://localhost:4840/standin process=x4db://0/Demo/ReceiveMessage";
	/**
	 * Event subscription on numeric node 2253 in namespace 0 with a Message field and a Severity
	 * filter. The %d is filled by String.format with the lowest severity that passes
	 * GREATER_THAN_OR_EQUALS.
	 */
	private static final String EVENT = "<Subscription type=\"EVENT\" nodeIndex=\"0\" nodeIdentifier=\"2253\" nodeIdentifierType=\"Numeric\">"
			+ "<Field name=\"Message\"/><Field name=\"Severity\"><Operand>GREATER_THAN_OR_EQUALS</Operand><Literal>%d</Literal></Field>"
			+ "</Subscription>";

	private static OpcUaServer server;

	@BeforeClass
	public static void start() throws Exception {
		ProcessRuns.capture();
		server = OpcUaServerStandIn.start(4840);
		X4Host.start(new File("X4DB"), "Demo");
	}

	@AfterClass
	public static void stop() {
		server.shutdown();
	}

	@Test
	public void dataChangesEventsAndAliveEventsReachTheProcessUntilUnSubscribe() throws Exception {
		String alias = " clientAlias=5b1e3c2a-9d4f-4e6a-8b7c-0a1b2c3d4e5f";
		assertOk(X4Host.call("OPCUASubscriberAdapter Subscribe examples/opcua-subscriptions.xml" + URL + alias));
		// The subscription must produce ON_AFTER_CREATE alive events before any value is written.
		assertTrue(ProcessRuns.awaitPrinted("<AliveEvents type=\"ON_AFTER_CREATE\"", 2));

		write("4711");

		// A single write of 4711 must reach the process both as a data change on ns=2;s=Int32 and
		// as an event whose Message field names the written value.
		assertTrue(ProcessRuns.awaitPrinted("<value>4711</value>", 1));
		assertTrue(ProcessRuns.awaitPrinted("<Field fieldName=\"Message\">Int32 written: 4711</Field>", 1));
		assertTrue(ProcessRuns.printed(), ProcessRuns.printed().contains("<Message type=\"DATA_CHANGE\">\n    <Node nodeId=\"ns=2;s=Int32\"/>"));

		// After UnSubscribe the test waits 500 ms, writes 4712 and waits 1500 ms more. If 4712 is
		// absent from the output, nothing was delivered after the subscription ended.
		assertOk(X4Host.call("OPCUASubscriberAdapter UnSubscribe -" + URL + alias));
		Thread.sleep(500);
		write("4712");
		Thread.sleep(1500);
		assertFalse(ProcessRuns.printed(), ProcessRuns.printed().contains("4712"));
	}

	@Test
	public void eventsOutsideTheWhereClauseAreNotDelivered() throws Exception {
		// Two subscriptions under separate aliases take severities of at least 600 and at least
		// 100. The event raised by writing 51 must arrive exactly once, so it passes one filter
		// and is dropped by the other.
		assertOk(X4Host.call("OPCUASubscriberAdapter Subscribe " + subscriptions(String.format(EVENT, 600)) + URL
				+ " clientAlias=0d6c7c1e-2f3a-4b5c-9d8e-7f6a5b4c3d21"));
		assertOk(X4Host.call("OPCUASubscriberAdapter Subscribe " + subscriptions(String.format(EVENT, 100)) + URL
				+ " clientAlias=0d6c7c1e-2f3a-4b5c-9d8e-7f6a5b4c3d22"));

		write("51");

		assertTrue(ProcessRuns.awaitPrinted("Int32 written: 51", 1));
		// The extra second gives a second delivery time to arrive. An equal first and last index
		// means the text occurs exactly once.
		Thread.sleep(1000);
		String printed = ProcessRuns.printed();
		assertEquals(printed, printed.indexOf("Int32 written: 51"), printed.lastIndexOf("Int32 written: 51"));
	}

	@Test
	public void aMissingNodeRejectsTheBatch() throws Exception {
		// Both nodes are in one batch and the second does not exist. The whole call fails, and per
		// the message not even the existing Double node is subscribed.
		String out = X4Host.call("OPCUASubscriberAdapter Subscribe " + subscriptions(
				"<Subscription type=\"DATA_CHANGE\" nodeIndex=\"2\" nodeIdentifier=\"Double\" nodeIdentifierType=\"String\"/>"
				+ "<Subscription type=\"DATA_CHANGE\" nodeIndex=\"2\" nodeIdentifier=\"Missing\" nodeIdentifierType=\"String\"/>")
				+ URL + " clientAlias=7c9e6679-7425-40de-944b-e07fc1f90ae7");

		assertTrue(out, out.contains("Could not subscribe to node [ ns=2;s=Missing ]. Please check that the node exists"));
		assertTrue(out, out.contains("No nodes were subscribed to yet."));
		assertTrue(out, out.endsWith("status: ERROR (1)"));
	}

	@Test
	public void aliasesThatAreNoUuidOrUnknownAreRefused() {
		String notUuid = X4Host.call("OPCUASubscriberAdapter Subscribe examples/opcua-subscriptions.xml" + URL + " clientAlias=plant");
		assertTrue(notUuid, notUuid.contains("Invalid UUID string: plant"));
		assertTrue(notUuid, notUuid.endsWith("status: ERROR (1)"));

		String unknown = X4Host.call("OPCUASubscriberAdapter UnSubscribe -" + URL + " clientAlias=9f8e7d6c-5b4a-4392-8170-6f5e4d3c2b1a");
		assertTrue(unknown, unknown.contains("The client alias 9f8e7d6c-5b4a-4392-8170-6f5e4d3c2b1a does not exist."));
	}

	/**
	 * Writes value to the Int32 node (namespace 2, attributeId 13) through a temporary Nodes file.
	 * This write raises the data changes and events that the tests wait for.
	 */
	private static void write(String value) throws Exception {
		Path file = Files.createTempFile("opcua", ".xml");
		Files.writeString(file, "<Nodes><Node nodeIdentifierType=\"String\" nodeIdentifier=\"Int32\" nodeIndex=\"2\" attributeId=\"13\">"
				+ value + "</Node></Nodes>");
		assertOk(X4Host.call("OpcUaClientAdapter Write " + file + " url=opc.tcp://localhost:4840/standin"));
	}

	private static String subscriptions(String subscriptions) throws Exception {
		Path file = Files.createTempFile("opcua", ".xml");
		Files.writeString(file, "<Subscriptions>" + subscriptions + "</Subscriptions>");
		return file.toString();
	}

	private static void assertOk(String out) {
		assertTrue(out, out.endsWith("status: OK"));
	}
}
