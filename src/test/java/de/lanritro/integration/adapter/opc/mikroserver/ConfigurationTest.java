/*
 * Writes an opc.xml whose Connection names only a Host into folder 0 of a fresh temporary
 * repository and starts the host on it. It then checks that the configuration read from it keeps
 * the default clsId. The host is stopped in finally.
 */
package de.lanritro.integration.adapter.opc.mikroserver;

import static org.junit.Assert.assertEquals;

import de.lanritro.x4.server.X4Host;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ConfigurationTest {

	@Test
	public void connectionWithoutClsIdKeepsTheDefaultClassId() throws Exception {
		File repository = Files.createTempDirectory("x4db").toFile();
		File serverFolder = new File(repository, "0");
		serverFolder.mkdir();
		Files.writeString(new File(serverFolder, "opc.xml").toPath(),
				"<OPC><Connection><Host>localhost</Host></Connection><Group name=\"Line1\"><Item name=\"Random.Int2\"/></Group></OPC>");
		X4Host.start(repository, "Demo");
		try {
			assertEquals("3DA28330-68CB-11d2-9C65-0021A0020009", Configuration.readConfiguration().clsId);
		} finally {
			X4Host.stop();
		}
	}
}
