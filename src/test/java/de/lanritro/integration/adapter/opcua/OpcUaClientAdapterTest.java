/*
 * Exercises the OPC UA client adapter against a server on port 4840 that all tests share. It
 * covers server configuration, browsing, attribute ID names, reading and writing scalars and
 * arrays, history reads and error messages. Each test passes a command line to X4Host.call and
 * checks the returned text, which ends in a status line. Inputs are built as temporary Nodes files
 * by nodes. Written values stay on the shared server for later tests.
 */
package de.lanritro.integration.adapter.opcua;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.prosysopc.ua.client.UaClient;

import de.lanritro.x4.server.X4Host;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.OpcUaServerStandIn;

public class OpcUaClientAdapterTest {

	private static final String URL = " url=opc.tcp://localhost:4840/standin";
	/**
	 * History call without a date range. The tests append from, to, historyOption and intervale as
	 * each case needs.
	 */
	private static final String HISTORY = "OpcUaClientAdapter ReadHistory examples/opcua-history.xml" + URL;

	private static OpcUaServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = OpcUaServerStandIn.start(4840);
		X4Host.start(new File("X4DB"), "Demo");
	}

	@AfterClass
	public static void stop() {
		X4Host.stop();
		server.shutdown();
	}

	@Test
	public void serverConfigurationListsSecurityModesAndTokens() {
		String out = X4Host.call("OpcUaClientAdapter GetServerConfiguration -" + URL);

		assertTrue(out, out.contains("<Result><SecurityModes>NONE</SecurityModes><SecurityModes>BASIC256SHA256_SIGN</SecurityModes>"
				+ "<Tokens>Anonymous</Tokens><Tokens>UserName</Tokens></Result>"));
		assertTrue(out, out.endsWith("status: OK"));
	}

	@Test
	public void listNodesGivesASubNodePerReference() {
		// Browses the StandIn node in namespace 2. Each reference becomes a SubNode, the first
		// being Boolean and the last Temperature.
		String out = X4Host.call("OpcUaClientAdapter ListNodes -" + URL + " nodeIdentifierType=String nodeIdentifier=StandIn nodeIndex=2");

		assertTrue(out, out.contains("<Node nodeIdentifierType=\"String\" nodeIdentifier=\"StandIn\" nodeIndex=\"2\">"
				+ "<SubNode nodeIdentifierType=\"String\" nodeIdentifier=\"Boolean\" nodeIndex=\"2\"/>"));
		assertTrue(out, out.contains("<SubNode nodeIdentifierType=\"String\" nodeIdentifier=\"Temperature\" nodeIndex=\"2\"/></Node>"));
	}

	@Test
	public void attributeIdsOneToTwentyTwoHaveTheirNames() {
		// The attribute IDs map to their OPC UA names, from 1 NodeId over 13 Value to 22
		// UserExecutable.
		String out = X4Host.call("OpcUaClientAdapter ListNodesAttributesID -" + URL);

		assertTrue(out, out.contains("<Result><Attribute Value=\"1\">NodeId</Attribute>"));
		assertTrue(out, out.contains("<Attribute Value=\"13\">Value</Attribute>"));
		assertTrue(out, out.contains("<Attribute Value=\"22\">UserExecutable</Attribute></Result>"));
	}

	@Test
	public void readGivesEachValueWithItsStatus() {
		String out = X4Host.call("OpcUaClientAdapter Read examples/opcua-read.xml" + URL);

		assertTrue(out, out.contains("<Node statusCode=\"Good\" nodeIdentifierType=\"String\" nodeIdentifier=\"Boolean\" nodeIndex=\"2\">true</Node>"));
		assertTrue(out, out.contains("nodeIdentifier=\"Double\" nodeIndex=\"2\">3.5</Node>"));
	}

	@Test
	public void writtenScalarsAndArraysAreReadBackAndAnUnknownNodeFails() throws Exception {
		// Writes an Int32, a String, an Int32 array and an unknown node in one batch. The unknown
		// node gets its own Bad_NodeIdUnknown entry while the others are written, and the read
		// that follows returns the same values, the array again as [7, 8, 9].
		String written = X4Host.call("OpcUaClientAdapter Write " + nodes(
				"<Node nodeIdentifierType=\"String\" nodeIdentifier=\"Int32\" nodeIndex=\"2\" attributeId=\"13\">4711</Node>"
				+ "<Node nodeIdentifierType=\"String\" nodeIdentifier=\"String\" nodeIndex=\"2\" attributeId=\"13\">written</Node>"
				+ "<Node nodeIdentifierType=\"String\" nodeIdentifier=\"Int32Array\" nodeIndex=\"2\" attributeId=\"13\">[7, 8, 9]</Node>"
				+ "<Node nodeIdentifierType=\"String\" nodeIdentifier=\"Missing\" nodeIndex=\"2\" attributeId=\"13\">1</Node>") + URL);

		assertTrue(written, written.contains("nodeIdentifier=\"Int32Array\" nodeIndex=\"2\">Ok</Node>"));
		assertTrue(written, written.contains("<Node nodeIdentifier=\"Missing\" nodeIndex=\"2\">Node ns=2;s=Missing not found: Bad_NodeIdUnknown"));
		String read = X4Host.call("OpcUaClientAdapter Read " + nodes(
				"<Node nodeIdentifierType=\"String\" nodeIdentifier=\"Int32\" nodeIndex=\"2\" attributeId=\"13\"/>"
				+ "<Node nodeIdentifierType=\"String\" nodeIdentifier=\"String\" nodeIndex=\"2\" attributeId=\"13\"/>"
				+ "<Node nodeIdentifierType=\"String\" nodeIdentifier=\"Int32Array\" nodeIndex=\"2\" attributeId=\"13\"/>") + URL);
		assertTrue(read, read.contains("nodeIdentifier=\"Int32\" nodeIndex=\"2\">4711</Node>"));
		assertTrue(read, read.contains("nodeIdentifier=\"String\" nodeIndex=\"2\">written</Node>"));
		assertTrue(read, read.contains("nodeIdentifier=\"Int32Array\" nodeIndex=\"2\">[7, 8, 9]</Node>"));
	}

	@Test
	public void byteAndByteStringArraysTakeTheWholeByteRange() throws Exception {
		// A Byte array entry of 200 is accepted and read back unchanged. In a ByteString array a
		// [n] prefix gives the byte count of the hex that follows, so [2]0x0AFF reads back as the
		// signed Java bytes 10 and -1. The unprefixed 0x0C reads back as [12, 0].
		String written = X4Host.call("OpcUaClientAdapter Write " + nodes(
				"<Node nodeIdentifierType=\"String\" nodeIdentifier=\"ByteArray\" nodeIndex=\"2\" attributeId=\"13\">[7, 200]</Node>"
				+ "<Node nodeIdentifierType=\"String\" nodeIdentifier=\"ByteStringArray\" nodeIndex=\"2\" attributeId=\"13\">[[2]0x0AFF, 0x0C]</Node>") + URL);
		assertTrue(written, written.contains("nodeIdentifier=\"ByteArray\" nodeIndex=\"2\">Ok</Node>"));
		assertTrue(written, written.contains("nodeIdentifier=\"ByteStringArray\" nodeIndex=\"2\">Ok</Node>"));
		String read = X4Host.call("OpcUaClientAdapter Read " + nodes(
				"<Node nodeIdentifierType=\"String\" nodeIdentifier=\"ByteArray\" nodeIndex=\"2\" attributeId=\"13\"/>"
				+ "<Node nodeIdentifierType=\"String\" nodeIdentifier=\"ByteStringArray\" nodeIndex=\"2\" attributeId=\"13\"/>") + URL);
		assertTrue(read, read.contains("nodeIdentifier=\"ByteArray\" nodeIndex=\"2\">[7, 200]</Node>"));
		assertTrue(read, read.contains("nodeIdentifier=\"ByteStringArray\" nodeIndex=\"2\">[[10, -1], [12, 0]]</Node>"));

		// Declaring one byte but giving two makes only this node fail with Invalid value format.
		// The call as a whole still ends in status OK.
		String tooLong = X4Host.call("OpcUaClientAdapter Write " + nodes(
				"<Node nodeIdentifierType=\"String\" nodeIdentifier=\"ByteStringArray\" nodeIndex=\"2\" attributeId=\"13\">[[1]0x0A0B]</Node>") + URL);
		assertTrue(tooLong, tooLong.contains("nodeIdentifier=\"ByteStringArray\" nodeIndex=\"2\">XML Malformed - Invalid value format"));
		assertTrue(tooLong, tooLong.endsWith("status: OK"));
	}

	@Test
	public void historyGivesRawValuesValuesAtTimesAndAggregates() {
		// The raw read shows the Temperature history: 20.0, 21.0 and 22.0 at 10:00, 10:01 and
		// 10:02.
		String range = " from=\"2024-01-01 09:00:00\" to=\"2024-01-01 10:02:30\"";

		String raw = X4Host.call(HISTORY + range);
		assertTrue(raw, raw.contains("<Node nodeIndex=\"2\" nodeIdentifier=\"Temperature\"><EntryHistory time=\"2024-01-01 10:00:00\" "
				+ "statusCode=\"Good\">20.0</EntryHistory><EntryHistory time=\"2024-01-01 10:01:00\" statusCode=\"Good\">21.0</EntryHistory>"
				+ "<EntryHistory time=\"2024-01-01 10:02:00\" statusCode=\"Good\">22.0</EntryHistory></Node>"));

		// AT_TIMES at 10:02:30 gives 22.0, the value of the last sample before that time.
		String atTimes = X4Host.call(HISTORY + range + " historyOption=AT_TIMES");
		assertTrue(atTimes, atTimes.contains("<EntryHistory time=\"2024-01-01 10:02:30\" statusCode=\"Good\">22.0</EntryHistory></Node>"));

		// The 120-second intervals split 10:00 to 10:04 into two. The first averages the 10:00 and
		// 10:01 samples, (20.0 + 21.0) / 2 = 20.5, so the 10:02 sample belongs to the second
		// interval.
		String average = X4Host.call(HISTORY + " from=\"2024-01-01 10:00:00\" to=\"2024-01-01 10:04:00\" historyOption=AVERAGE intervale=120");
		assertTrue(average, average.contains("<EntryHistory time=\"2024-01-01 10:00:00\" statusCode=\"Good\">20.5</EntryHistory>"
				+ "<EntryHistory time=\"2024-01-01 10:02:00\" statusCode=\"Good\">22.5</EntryHistory></Node>"));

		// Starting at 09:58 puts the first interval before the first sample, so it comes back
		// empty with Bad_NoData. The interval from 10:00 again averages to 20.5.
		String noData = X4Host.call(HISTORY + " from=\"2024-01-01 09:58:00\" to=\"2024-01-01 10:02:00\" historyOption=AVERAGE intervale=120");
		assertTrue(noData, noData.contains("<EntryHistory time=\"2024-01-01 09:58:00\" statusCode=\"Bad_NoData\"></EntryHistory>"
				+ "<EntryHistory time=\"2024-01-01 10:00:00\" statusCode=\"Good\">20.5</EntryHistory></Node>"));
	}

	@Test
	public void historyRefusesAMissingOrReversedDateRange() {
		// A missing range and a from after to both give output that starts with the same refusal
		// message.
		String missing = X4Host.call(HISTORY);
		assertTrue(missing, missing.startsWith("Invalid values for history dates (from/to)"));
		assertTrue(missing, missing.endsWith("status: ERROR (1)"));

		String reversed = X4Host.call(HISTORY + " from=\"2024-01-01 12:00:00\" to=\"2024-01-01 11:00:00\"");
		assertTrue(reversed, reversed.startsWith("Invalid values for history dates (from/to)"));
	}

	@Test
	public void concurrentCallsWithTheSameParametersShareOneClient() throws Exception {
		// Two threads ask ClientConnections.INSTANCE at the same time for a client with the same
		// arguments, and both must receive the identical instance. This fails if each thread can
		// create its own client.
		UaClient[] clients = new UaClient[2];
		Thread[] threads = new Thread[clients.length];
		for (int i = 0; i < threads.length; i++) {
			int index = i;
			threads[i] = new Thread(() -> {
				try {
					clients[index] = ClientConnections.INSTANCE.getClient("opc.tcp://localhost:4840/standin", null, null, "NONE", true, 7, null);
				} catch (Exception e) {
					// An exception ends only its thread. It leaves a null entry, which
					// assertNotNull or assertSame then reject.
					throw new IllegalStateException(e);
				}
			});
			threads[i].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		assertNotNull(clients[0]);
		assertSame(clients[0], clients[1]);
	}

	@Test
	public void badNodeTypesUrlsAndLoginsGiveErrors() throws Exception {
		// Guid is refused as a nodeIdentifierType, and a URL that is not opc.tcp is refused. A
		// user name without a password gets a password prompt instead of a Result document.
		String guid = X4Host.call("OpcUaClientAdapter Read "
				+ nodes("<Node nodeIdentifierType=\"Guid\" nodeIdentifier=\"x\" nodeIndex=\"2\" attributeId=\"13\"/>") + URL);
		assertTrue(guid, guid.startsWith("XML Malformed -Attribute 'nodeIdentifierType' is not valid"));
		assertTrue(guid, guid.endsWith("status: ERROR (1)"));

		String http = X4Host.call("OpcUaClientAdapter ListNodesAttributesID - url=http://localhost:4840/standin");
		assertTrue(http, http.contains("Invalid URL, must be 'opc.tcp' format"));
		assertTrue(http, http.endsWith("status: ERROR (1)"));

		String user = X4Host.call("OpcUaClientAdapter ListNodesAttributesID -" + URL + " user=x4");
		assertTrue(user, user.startsWith("Enter password for user x4"));
		assertFalse(user, user.contains("<Result>"));
	}

	private static String nodes(String nodes) throws Exception {
		Path file = Files.createTempFile("opcua", ".xml");
		Files.writeString(file, "<Nodes>" + nodes + "</Nodes>");
		return file.toString();
	}
}
