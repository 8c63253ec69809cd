/*
 * Connects as a client to an IEC 61850 server and exposes two adapter operations: one returns the
 * server's model structure, the other returns selected nodes together with their current data
 * values. Both operations go through execute, which applies the configuration to the reused
 * ClientSap, opens an association, retrieves the model, runs the operation, and closes the
 * association again. The operation reads the association and model through the clientAssociation
 * and serverModel fields, which execute sets on each call. Error paths call setError on the status
 * stored by init, so init must run before any operation.
 */
package de.lanritro.integration.adapter.iec;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.StringUtils;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.util.function.Function;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.openmuc.openiec61850.ClientAssociation;
import org.openmuc.openiec61850.ClientEventListener;
import org.openmuc.openiec61850.ClientSap;
import org.openmuc.openiec61850.Fc;
import org.openmuc.openiec61850.FcModelNode;
import org.openmuc.openiec61850.ModelNode;
import org.openmuc.openiec61850.Report;
import org.openmuc.openiec61850.ServerModel;
import org.openmuc.openiec61850.ServiceError;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements the adapter that connects to a IEC 61850 server. <br/>
 * <br>
 * The "RequestServerModel" operation returns the server model as an XML Document.
 * The "RequestServerNodes" operation returns the requested nodes. Each "Node" element of the
 * request selects a node by its "ObjectReference" attribute and may restrict it by the
 * Functional Constraint given in its "Fc" attribute.
 */
@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(displayName = "IEC 61850 Client", 
                    category = "Internet of Things", 
                    description = "Connects to a IEC 68150 Server", 
                    configurationBeanClass = IEC61850.Configuration.class,
                    version="1.0.0")
public class IEC61850 implements Adapter
{
    /**
     * Together with MAX_MMS_PDU, bounds the configured maxMMSPDU. Only values from 64 to 65000
     * inclusive are passed to the ClientSap. The default 0, or for example 70000, is ignored and
     * the library's own PDU size stays in effect.
     */
    static final int MIN_MMS_PDU = 64;
    static final int MAX_MMS_PDU = 65000;    

    /**
     * Filled through the setters by the adapter framework and read again on every execute call.
     * For each int field, the value 0 (the default) means the ClientSap setting is left untouched.
     */
    public static class Configuration
    {
        @AdapterParameter(dataType = AdapterParameterDataType.STRING,
                          displayName = "address",
                          description = "Server address or host name",
                          optional = false)
        String address;

        @AdapterParameter(dataType = AdapterParameterDataType.INTEGER,
                          displayName = "port",
                          description = "Server port",
                          optional = false)
        int port;

        @AdapterParameter(dataType = AdapterParameterDataType.STRING,
                          displayName = "authenticationParameter",
                          description = "Optional authentication parameter",
                          optional = true)
        String authenticationParameter;

        @AdapterParameter(dataType = AdapterParameterDataType.INTEGER,
                          displayName = "responseTimeout",
                          description = "Response timeout in milliseconds",
                          optional = true,
                          defaultValue = "0")
        int responseTimeout;

        @AdapterParameter(dataType = AdapterParameterDataType.INTEGER,
                          displayName = "messageFragmentTimeout",
                          description = "Message fragment timeout in milliseconds",
                          optional = true,
                          defaultValue = "0")
        int messageFragmentTimeout;

        /**
         * Has no AdapterParameter annotation, so it can only be set through its setter. It is
         * applied as the calling/called AE qualifier only when it is positive.
         */
        int remoteApplicationEntityQualifier;

        int localApplicationEntityQualifier;

        @AdapterParameter(dataType = AdapterParameterDataType.INTEGER,
                          displayName = "maxMMSPDU",
                          description = "Maximum MMS PDU size",
                          optional = true,
                          defaultValue = "0")
        int maxMMSPDU;

        @AdapterParameter(dataType = AdapterParameterDataType.INTEGER,
                          displayName = "maxTPDU",
                          description = "Maximum TPDU size",
                          optional = true,
                          defaultValue = "0")
        int maxTPDU;

        public void setAddress(String address)
        {
            this.address = address;
        }

        public void setPort(int port)
        {
            this.port = port;
        }

        public void setAuthenticationParameter(String authenticationParameter)
        {
            this.authenticationParameter = authenticationParameter;
        }

        public void setResponseTimeout(int responseTimeout)
        {
            this.responseTimeout = responseTimeout;
        }

        public void setMessageFragmentTimeout(int messageFragmentTimeout)
        {
            this.messageFragmentTimeout = messageFragmentTimeout;
        }

        public void setRemoteApplicationEntityQualifier(int remoteApplicationEntityQualifier)
        {
            this.remoteApplicationEntityQualifier = remoteApplicationEntityQualifier;
        }

        public void setLocalApplicationEntityQualifier(int localApplicationEntityQualifier)
        {
            this.localApplicationEntityQualifier = localApplicationEntityQualifier;
        }

        public void setMaxMMSPDU(int maxMMSPDU)
        {
            this.maxMMSPDU = maxMMSPDU;
        }

        public void setMaxTPDU(int maxTPDU)
        {
            this.maxTPDU = maxTPDU;
        }
    }

    /**
     * The association requires a listener. This one discards unsolicited reports and
     * association-closed notices, because each operation does its own synchronous reads.
     */
    private static class NoopEventListener implements ClientEventListener
    {
        @Override
        public void newReport(Report report)
        {
        }

        @Override
        public void associationClosed(IOException e)
        {
        }
    }

    /**
     * Stateless, so one instance is shared by every association opened by every adapter instance.
     */
    private static final ClientEventListener EVENT_LISTENER = new NoopEventListener();

    private static final Logger LOGGER = LoggerFactory.getLogger(IEC61850.class);

    private final Configuration config = new Configuration();

    /**
     * Reused across calls. Settings are only ever set when positive, so a value applied by one
     * call stays on this object for later calls even if the configuration is set back to 0.
     */
    private ClientSap clientSap = new ClientSap();

    /**
     * Replaced on each execute call. The finally block closes it after the operation has produced
     * its result.
     */
    private ClientAssociation clientAssociation;

    private ServerModel serverModel;

    /**
     * Assigned by init. Both operations call setError on it when they fail.
     */
    private Status status;

    public IEC61850()
    {
    }

    @Override
    public void cleanup() throws AdapterException
    {
    }

    @Override
    public Configuration getConfigurationBean()
    {
        return config;
    }

    @Override
    public void init(Status status, long actionId) throws AdapterException
    {
        this.status = status;
    }

    /**
     * Execute operation to read Server Nodes.
     * 
     * @param input the input data containing the Node 
     * @return the result from the operation
     */
    @AdapterOperation(name = "RequestServerNodes")
    public X4Document doRequestServerNodes (X4Document input)
    {
        // Runs inside execute so that loadDataValues can read values over an open association
        // while the nodes are serialized.
        return execute(input, this::requestServerNodes);
    }

    private X4Document requestServerNodes(X4Document input)
    {
        try
        {
            Document doc = input.getAsDocument();
            // Each Node element of the request is filled in place, so the response is the request
            // document with model elements or NoResult appended under each Node. The first Node
            // that throws stops the loop, and an error document is returned instead.
            DOM4jUtils.elements(doc.getRootElement(), "Node").forEach(this::requestModelNode);
            return X4DocumentFactory.createX4Document(doc);
        }
        catch (DocumentException | IllegalArgumentException e)
        {
            status.setError();
            LOGGER.error("Could not request server nodes.", e);
            // A RuntimeException from loadDataValues is not caught here. It propagates to the
            // catch in execute.
            return X4DocumentFactory.createX4Document(e);
        }
    }

    private void requestModelNode(Element e)
    {
        String objectReference = e.attributeValue("ObjectReference");
        // A missing or blank ObjectReference aborts the whole request via the
        // IllegalArgumentException caught in requestServerNodes.
        if (StringUtils.isEmptyTrim(objectReference))
        {
            throw new IllegalArgumentException("Attribute \"ObjectReference\" must not be NULL or empty.");
        }
        Fc fcFilter = Fc.fromString(e.attributeValue("Fc"));
        // When the Fc attribute names a functional constraint, the node is looked up restricted to
        // that constraint.
        ModelNode node = serverModel.findModelNode(objectReference, fcFilter);
        // ModelSerializer returns false when neither the node nor any descendant has a matching
        // Fc. In that case, as when the node is not found, NoResult marks the Node element.
        if (node == null || !ModelSerializer.serialize(node, e, fcFilter, this::loadDataValues))
        {
            e.addElement("NoResult");
        }
    }

    /**
     * Execute operation to read Server Model.
     * 
     * @param input the input data to execute the operation with
     * @return the result from the operation
     */
    @AdapterOperation(name = "RequestServerModel")
    public X4Document doRequestServerModel (X4Document input)
    {
        return execute(input, this::requestServerModel);
    }

    private X4Document requestServerModel(X4Document input)
    {
        // If no model is available, the result is an empty ServerModel root rather than an error.
        Document doc = DOM4jUtils.createDocumentWithRootElement("ServerModel");
        if (serverModel != null)
        {
            // Passes no Fc filter and no value loader, so every node is written with its name,
            // reference and Fc, but no data values are read from the server.
            ModelSerializer.serialize(serverModel, doc.getRootElement());
        }
        return X4DocumentFactory.createX4Document(doc);
    }

    private void loadDataValues(FcModelNode node)
    {
        try
        {
            // Fetches the node's current values from the server into the node object, so that
            // ModelSerializer then reads fresh values through reflection.
            clientAssociation.getDataValues(node);
        }
        catch (IOException | ServiceError e)
        {
            // Wrapped because the Consumer passed to ModelSerializer cannot throw checked
            // exceptions. execute's RuntimeException catch turns it into an error document.
            throw new RuntimeException(e);
        }
    }

    /**
     * Executes the given function while the client is connected.
     * 
     * @param input the input data to execute the operation with
     * @param function The function to execute
     * @return return value of the function
     */
    public X4Document execute(X4Document input, Function<X4Document, X4Document> function)
    {
        try
        {
            // Each transport setting below is applied only when it is positive, or within the PDU
            // bounds for maxMMSPDU, so optional parameters left at 0 keep the library defaults.
            if (config.maxTPDU > 0)
            {
                clientSap.setMaxTPduSizeParameter(config.maxTPDU);
            }

            if (config.maxMMSPDU >= MIN_MMS_PDU && config.maxMMSPDU <= MAX_MMS_PDU)
            {
                clientSap.setMaxMmsPduSize(config.maxMMSPDU);
            }

            if (config.messageFragmentTimeout > 0)
            {
                clientSap.setMessageFragmentTimeout(config.messageFragmentTimeout);
            }

            if (config.responseTimeout > 0)
            {
                clientSap.setResponseTimeout(config.responseTimeout);
            }

            if (config.localApplicationEntityQualifier > 0)
            {
                clientSap.setAeQualifierCalling(config.localApplicationEntityQualifier);
            }

            if (config.remoteApplicationEntityQualifier > 0)
            {
                clientSap.setAeQualifierCalled(config.remoteApplicationEntityQualifier);
            }

            // Host name resolution happens here. An unknown host raises an IOException, which
            // yields an error document like any connection failure.
            clientAssociation = clientSap.associate(InetAddress.getByName(config.address),
                                                    config.port,
                                                    config.authenticationParameter,
                                                    EVENT_LISTENER);
            // The model is fetched anew on every call, so each operation sees the server's current
            // structure.
            serverModel = clientAssociation.retrieveModel();
            return function.apply(input);
        }
        catch (IOException | ServiceError | RuntimeException e)
        {
            status.setError();
            LOGGER.error("Could not retrieve server model.", e);
            return X4DocumentFactory.createX4Document(e);
        }
        finally
        {
            // Runs after the function has already built its result document, so closing the
            // association never cuts short the value reads.
            if (clientAssociation != null)
            {
                clientAssociation.close();
            }
        }
    }
}
