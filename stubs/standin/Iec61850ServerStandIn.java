/*
 * Stand-in for an IEC 61850 server, a device that is not rebuilt here: openiec61850's own server
 * (ServerSap) serving the model of iec61850-server.icd beside this file. See README, "Stand-ins".
 */
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collections;
import java.util.List;

import org.openmuc.openiec61850.BasicDataAttribute;
import org.openmuc.openiec61850.SclParseException;
import org.openmuc.openiec61850.ServerEventListener;
import org.openmuc.openiec61850.ServerSap;
import org.openmuc.openiec61850.ServiceError;

public class Iec61850ServerStandIn implements ServerEventListener {
    public static final String MODEL = "stubs/standin/iec61850-server.icd";

    /**
     * Starts the server of the model file on localhost and the given port.
     */
    public static ServerSap start(String modelFile, int port) throws SclParseException, IOException {
        ServerSap server = ServerSap.getSapsFromSclFile(modelFile).get(0);
        server.setBindAddress(InetAddress.getLoopbackAddress());
        server.setPort(port);
        server.startListening(new Iec61850ServerStandIn());
        return server;
    }

    /**
     * Listens on localhost, port 10102 unless another one is given.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 10102;
        start(MODEL, port);
        System.out.println("IEC 61850 server stand-in listening on localhost:" + port);
        Thread.currentThread().join();
    }

    /**
     * Every write is accepted.
     */
    @Override
    public List<ServiceError> write(List<BasicDataAttribute> attributes) {
        return Collections.nCopies(attributes.size(), null);
    }

    @Override
    public void serverStoppedListening(ServerSap server) {
    }
}
