/*
 * Checks the IEC61850 adapter's two requests against a server started from a fixed model on port
 * 10102. RequestServerModel returns the whole model. RequestServerNodes returns live values for
 * the nodes named in an input file, filtered by functional constraint. Each result is checked by
 * searching the output for expected fragments and reading its final status line.
 */
package de.lanritro.integration.adapter.iec;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.lanritro.x4.server.X4Host;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openmuc.openiec61850.ServerSap;

import standin.Iec61850ServerStandIn;

public class IEC61850Test
{
    private static final String SERVER = " address=localhost port=10102";

    private static ServerSap server;

    @BeforeClass
    public static void start() throws Exception
    {
        X4Host.start(new File("X4DB"), "Demo");
        server = Iec61850ServerStandIn.start(Iec61850ServerStandIn.MODEL, 10102);
    }

    @AfterClass
    public static void stop()
    {
        server.stop();
    }

    @Test
    public void serverModelHoldsTheModel()
    {
        String out = X4Host.call("IEC61850 RequestServerModel -" + SERVER);

        assertTrue(out, out.contains("<ServerModel><LogicalDevice Name=\"IED1LD1\""));
        assertTrue(out, out.contains("ObjectReference=\"IED1LD1/GGIO1.AnIn1.mag.f\" Fc=\"MX\"/>"));
        assertTrue(out, out.endsWith("status: OK"));
    }

    @Test
    public void nodesGetLiveValuesFilteredByFc()
    {
        String out = X4Host.call("IEC61850 RequestServerNodes examples/iec-nodes.xml" + SERVER);

        // An MX leaf comes back with both a Value and a Float attribute.
        assertTrue(out, out.contains("ObjectReference=\"IED1LD1/GGIO1.AnIn1.mag.f\" Fc=\"MX\" Value=\"CEIqAAA=\" Float=\"42.5\""));
        // GGIO1 asked with ST: its ST data object only, not the MX one
        String node = out.substring(out.indexOf("<Node ObjectReference=\"IED1LD1/GGIO1\" Fc=\"ST\">"));
        // Cutting at the first closing Node tag keeps only the GGIO1 ST entry, so the AnIn1 check
        // below cannot match the MX entry elsewhere in the output.
        node = node.substring(0, node.indexOf("</Node>"));
        assertTrue(node, node.contains("ObjectReference=\"IED1LD1/GGIO1.Ind1.stVal\" Fc=\"ST\" Value=\"true\""));
        assertFalse(node, node.contains("AnIn1"));
        // GGIO9 gets NoResult rather than an error, and the call still ends with status OK.
        assertTrue(out, out.contains("<Node ObjectReference=\"IED1LD1/GGIO9\" Fc=\"ST\"><NoResult/></Node>"));
        assertTrue(out, out.endsWith("status: OK"));
    }

    @Test
    public void fcThatNothingBelowHasGivesNoResult() throws Exception
    {
        String out = call("<Nodes><Node ObjectReference=\"IED1LD1/LLN0\" Fc=\"MX\"/></Nodes>");

        // Nothing below LLN0 has the MX constraint, so it also yields NoResult.
        assertTrue(out, out.contains("<Node ObjectReference=\"IED1LD1/LLN0\" Fc=\"MX\"><NoResult/></Node>"));
    }

    @Test
    public void blankObjectReferenceGivesErrorDocument() throws Exception
    {
        String out = call("<Nodes><Node ObjectReference=\"IED1LD1/LLN0\" Fc=\"ST\"/><Node ObjectReference=\" \"/></Nodes>");

        // One blank ObjectReference fails the whole call with an Error document and status ERROR
        // (1), even though the first node is valid.
        assertTrue(out, out.contains("<Error type=\"java.lang.IllegalArgumentException\">Attribute \"ObjectReference\" must not be NULL or empty.</Error>"));
        assertTrue(out, out.endsWith("status: ERROR (1)"));
    }

    private static String call(String input) throws Exception
    {
        // Writes the Nodes document to a temporary file and passes its path as the input of
        // RequestServerNodes.
        Path file = Files.createTempFile("iec", ".xml");
        Files.writeString(file, input);
        return X4Host.call("IEC61850 RequestServerNodes " + file + SERVER);
    }
}
