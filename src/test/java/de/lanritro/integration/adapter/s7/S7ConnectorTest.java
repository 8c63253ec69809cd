/*
 * Drives the S7 connector against an S7PlcStandIn on port 102, reached as host localhost, rack 0,
 * slot 2. Each call writes its XML input to a temporary file and passes it to X4Host.call as a
 * Read or Write. The tests check the round trip of the listed s7types, bit packing, connection
 * closing, dates under concurrent reads and error output.
 */
package de.lanritro.integration.adapter.s7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.lanritro.x4.server.X4Host;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
        // The three Bit fields share byte 4 of DB 2. true, false, true fill its first three bits
        // as 0b101, so the byte reads back as 5.
        call("Write", "<D dbnum=\"2\" offset=\"4\" bytes=\"1\"><a s7type=\"Bit\">true</a><b s7type=\"Bit\">false</b>"
                + "<c s7type=\"Bit\">true</c></D>");

        String read = call("Read", "<D dbnum=\"2\" offset=\"4\" bytes=\"1\"><v s7type=\"Byte\"/></D>");

        assertTrue(read, read.contains("<v s7type=\"Byte\">5</v>"));
    }

    @Test
    public void writeClosesItsConnection() throws Exception {
        call("Write", "<D dbnum=\"3\" offset=\"0\" bytes=\"1\"><v s7type=\"Byte\">1</v></D>");

        // Polls up to 50 times at 100 ms, about 5 seconds, for the connection threads to end after
        // the write has returned.
        for (int i = 0; i < 50 && openConnections() > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, openConnections());
    }

    @Test
    public void concurrentReadsKeepTheirDates() throws Exception {
        // Four readers, two per block, read DB 20 or DB 21, which each hold 50 Date fields of one
        // day. A correct read holds its day 50 times, so splitting on >day< gives 51 pieces; the
        // -1 limit keeps a trailing empty piece. Any other count means dates got mixed between
        // concurrent reads.
        String[] days = {"2024-03-01T00:00:00", "1999-12-31T00:00:00"};
        // %1$s lets one format argument fill all 50 fields. For reads that argument is empty.
        String fields = String.join("", Collections.nCopies(50, "<d s7type=\"Date\">%1$s</d>"));
        List<String> wrong = new CopyOnWriteArrayList<>();
        Thread[] readers = new Thread[4];
        for (int t = 0; t < readers.length; t++) {
            String block = "<D dbnum=\"" + (20 + t % 2) + "\" offset=\"0\" bytes=\"100\">" + fields + "</D>";
            String day = ">" + days[t % 2] + "<";
            // Both blocks are written on the main thread before any reader starts, so only the
            // reads run concurrently.
            call("Write", String.format(block, days[t % 2]));
            readers[t] = new Thread(() -> {
                for (int i = 0; i < 50; i++) {
                    try {
                        String out = call("Read", String.format(block, ""));
                        if (out.split(day, -1).length != 51) {
                            wrong.add(out);
                        }
                    } catch (IOException e) {
                        wrong.add(e.toString());
                    }
                }
            });
        }
        for (Thread reader : readers) {
            reader.start();
        }
        for (Thread reader : readers) {
            reader.join();
        }
        assertTrue(wrong.toString(), wrong.isEmpty());
    }

    @Test
    public void missingDbnumOrS7typeGivesErrorDocument() throws IOException {
        // A missing dbnum and a missing s7type come back as error text with status ERROR (1), not
        // as thrown exceptions.
        String noDbnum = call("Read", "<D offset=\"0\" bytes=\"2\"><v s7type=\"Integer\"/></D>");
        assertTrue(noDbnum, noDbnum.contains("NumberFormatException"));
        assertTrue(noDbnum, noDbnum.endsWith("status: ERROR (1)"));

        String noType = call("Read", "<D dbnum=\"1\" offset=\"0\" bytes=\"2\"><v/></D>");
        assertTrue(noType, noType.contains("NullPointerException"));
        assertTrue(noType, noType.endsWith("status: ERROR (1)"));
    }

    private static long openConnections() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("S7 PLC stand-in connection")).count();
    }

    private static String call(String operation, String input) throws IOException {
        Path file = Files.createTempFile("s7", ".xml");
        Files.writeString(file, input);
        return X4Host.call("S7Connector " + operation + " " + file + PLC);
    }
}
