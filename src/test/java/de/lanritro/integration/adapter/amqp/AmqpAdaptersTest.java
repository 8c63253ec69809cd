/*
 * Runs the AMQP publisher and subscriber adapters end to end against an embedded ActiveMQ Artemis
 * broker on port 5672 and the host with the Demo project. It also checks ConfigParser directly.
 * Each adapter call goes through X4Host.call and is judged by the status line that ends its
 * output. Deliveries show up as the ReceiveMessage process's input in the ProcessRuns buffer,
 * which all tests share, so each test looks for text that only it produces.
 */
package de.lanritro.integration.adapter.amqp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.lanritro.integration.adapter.ProcessRuns;
import de.lanritro.integration.adapter.amqp.listener.ConfigParser;
import de.lanritro.integration.adapter.amqp.listener.LinkConfiguration;
import de.lanritro.x4.server.X4Host;
import de.lanritro.x4.server.project.ProjectExplorer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.AmqpBrokerStandIn;

public class AmqpAdaptersTest
{
	private static final String PROCESS = " process=x4db://0/Demo/ReceiveMessage";

	private static EmbeddedActiveMQ broker;

	@BeforeClass
	public static void start() throws Exception
	{
		// Runs first so that all later output already goes into the buffer.
		ProcessRuns.capture();
		broker = AmqpBrokerStandIn.start(5672);
		X4Host.start(new File("X4DB"), "Demo");
	}

	@AfterClass
	public static void stop() throws Exception
	{
		broker.stop();
	}

	@Test
	public void storedConfigurationCarriesTypedMessagesToTheProcessUntilUnsubscribe() throws Exception
	{
		assertOk(X4Host.call("AmqpSubscriberAdapter Subscribe - storedConfig=local" + PROCESS));
		assertOk(X4Host.call("AmqpPublisherAdapter Publish examples/amqp-messages.xml storedConfig=local"));

		// Only this text is awaited; the checks after it assume the rest of the same message was
		// printed by then.
		assertTrue(ProcessRuns.awaitPrinted("<Value type=\"double\" value=\"21.5\"/>", 1));
		String printed = ProcessRuns.printed();
		assertTrue(printed, printed.contains("<Element type=\"string\" value=\"pump started\"/>"));
		assertTrue(printed, printed.contains("<Element type=\"list\">"));
		assertTrue(printed, printed.contains("<Element type=\"int\" value=\"7\"/>"));
		assertTrue(printed, printed.contains("<Key type=\"string\" value=\"temperature\"/>"));

		assertOk(X4Host.call("AmqpSubscriberAdapter Unsubscribe - storedConfig=local"));
		assertOk(X4Host.call("AmqpPublisherAdapter Publish examples/amqp-messages.xml storedConfig=local"));
		Thread.sleep(1500);
		printed = ProcessRuns.printed();
		// After unsubscribing, the second publish must not reach the process. indexOf equal to
		// lastIndexOf means "pump started" appears exactly once, from the first delivery, and the
		// 1.5-second sleep gives a stray delivery time to show up.
		assertEquals(printed, printed.indexOf("pump started"), printed.lastIndexOf("pump started"));
	}

	@Test
	public void adapterParametersPublishAndSubscribeAndMalformedMessagesAreDropped() throws Exception
	{
		// Everything the stored configuration would supply is passed as parameters here, including
		// a SASL login, a container id and qos=1.
		assertOk(X4Host.call("AmqpSubscriberAdapter Subscribe - host=localhost port=5672 username=x4 password=x4"
				+ " queue=plant.parameters container=x4-parameters useSasl=true qos=1" + PROCESS));

		// The second message holds an INT element with no value inside a list. That whole message
		// is expected to be dropped, not just the element, while the first message still arrives.
		assertOk(X4Host.call("AmqpPublisherAdapter Publish " + input("<Message><Element type=\"STRING\" value=\"kept\"/></Message>"
				+ "<Message><Element type=\"LIST\"><Element type=\"STRING\" value=\"dropped\"/><Element type=\"INT\"/></Element></Message>")
				+ " host=localhost port=5672 queue=plant.parameters priority=4 ttl=60000"));

		assertTrue(ProcessRuns.awaitPrinted("<Element type=\"string\" value=\"kept\"/>", 1));
		// The extra wait gives the second message time to arrive if it were going to, since both
		// messages are published in one call.
		Thread.sleep(500);
		assertFalse(ProcessRuns.printed(), ProcessRuns.printed().contains("dropped"));
	}

	@Test
	public void simpleTypesKeepTheirValues() throws Exception
	{
		String queue = " host=localhost port=5672 queue=plant.types";
		assertOk(X4Host.call("AmqpSubscriberAdapter Subscribe -" + queue + " username=x4 password=x4 useSasl=true qos=1 container=x4-types" + PROCESS));

		// Each value sits at an edge of its type: a negative decimal with a trailing zero, a
		// punctuation char, a ubyte above 127 and the largest ulong, 2^64-1, which does not fit a
		// signed long.
		assertOk(X4Host.call("AmqpPublisherAdapter Publish " + input("<Message><Element type=\"LIST\">"
				+ "<Element type=\"DECIMAL128\" value=\"256\"/><Element type=\"DECIMAL128\" value=\"-1.50\"/>"
				+ "<Element type=\"CHAR\" value=\"A\"/><Element type=\"CHAR\" value=\"!\"/>"
				+ "<Element type=\"UBYTE\" value=\"200\"/><Element type=\"ULONG\" value=\"18446744073709551615\"/>"
				+ "</Element></Message>") + queue));

		assertTrue(ProcessRuns.awaitPrinted("<Element type=\"ulong\" value=\"18446744073709551615\"/>", 1));
		String printed = ProcessRuns.printed();
		assertTrue(printed, printed.contains("<Element type=\"decimal128\" value=\"256\"/>"));
		assertTrue(printed, printed.contains("<Element type=\"decimal128\" value=\"-1.50\"/>"));
		assertTrue(printed, printed.contains("<Element type=\"char\" value=\"A\"/>"));
		assertTrue(printed, printed.contains("<Element type=\"char\" value=\"!\"/>"));
		assertTrue(printed, printed.contains("<Element type=\"ubyte\" value=\"200\"/>"));
	}

	@Test
	public void missingParametersInvalidInputAndBadProcessUrlsAreRefused() throws Exception
	{
		// Each refused call must name its cause. The cases are: a publish with only host and port;
		// a subscribe that gives a queue but no login, container or qos; an INT element without a
		// value, which leaves no message; and process URLs that point to a missing process or use
		// a scheme other than x4db.
		assertRefused(X4Host.call("AmqpPublisherAdapter Publish examples/amqp-messages.xml host=localhost port=5672"),
				"RequiredAdapterParameterException: Required parameters are not informed");
		assertRefused(X4Host.call("AmqpSubscriberAdapter Subscribe - host=localhost port=5672 queue=q" + PROCESS),
				"RequiredAdapterParameterException: Required parameters are not informed");
		assertRefused(X4Host.call("AmqpPublisherAdapter Publish " + input("<Message><Element type=\"INT\"/></Message>")
				+ " storedConfig=local"), "Input should have at least one message informed");
		assertRefused(X4Host.call("AmqpSubscriberAdapter Subscribe - storedConfig=local process=x4db://0/Demo/Missing"),
				"RequiredAdapterParameterException: Error in process URL");
		assertRefused(X4Host.call("AmqpSubscriberAdapter Subscribe - storedConfig=local process=file:///Demo/ReceiveMessage"),
				"RequiredAdapterParameterException: Error in process URL");
	}

	@Test
	public void qosIsReadFromNamesAndNumbers() throws Exception
	{
		// Writes an amqpconfig.xml into a temporary project folder, with one AMQPConfig per case.
		// The entries differ only in their qos attribute, which the entry named missing leaves
		// out.
		Path folder = Files.createTempDirectory("amqp");
		StringBuilder config = new StringBuilder("<AmqpConfigs>");
		for (String[] entry : new String[][] {{"number", "qos=\"2\""}, {"name", "qos=\"exactly_once\""}, {"unknown", "qos=\"sometimes\""}, {"missing", ""}})
		{
			config.append("<AMQPConfig name=\"").append(entry[0]).append("\"><Server host=\"localhost\" port=\"5672\"/>")
					.append("<Client user=\"u\" password=\"p\"/><Queue name=\"q\" ").append(entry[1]).append("/></AMQPConfig>");
		}
		Files.writeString(folder.resolve("amqpconfig.xml"), config.append("</AmqpConfigs>"));

		Map<String, LinkConfiguration> links = ConfigParser.parse(new ProjectExplorer(folder.toFile()));

		// qos is read as a number or as a name, exactly_once giving 2; an unknown word falls back
		// to 1 and a missing attribute to 0.
		assertEquals(Integer.valueOf(2), links.get("number").getQos());
		assertEquals(Integer.valueOf(2), links.get("name").getQos());
		assertEquals(Integer.valueOf(1), links.get("unknown").getQos());
		assertEquals(Integer.valueOf(0), links.get("missing").getQos());
	}

	private static String input(String messages) throws Exception
	{
		// Wraps the given Message elements in a Messages root and returns the path of a temporary
		// file, which the publish call takes as its input.
		Path file = Files.createTempFile("amqp", ".xml");
		Files.writeString(file, "<Messages>" + messages + "</Messages>");
		return file.toString();
	}

	private static void assertOk(String out)
	{
		assertTrue(out, out.endsWith("status: OK"));
	}

	private static void assertRefused(String out, String message)
	{
		// Needs the expected message somewhere in the output and an ERROR (1) status at its very
		// end.
		assertTrue(out, out.contains(message));
		assertTrue(out, out.endsWith("status: ERROR (1)"));
	}
}
