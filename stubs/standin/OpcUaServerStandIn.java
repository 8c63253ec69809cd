/*
 * Stand-in for an OPC UA server: Eclipse Milo's server SDK from Maven Central with a small
 * namespace on localhost. See README, "Stand-ins".
 */
package standin;

import static org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned.ubyte;
import static org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned.uint;
import static org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned.ushort;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.milo.opcua.sdk.core.AccessLevel;
import org.eclipse.milo.opcua.sdk.core.ValueRanks;
import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.eclipse.milo.opcua.sdk.server.api.DataItem;
import org.eclipse.milo.opcua.sdk.server.api.ManagedNamespaceWithLifecycle;
import org.eclipse.milo.opcua.sdk.server.api.MonitoredItem;
import org.eclipse.milo.opcua.sdk.server.api.config.OpcUaServerConfig;
import org.eclipse.milo.opcua.sdk.server.identity.UsernameIdentityValidator;
import org.eclipse.milo.opcua.sdk.server.model.nodes.objects.BaseEventTypeNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.sdk.server.util.SubscriptionModel;
import org.eclipse.milo.opcua.stack.core.AttributeId;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.security.DefaultCertificateManager;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.ExtensionObject;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.eclipse.milo.opcua.stack.core.types.structured.HistoryData;
import org.eclipse.milo.opcua.stack.core.types.structured.HistoryReadDetails;
import org.eclipse.milo.opcua.stack.core.types.structured.HistoryReadResult;
import org.eclipse.milo.opcua.stack.core.types.structured.HistoryReadValueId;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadAtTimeDetails;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadProcessedDetails;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadRawModifiedDetails;
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateBuilder;
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateGenerator;
import org.eclipse.milo.opcua.stack.server.EndpointConfiguration;
import org.eclipse.milo.opcua.stack.server.security.ServerCertificateValidator;

/**
 * Serves opc.tcp://localhost:&lt;port&gt;/standin with security None and Basic256Sha256 Sign, anonymous
 * and user name (x4 / x4) logins. The folder ns=2;s=StandIn holds writable variables of several
 * types, the variable Temperature with kept history (five values a minute apart from 2024-01-01
 * 10:00 local time on, and every value written), and every write raises a condition event with
 * Message, Severity (500) and Time. A value at a time before the kept history is the first kept value, marked
 * uncertain; a processed read gives a value for each interval that holds kept values.
 */
public final class OpcUaServerStandIn extends ManagedNamespaceWithLifecycle {
    public static final String USER = "x4";
    public static final String PASSWORD = "x4";
    private static final String URI = "urn:lanritro:standin:opcua";
    private static final String NAMESPACE = URI + ":nodes";

    private final SubscriptionModel subscriptionModel;
    private final List<DataValue> history = new CopyOnWriteArrayList<>();
    private NodeId historyNode;

    private OpcUaServerStandIn(OpcUaServer server) {
        super(server, NAMESPACE);
        subscriptionModel = new SubscriptionModel(server, this);
        getLifecycleManager().addLifecycle(subscriptionModel);
        getLifecycleManager().addStartupTask(this::addNodes);
    }

    /**
     * Starts a server on localhost and the given port.
     */
    public static OpcUaServer start(int port) throws Exception {
        KeyPair keyPair = SelfSignedCertificateGenerator.generateRsaKeyPair(2048);
        X509Certificate certificate = new SelfSignedCertificateBuilder(keyPair).setCommonName("OPC UA server stand-in")
                .setApplicationUri(URI).addDnsName("localhost").addIpAddress("127.0.0.1").build();
        Set<EndpointConfiguration> endpoints = new LinkedHashSet<>();
        EndpointConfiguration.Builder endpoint = EndpointConfiguration.newBuilder().setBindAddress("127.0.0.1")
                .setHostname("localhost").setBindPort(port).setPath("/standin").setCertificate(certificate)
                .addTokenPolicies(OpcUaServerConfig.USER_TOKEN_POLICY_ANONYMOUS, OpcUaServerConfig.USER_TOKEN_POLICY_USERNAME);
        endpoints.add(endpoint.copy().setSecurityPolicy(SecurityPolicy.None).setSecurityMode(MessageSecurityMode.None).build());
        endpoints.add(endpoint.copy().setSecurityPolicy(SecurityPolicy.Basic256Sha256).setSecurityMode(MessageSecurityMode.Sign).build());
        endpoints.add(endpoint.copy().setPath("/standin/discovery").setSecurityPolicy(SecurityPolicy.None)
                .setSecurityMode(MessageSecurityMode.None).build());
        OpcUaServerConfig config = OpcUaServerConfig.builder()
                .setApplicationUri(URI)
                .setApplicationName(LocalizedText.english("OPC UA server stand-in"))
                .setProductUri(URI)
                .setEndpoints(endpoints)
                .setCertificateManager(new DefaultCertificateManager(keyPair, certificate))
                .setCertificateValidator(new AcceptAllClients())
                .setIdentityValidator(new UsernameIdentityValidator(true,
                        login -> USER.equals(login.getUsername()) && PASSWORD.equals(login.getPassword())))
                .build();
        OpcUaServer server = new OpcUaServer(config);
        new OpcUaServerStandIn(server).startup();
        server.startup().get();
        return server;
    }

    /**
     * Listens on localhost, port 4840 unless another one is given.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 4840;
        start(port);
        System.out.println("OPC UA server stand-in listening on opc.tcp://localhost:" + port + "/standin");
        Thread.currentThread().join();
    }

    private void addNodes() {
        UaFolderNode folder = new UaFolderNode(getNodeContext(), newNodeId("StandIn"), newQualifiedName("StandIn"),
                LocalizedText.english("StandIn"));
        getNodeManager().addNode(folder);
        folder.addReference(new org.eclipse.milo.opcua.sdk.core.Reference(folder.getNodeId(), Identifiers.Organizes,
                Identifiers.ObjectsFolder.expanded(), false));
        addVariable(folder, "Boolean", Identifiers.Boolean, true);
        addVariable(folder, "Int32", Identifiers.Int32, 42);
        addVariable(folder, "Double", Identifiers.Double, 3.5);
        addVariable(folder, "String", Identifiers.String, "stand-in");
        addVariable(folder, "DateTime", Identifiers.DateTime, new DateTime(date(LocalDateTime.of(2024, 1, 1, 10, 0))));
        addVariable(folder, "Int32Array", Identifiers.Int32, new Integer[] {1, 2, 3});
        addVariable(folder, "ByteArray", Identifiers.Byte, new UByte[] {ubyte(1), ubyte(2)});
        addVariable(folder, "ByteStringArray", Identifiers.ByteString, new ByteString[] {ByteString.of(new byte[] {1, 2})});
        for (int minute = 0; minute < 5; minute++) {
            DateTime time = new DateTime(date(LocalDateTime.of(2024, 1, 1, 10, minute)));
            history.add(new DataValue(new Variant(20.0 + minute), StatusCode.GOOD, time, time));
        }
        UaVariableNode temperature = addVariable(folder, "Temperature", Identifiers.Double, 24.0);
        historyNode = temperature.getNodeId();
        temperature.setAccessLevel(AccessLevel.toValue(AccessLevel.CurrentRead, AccessLevel.CurrentWrite, AccessLevel.HistoryRead));
        temperature.setUserAccessLevel(temperature.getAccessLevel());
        temperature.setHistorizing(true);
    }

    private UaVariableNode addVariable(UaFolderNode folder, String name, NodeId dataType, Object value) {
        UaVariableNode node = new UaVariableNode.UaVariableNodeBuilder(getNodeContext())
                .setNodeId(newNodeId(name))
                .setBrowseName(newQualifiedName(name))
                .setDisplayName(LocalizedText.english(name))
                .setDataType(dataType)
                .setTypeDefinition(Identifiers.BaseDataVariableType)
                .setAccessLevel(AccessLevel.READ_WRITE)
                .setUserAccessLevel(AccessLevel.READ_WRITE)
                .build();
        if (value.getClass().isArray()) {
            node.setValueRank(ValueRanks.OneDimension);
            node.setArrayDimensions(new org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger[] {uint(0)});
        }
        node.setValue(new DataValue(new Variant(value)));
        node.addAttributeObserver((changed, attributeId, written) -> {
            if (attributeId == AttributeId.Value) {
                written((UaVariableNode) changed, (DataValue) written);
            }
        });
        getNodeManager().addNode(node);
        folder.addOrganizes(node);
        return node;
    }

    /**
     * A written value joins the history of Temperature, and every write raises an event.
     */
    private void written(UaVariableNode node, DataValue value) {
        DateTime now = DateTime.now();
        if (node.getNodeId().equals(historyNode)) {
            history.add(new DataValue(value.getValue(), StatusCode.GOOD, now, now));
        }
        try {
            BaseEventTypeNode event = getServer().getEventFactory().createEvent(newNodeId(UUID.randomUUID()),
                    Identifiers.ConditionType);
            event.setBrowseName(newQualifiedName("WriteEvent"));
            event.setDisplayName(LocalizedText.english("WriteEvent"));
            event.setEventId(ByteString.of(UUID.randomUUID().toString().getBytes()));
            event.setEventType(Identifiers.ConditionType);
            event.setSourceNode(node.getNodeId());
            event.setSourceName(node.getDisplayName().getText());
            event.setTime(now);
            event.setReceiveTime(DateTime.NULL_VALUE);
            event.setMessage(LocalizedText.english(node.getDisplayName().getText() + " written: " + value.getValue().getValue()));
            event.setSeverity(ushort(500));
            getServer().getEventBus().post(event);
            event.delete();
        } catch (UaException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void historyRead(HistoryReadContext context, HistoryReadDetails details, TimestampsToReturn timestamps,
            List<HistoryReadValueId> readValueIds) {
        List<HistoryReadResult> results = new ArrayList<>();
        for (HistoryReadValueId readValueId : readValueIds) {
            if (!readValueId.getNodeId().equals(historyNode)) {
                results.add(new HistoryReadResult(new StatusCode(StatusCodes.Bad_HistoryOperationUnsupported), null, null));
                continue;
            }
            List<DataValue> values;
            if (details instanceof ReadRawModifiedDetails) {
                ReadRawModifiedDetails raw = (ReadRawModifiedDetails) details;
                long max = raw.getNumValuesPerNode().longValue();
                // In this stub a start time later than the end time gives no values, whereas OPC
                // UA then reads backwards. Once NumValuesPerNode is reached the list is simply cut
                // off, where OPC UA would return a continuation point for the rest. The
                // ReadModified flag, returnBounds and the timestamps to return are ignored here.
                values = between(raw.getStartTime(), raw.getEndTime(), true).stream().limit(max == 0 ? Long.MAX_VALUE : max)
                        .collect(Collectors.toList());
            } else if (details instanceof ReadAtTimeDetails) {
                values = new ArrayList<>();
                for (DateTime time : ((ReadAtTimeDetails) details).getReqTimes()) {
                    // For a variable that is not stepped, OPC UA answers ReadAtTime with values
                    // interpolated between the neighbouring kept values. This stub instead takes
                    // the last kept value at or before each requested time and ignores
                    // useSimpleBounds. With the seeded values 20.0 to 24.0 at 10:00 to 10:04, a
                    // request for 10:02:30 gives 22.0 here rather than the interpolated 22.5.
                    values.add(history.stream().filter(v -> v.getSourceTime().getUtcTime() <= time.getUtcTime())
                            .reduce((first, second) -> second)
                            .map(v -> new DataValue(v.getValue(), v.getStatusCode(), time, time))
                            .orElse(new DataValue(history.get(0).getValue(), new StatusCode(StatusCodes.Uncertain_DataSubNormal), time, time)));
                }
            } else if (details instanceof ReadProcessedDetails) {
                values = processed((ReadProcessedDetails) details);
            } else {
                results.add(new HistoryReadResult(new StatusCode(StatusCodes.Bad_HistoryOperationUnsupported), null, null));
                continue;
            }
            if (values == null) {
                results.add(new HistoryReadResult(new StatusCode(StatusCodes.Bad_AggregateNotSupported), null, null));
            } else {
                results.add(new HistoryReadResult(StatusCode.GOOD, null, ExtensionObject.encode(
                        getServer().getSerializationContext(), new HistoryData(values.toArray(new DataValue[0])))));
            }
        }
        context.success(results);
    }

    private List<DataValue> between(DateTime start, DateTime end, boolean endIncluded) {
        return history.stream().filter(v -> v.getSourceTime().getUtcTime() >= start.getUtcTime()
                && (v.getSourceTime().getUtcTime() < end.getUtcTime()
                        || endIncluded && v.getSourceTime().getUtcTime() == end.getUtcTime()))
                .collect(Collectors.toList());
    }

    /**
     * One value for each interval of the processing interval, stamped with the interval's start,
     * Bad_NoData without a value for an interval without kept values; null for an aggregate this
     * server does not compute.
     */
    private List<DataValue> processed(ReadProcessedDetails details) {
        // This stub applies the first requested aggregate to every node. In OPC UA the
        // AggregateType array holds one aggregate per node to read, matched by index.
        Function<List<Double>, Double> aggregate = aggregate(details.getAggregateType()[0]);
        if (aggregate == null) {
            return null;
        }
        // OPC UA reads a ProcessingInterval of 0 as a single interval that spans the whole
        // requested range, but in this stub it becomes a step of one tick (100 ns), so each tick
        // gets its own interval. The interval is given in milliseconds and the times in ticks of
        // 100 ns, so 60000 ms turns into a step of 600,000,000 ticks.
        long step = Math.max(1L, (long) (details.getProcessingInterval() * 10_000));
        List<DataValue> values = new ArrayList<>();
        for (long t = details.getStartTime().getUtcTime(); t < details.getEndTime().getUtcTime(); t += step) {
            List<Double> interval = between(new DateTime(t), new DateTime(t + step), false).stream()
                    .map(v -> ((Number) v.getValue().getValue()).doubleValue()).collect(Collectors.toList());
            DateTime time = new DateTime(t);
            values.add(interval.isEmpty() ? new DataValue(Variant.NULL_VALUE, new StatusCode(StatusCodes.Bad_NoData), time, time)
                    : new DataValue(new Variant(aggregate.apply(interval)), StatusCode.GOOD, time, time));
        }
        return values;
    }

    private static Function<List<Double>, Double> aggregate(NodeId type) {
        if (Identifiers.AggregateFunction_Average.equals(type)) {
            return v -> v.stream().mapToDouble(Double::doubleValue).average().orElse(0);
        } else if (Identifiers.AggregateFunction_Count.equals(type)) {
            return v -> (double) v.size();
        } else if (Identifiers.AggregateFunction_Minimum.equals(type)) {
            return v -> v.stream().mapToDouble(Double::doubleValue).min().orElse(0);
        } else if (Identifiers.AggregateFunction_Maximum.equals(type)) {
            return v -> v.stream().mapToDouble(Double::doubleValue).max().orElse(0);
        } else if (Identifiers.AggregateFunction_Range.equals(type)) {
            return v -> v.stream().mapToDouble(Double::doubleValue).max().orElse(0)
                    - v.stream().mapToDouble(Double::doubleValue).min().orElse(0);
        } else if (Identifiers.AggregateFunction_Start.equals(type)) {
            return v -> v.get(0);
        } else if (Identifiers.AggregateFunction_End.equals(type)) {
            return v -> v.get(v.size() - 1);
        } else if (Identifiers.AggregateFunction_Delta.equals(type)) {
            return v -> v.get(v.size() - 1) - v.get(0);
        }
        return null;
    }

    private static Date date(LocalDateTime time) {
        return Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
    }

    @Override
    public void onDataItemsCreated(List<DataItem> dataItems) {
        subscriptionModel.onDataItemsCreated(dataItems);
    }

    @Override
    public void onDataItemsModified(List<DataItem> dataItems) {
        subscriptionModel.onDataItemsModified(dataItems);
    }

    @Override
    public void onDataItemsDeleted(List<DataItem> dataItems) {
        subscriptionModel.onDataItemsDeleted(dataItems);
    }

    @Override
    public void onMonitoringModeChanged(List<MonitoredItem> monitoredItems) {
        subscriptionModel.onMonitoringModeChanged(monitoredItems);
    }

    /**
     * Every client certificate is accepted: the stand-in has no trust list.
     */
    private static final class AcceptAllClients implements ServerCertificateValidator {
        @Override
        public void validateCertificateChain(List<X509Certificate> certificateChain) {
        }

        @Override
        public void validateCertificateChain(List<X509Certificate> certificateChain, String applicationUri) {
        }
    }
}
