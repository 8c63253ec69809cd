/*
 * Stand-in for the X4 server (the host that loads the adapters): it does the host's part for the
 * adapters of this project and no more. See README, "Stand-ins".
 */
package de.lanritro.x4.server;

import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.annotations.AdapterParameterIdOverride;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.server.license.model.InvalidLicenseException;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;
import de.lanritro.x4.server.bootstrap.BootstrapListenerAdapter;
import de.lanritro.x4.server.project.ProjectExplorer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.bind.JAXBContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the bootstrap listeners, then runs one adapter call a line from standard input:
 * <pre>&lt;Adapter&gt; &lt;Operation&gt; &lt;input file or -&gt; [name=value ...]</pre>
 * A value with spaces is written in double quotes.
 * At the end of the input it shuts the listeners down. Arguments: the repository folder (X4DB by
 * default) and the project the adapters run in (Demo by default).
 */
public final class X4Host {
    private static final Logger LOGGER = LoggerFactory.getLogger(X4Host.class);

    private static final String ADAPTER_PACKAGE = "de.lanritro.integration.adapter.";
    private static final String[] ADAPTER_PACKAGES = {"s7", "iec", "opc", "mqtt", "amqp", "opcua"};
    private static final String[] BOOTSTRAP_LISTENERS = {
            ADAPTER_PACKAGE + "mqtt.listener.MqttStarter",
            ADAPTER_PACKAGE + "amqp.listener.AmqpBootstrapListener",
            ADAPTER_PACKAGE + "opcua.listener.OPCUABootstrapListener"};

    private static File repository = new File("X4DB");
    private static String project = "Demo";
    private static final List<BootstrapListenerAdapter> LISTENERS = new ArrayList<>();
    private static final AtomicLong ACTION_IDS = new AtomicLong();
    private static boolean urlHandlerSet;

    private X4Host() {
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? new File(args[0]) : repository, args.length > 1 ? args[1] : project);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!line.isBlank()) {
                System.out.println(call(line));
            }
        }
        stop();
        System.exit(0);
    }

    public static File serverConfigurationFolder() {
        return new File(repository, "0");
    }

    /**
     * The explorer of the project the adapters run in.
     */
    public static ProjectExplorer projectExplorer() {
        return new ProjectExplorer(new File(serverConfigurationFolder(), project));
    }

    /**
     * Serves x4db: URLs from the repository and tells the bootstrap listeners that the server has
     * started.
     */
    public static synchronized void start(File repositoryFolder, String projectName) {
        repository = repositoryFolder;
        project = projectName;
        if (!urlHandlerSet) {
            URL.setURLStreamHandlerFactory(protocol -> "x4db".equals(protocol) ? new RepositoryUrlHandler() : null);
            urlHandlerSet = true;
        }
        for (String name : BOOTSTRAP_LISTENERS) {
            try {
                BootstrapListenerAdapter listener = (BootstrapListenerAdapter) Class.forName(name).getField("INSTANCE").get(null);
                listener.serverStarted();
                LISTENERS.add(listener);
            } catch (ReflectiveOperationException e) {
                LOGGER.warn("Bootstrap listener {} not loaded: {}", name, e.toString());
            }
        }
    }

    public static synchronized void stop() {
        LISTENERS.forEach(BootstrapListenerAdapter::serverShutdown);
        LISTENERS.clear();
    }

    /**
     * Runs one call line and returns what it prints: the returned document, then the status and
     * any exception.
     */
    public static String call(String line) {
        // whitespace inside double quotes belongs to the word: from="2024-01-01 10:00:00"
        String[] words = line.trim().split("\\s+(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
        if (words.length < 3) {
            return "usage: <Adapter> <Operation> <input file or -> [name=value ...]";
        }
        StringBuilder out = new StringBuilder();
        Status status = new Status();
        try {
            Adapter adapter = (Adapter) adapterClass(words[0]).getDeclaredConstructor().newInstance();
            checkLicence(adapter.getClass());
            Map<String, String> parameters = new HashMap<>();
            for (int i = 3; i < words.length; i++) {
                int eq = words[i].indexOf('=');
                if (eq < 1) {
                    throw new IllegalArgumentException("Not a name=value parameter: " + words[i]);
                }
                parameters.put(words[i].substring(0, eq), words[i].substring(eq + 1).replaceAll("^\"(.*)\"$", "$1"));
            }
            configure(adapter.getConfigurationBean(), parameters);
            adapter.init(status, ACTION_IDS.incrementAndGet());
            try {
                Method operation = operation(adapter.getClass(), words[1]);
                Object result = operation.invoke(adapter, arguments(operation, words[2]));
                if (result instanceof X4Document) {
                    out.append(((X4Document) result).getAsString()).append(System.lineSeparator());
                }
            } finally {
                adapter.cleanup();
            }
        } catch (InvocationTargetException e) {
            status.setError();
            out.append("exception: ").append(e.getCause()).append(System.lineSeparator());
        } catch (Exception e) {
            status.setError();
            out.append("exception: ").append(e).append(System.lineSeparator());
        }
        return out.append("status: ").append(status).toString();
    }

    private static Class<?> adapterClass(String name) throws ClassNotFoundException {
        List<String> candidates = new ArrayList<>(List.of(name, ADAPTER_PACKAGE + name));
        for (String adapterPackage : ADAPTER_PACKAGES) {
            candidates.add(ADAPTER_PACKAGE + adapterPackage + "." + name);
        }
        for (String candidate : candidates) {
            try {
                return Class.forName(candidate);
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        throw new ClassNotFoundException("No adapter " + name);
    }

    /**
     * This host holds no licence, so every licence check fails; the declared reaction decides
     * whether the call goes on.
     */
    private static void checkLicence(Class<?> adapterClass) throws InvalidLicenseException {
        RequiresLicense licence = adapterClass.getAnnotation(RequiresLicense.class);
        if (licence != null) {
            InvalidLicenseException violation = new InvalidLicenseException("No licence for " + adapterClass.getName());
            if (licence.violationReaction() != Reaction.Log) {
                throw violation;
            }
            LOGGER.warn("Licence violation: {}", violation.getMessage());
        }
    }

    /**
     * Sets each given parameter, then the default value of each parameter not given, through the
     * bean's setters. A parameter's id is its field name or its override.
     */
    private static void configure(Object bean, Map<String, String> parameters) throws ReflectiveOperationException {
        Map<String, String> given = new HashMap<>(parameters);
        for (Class<?> type = bean.getClass(); type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                AdapterParameterIdOverride override = field.getAnnotation(AdapterParameterIdOverride.class);
                String id = override != null ? override.value() : field.getName();
                String value = given.remove(id);
                AdapterParameter parameter = field.getAnnotation(AdapterParameter.class);
                if (value == null && parameter != null && !parameter.defaultValue().isEmpty()) {
                    value = parameter.defaultValue();
                }
                if (value != null) {
                    set(bean, field.getName(), value);
                }
            }
        }
        if (!given.isEmpty()) {
            throw new IllegalArgumentException("Unknown parameters: " + given.keySet());
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void set(Object bean, String fieldName, String value) throws ReflectiveOperationException {
        String setter = "set" + Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
        for (Method method : bean.getClass().getMethods()) {
            if (method.getName().equals(setter) && method.getParameterCount() == 1) {
                Class<?> type = method.getParameterTypes()[0];
                Object converted;
                if (type == String.class) {
                    converted = value;
                } else if (type == int.class || type == Integer.class) {
                    converted = Integer.valueOf(value);
                } else if (type == long.class || type == Long.class) {
                    converted = Long.valueOf(value);
                } else if (type == boolean.class || type == Boolean.class) {
                    converted = Boolean.valueOf(value);
                } else if (type.isEnum()) {
                    converted = Enum.valueOf((Class<Enum>) type, value);
                } else {
                    throw new IllegalArgumentException("Cannot set " + fieldName + " of type " + type.getName());
                }
                method.invoke(bean, converted);
                return;
            }
        }
        throw new IllegalArgumentException("No setter for parameter " + fieldName);
    }

    private static Method operation(Class<?> adapterClass, String name) {
        for (Method method : adapterClass.getMethods()) {
            AdapterOperation operation = method.getAnnotation(AdapterOperation.class);
            if (operation != null && operation.name().equals(name)) {
                return method;
            }
        }
        throw new IllegalArgumentException("No operation " + name + " in " + adapterClass.getName());
    }

    /**
     * An X4Document parameter gets the input file, another type is unmarshalled from it with JAXB.
     */
    private static Object[] arguments(Method operation, String inputFile) throws Exception {
        if (operation.getParameterCount() == 0) {
            return new Object[0];
        }
        Class<?> type = operation.getParameterTypes()[0];
        if ("-".equals(inputFile)) {
            return new Object[] {null};
        }
        File file = new File(inputFile);
        if (type == X4Document.class) {
            return new Object[] {X4DocumentFactory.createX4Document(Files.readAllBytes(file.toPath()),
                    StandardCharsets.UTF_8.name(), "text/xml")};
        }
        return new Object[] {JAXBContext.newInstance(type).createUnmarshaller().unmarshal(file)};
    }

    /**
     * x4db:/0/file and x4db://0/project/process name files and folders of the repository.
     */
    private static final class RepositoryUrlHandler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            return new File(repository, url.getHost() + url.getPath()).toURI().toURL().openConnection();
        }
    }
}
