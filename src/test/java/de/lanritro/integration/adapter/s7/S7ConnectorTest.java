package de.lanritro.integration.adapter.s7;

import static org.junit.Assert.assertTrue;

import de.lanritro.x4.server.X4Host;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.S7PlcStandIn;

public class S7ConnectorTest {

    private static final String PLC = " host=localhost rack=0 slot=2";

    private static S7PlcStandIn plc;

    @BeforeClass
    public static void start() throws IOException {
        X4Host.start(new File("X4DB"), "Demo");
        plc = new S7PlcStandIn(102);
    }

    @AfterClass
    public static void stop() throws IOException {
        plc.close();
    }

    @Test
    public void writtenValuesAreReadBack() {
        String written = X4Host.call("S7Connector Write examples/s7-write.xml" + PLC);
        assertTrue(written, written.endsWith("status: OK"));

        String read = X4Host.call("S7Connector Read examples/s7-read.xml" + PLC);

        assertTrue(read, read.endsWith("status: OK"));
        for (String value : new String[] {"<Speed s7type=\"Integer\">1500</Speed>", "<Counter s7type=\"Long\">70000</Counter>",
                "<Temperature s7type=\"Real\">21.5</Temperature>", "<Mode s7type=\"Byte\">3</Mode>",
                "<Code s7type=\"Array\" s7size=\"4\">AB12</Code>", "<Name s7type=\"String\" s7size=\"10\">Tank 7</Name>",
                "<Day s7type=\"Date\">2024-03-01T00:00:00</Day>", "<Stamp s7type=\"DateAndTime\">2024-03-01T12:30:45</Stamp>",
                "<Runtime s7type=\"Time\">3600000</Runtime>", "<Running s7type=\"Bit\">true</Running>",
                "<Alarm s7type=\"Bit\">false</Alarm>", "<Ready s7type=\"Bit\">true</Ready>"}) {
            assertTrue(value + " in " + read, read.contains(value));
        }
    }

    @Test
    public void consecutiveBitsPackIntoOneByte() throws IOException {
        call("Write", "<D dbnum=\"2\" offset=\"4\" bytes=\"1\"><a s7type=\"Bit\">true</a><b s7type=\"Bit\">false</b>"
                + "<c s7type=\"Bit\">true</c></D>");

        String read = call("Read", "<D dbnum=\"2\" offset=\"4\" bytes=\"1\"><v s7type=\"Byte\"/></D>");

        assertTrue(read, read.contains("<v s7type=\"Byte\">5</v>"));
    }

    @Test
    public void missingDbnumOrS7typeGivesErrorDocument() throws IOException {
        String noDbnum = call("Read", "<D offset=\"0\" bytes=\"2\"><v s7type=\"Integer\"/></D>");
        assertTrue(noDbnum, noDbnum.contains("NumberFormatException"));
        assertTrue(noDbnum, noDbnum.endsWith("status: ERROR (1)"));

        String noType = call("Read", "<D dbnum=\"1\" offset=\"0\" bytes=\"2\"><v/></D>");
        assertTrue(noType, noType.contains("NullPointerException"));
        assertTrue(noType, noType.endsWith("status: ERROR (1)"));
    }

    private static String call(String operation, String input) throws IOException {
        Path file = Files.createTempFile("s7", ".xml");
        Files.writeString(file, input);
        return X4Host.call("S7Connector " + operation + " " + file + PLC);
    }
}
