/*
 * Connects to a SIMATIC S7 PLC over TCP to read or write a range of bytes in one data block (DB
 * area), using the host, rack and slot held in the Configuration bean. In an XML request, the root
 * element gives the data block number, start offset and byte count. Its child elements each carry
 * an s7type and describe fields laid out one after another in that range. doRead fetches the bytes
 * and has parse decode them into the children's text, while doWrite has convert encode the
 * children's text into bytes and sends them. Both operations open a fresh connection per call,
 * close it in finally, and record success or failure on the Status handed to init, so init has to
 * run first.
 */
package de.lanritro.integration.adapter.s7;

import com.github.s7connector.api.DaveArea;
import com.github.s7connector.api.S7Serializable;
import com.github.s7connector.api.factory.S7ConnectorFactory;
import com.github.s7connector.impl.serializer.converter.BitConverter;
import com.github.s7connector.impl.serializer.converter.ByteConverter;
import com.github.s7connector.impl.serializer.converter.DateAndTimeConverter;
import com.github.s7connector.impl.serializer.converter.DateConverter;
import com.github.s7connector.impl.serializer.converter.IntegerConverter;
import com.github.s7connector.impl.serializer.converter.LongConverter;
import com.github.s7connector.impl.serializer.converter.RealConverter;
import com.github.s7connector.impl.serializer.converter.StringConverter;
import com.github.s7connector.impl.serializer.converter.TimeConverter;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.annotations.ConnectorIcon;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.XML10Support;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The adapter keeps no connection between calls. Its only state is the Status from init and the
 * Configuration bean that getConfigurationBean exposes and that both operations read at the start
 * of each call.
 */
@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(
        displayName = "SIMATIC S7 Connector",
        category = "Internet of Things",
        description = "Communicates with SIMATIC S7 PLC devices with reading and writing data.",
        configurationBeanClass = S7Connector.Configuration.class,
        version = "1.0.0"
)
@ConnectorIcon
public class S7Connector implements Adapter {

    /**
     * Set by init, then marked OK or error by each operation; it stays null until init runs.
     */
    private Status status;
    /**
     * getConfigurationBean returns this very object, so settings applied to it are what the next
     * doRead or doWrite connects with.
     */
    private Configuration config = new Configuration();
    /**
     * One pattern serves both directions: parse formats dates with it and convert parses them with
     * it. A SimpleDateFormat is not thread-safe, so each thread has its own.
     */
    private static final ThreadLocal<SimpleDateFormat> sdf = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"));
    private static final Logger LOGGER = LoggerFactory.getLogger(S7Connector.class);

    /**
     * Nothing to release here, since each operation closes its own connection before returning.
     */
    @Override
    public void cleanup() throws AdapterException {
    }

    @Override
    public Object getConfigurationBean() {
        return config;
    }

    /**
     * The timeout is not used; only the Status is stored.
     */
    @Override
    public void init(Status status, long timeout) throws AdapterException {
        this.status = status;
    }

    /**
     * On success the request document comes back with each typed child filled with its decoded
     * value; on failure a document holding the exception text comes back. For example, a root with
     * dbnum="10" offset="4" bytes="6" reads six bytes starting at byte 4 of DB 10.
     */
    @AdapterOperation(name = "Read")
    public X4Document doRead(X4Document input) {
        com.github.s7connector.api.S7Connector connector = null;
        try {
            Document doc = input.getAsDocument();
            connector = S7ConnectorFactory.buildTCPConnector()
                    .withHost(config.getHost())
                    .withRack(config.getRack())
                    .withSlot(config.getSlot())
                    .build();
            Element docRoot = doc.getRootElement();
            // A missing or non-numeric attribute makes parseInt throw, which lands in the catch
            // below and yields an error document.
            int dbnum = Integer.parseInt(docRoot.attributeValue("dbnum"));
            int offset = Integer.parseInt(docRoot.attributeValue("offset"));
            int bytes = Integer.parseInt(docRoot.attributeValue("bytes"));
            // Here the byte count comes before the offset, whereas write takes the offset before
            // the data.
            byte[] bs = connector.read(DaveArea.DB, dbnum, bytes, offset);
            status.setOk();
            // parse writes into doc itself, so the returned document is the request with text
            // added to its children.
            return X4DocumentFactory.createX4Document(parse(bs, doc));

        } catch (Exception e) {
            LogHelper.generalError(e);
            status.setError();

            // The cause is appended only when there is one, giving text of the form "exception;
            // cause".
            return X4DocumentFactory.createX4Document(
                    e.getCause() != null ? e.toString() + "; " + e.getCause() : e.toString(),
                    StandardCharsets.UTF_8.name(), null);
        } finally {
            // connector stays null if reading the input or building the connection failed, so only
            // a built connection is closed. An IOException while closing is logged and changes
            // neither the returned document nor the status.
            if (connector != null) {
                try {
                    connector.close();
                } catch (IOException e) {
                    LogHelper.generalError(e);
                }
            }
        }
    }

    /**
     * Walks the root's children in document order and treats bs as one packed record. Each field
     * is decoded at a cursor of byteOffset plus bitOffset, and the cursor then moves past it, so
     * the order and s7type of the children must match the layout in the PLC block. Offsets count
     * from the start of bs, that is from the request's offset, not from the start of the data
     * block.
     */
    private Document parse(byte[] bs, Document doc) {
        List<Element> inputs = doc.selectNodes("/*/*").stream().map(Element.class::cast).collect(Collectors.toList());
        Iterator<Element> it = inputs.iterator();
        // byteOffset counts whole bytes into bs, while bitOffset is the bit position within the
        // current byte and only Bit fields change it.
        int byteOffset = 0;
        int bitOffset = 0;
        S7Serializable c = null;
        Element el;
        while (it.hasNext()) {
            el = it.next();
            String type = el.attributeValue("s7type");
            int size = 0;
            byte[] byt;
            // An element without an s7type attribute gives a null switch value, which throws a
            // NullPointerException that doRead turns into an error document.
            switch (type) {
                // Reads s7size single bytes, moving one converter size each time, and turns them
                // into text with the platform default charset.
                case "Array":
                    c = new ByteConverter();
                    size = Integer.parseInt(el.attributeValue("s7size"));
                    byt = new byte[size];
                    for (int i = 0; i < size; i++) {
                        byt[i] = (byte) c.extract(Byte.class, bs, byteOffset, bitOffset);
                        byteOffset = byteOffset + c.getSizeInBytes();
                    }
                    el.addText(XML10Support.filterToValidXmlString(new String(byt)));
                    break;
                case "Bit":
                    c = new BitConverter();
                    Boolean b = (Boolean) c.extract(Boolean.class, bs, byteOffset, bitOffset);
                    el.addText(b.toString());
                    // Bit fields carry into the byte offset. With a one-bit size, a Bit at
                    // bitOffset 7 gives 7+1 = 8, so byteOffset grows by 8/8 = 1 and bitOffset
                    // wraps to 8%8 = 0. At bitOffset 2 the byte stays the same and bitOffset
                    // becomes 3.
                    byteOffset = byteOffset + (bitOffset + c.getSizeInBits()) / 8;
                    bitOffset = (bitOffset + c.getSizeInBits()) % 8;
                    break;
                case "Byte":
                    c = new ByteConverter();
                    Byte by = (Byte) c.extract(Byte.class, bs, byteOffset, bitOffset);
                    el.addText(XML10Support.filterToValidXmlString(by.toString()));
                    // Every type other than Bit advances only byteOffset, by the converter's size,
                    // and leaves bitOffset where the last Bit put it.
                    byteOffset = byteOffset + c.getSizeInBytes();
                    break;
                case "DateAndTime":
                    c = new DateAndTimeConverter();
                    Date d = (Date) c.extract(Date.class, bs, byteOffset, bitOffset);
                    // Dates are rendered with the shared pattern in the JVM's default time zone,
                    // which is the same text convert parses back.
                    el.addText(sdf.get().format(d));
                    byteOffset = byteOffset + c.getSizeInBytes();
                    break;
                case "Date":
                    c = new DateConverter();
                    Date da = (Date) c.extract(Date.class, bs, byteOffset, bitOffset);
                    el.addText(sdf.get().format(da));
                    byteOffset = byteOffset + c.getSizeInBytes();
                    break;
                case "Integer":
                    c = new IntegerConverter();
                    Integer i = (Integer) c.extract(Integer.class, bs, byteOffset, bitOffset);
                    el.addText(i.toString());
                    byteOffset = byteOffset + c.getSizeInBytes();
                    break;
                case "Long":
                    c = new LongConverter();
                    Long l = (Long) c.extract(Long.class, bs, byteOffset, bitOffset);
                    el.addText(l.toString());
                    byteOffset = byteOffset + c.getSizeInBytes();
                    break;
                case "Real":
                    c = new RealConverter();
                    Float f = (Float) c.extract(Float.class, bs, byteOffset, bitOffset);
                    el.addText(f.toString());
                    byteOffset = byteOffset + c.getSizeInBytes();
                    break;
                case "String":
                    c = new StringConverter();
                    String s = (String) c.extract(String.class, bs, byteOffset, bitOffset);
                    size = Integer.parseInt(el.attributeValue("s7size"));
                    el.addText(XML10Support.filterToValidXmlString(s));
                    // A String field moves the cursor by s7size plus the converter's own size,
                    // whatever text was read. s7size therefore has to match the length declared in
                    // the PLC, not the length of the current value. For example, s7size 20 always
                    // advances 20 bytes plus the converter size.
                    byteOffset = byteOffset + size + c.getSizeInBytes();
                    break;
                case "Time":
                    c = new TimeConverter();
                    Long t = (Long) c.extract(Long.class, bs, byteOffset, bitOffset);
                    el.addText(t.toString());
                    byteOffset = byteOffset + c.getSizeInBytes();
                    break;
                // An unknown type leaves the element empty and does not move the cursor, so the
                // next element is decoded at the same position.
                default:
                    break;
            }
        }
        return doc;
    }




    /**
     * Builds the block's bytes from the children's text through convert, then sends them to data
     * block dbnum at offset. On success the unchanged input document is returned. On failure it
     * returns a document with the exception text only, without the cause that doRead appends.
     */
    @AdapterOperation(name = "Write")
    public X4Document doWrite(X4Document input) {
        com.github.s7connector.api.S7Connector connector = null;
        try {
            Document doc = input.getAsDocument();
            connector = S7ConnectorFactory.buildTCPConnector()
                    .withHost(config.getHost())
                    .withRack(config.getRack())
                    .withSlot(config.getSlot())
                    .build();
            Element docRoot = doc.getRootElement();
            int dbnum = Integer.parseInt(docRoot.attributeValue("dbnum"));
            int offset = Integer.parseInt(docRoot.attributeValue("offset"));
            int bytes = Integer.parseInt(docRoot.attributeValue("bytes"));
            // Parts of the buffer that no child covers stay zero and are still sent. A bytes value
            // larger than the fields therefore overwrites the rest of the range with zeros.
            byte[] bs = convert(doc, bytes);
            // log each byte as an 8-digit binary string
            for (byte b : bs) {
                // Masking with 255 gives the unsigned value, and OR with 256 forces a ninth
                // leading 1, which substring(1) drops so leading zeros survive. For example, 5
                // gives 261, "100000101", then "00000101", while -1 gives 511 and "11111111".
                LOGGER.info(Integer.toBinaryString(b & 255 | 256).substring(1));
            }
            // Reached only when every field was encoded; a parse failure in convert throws before
            // anything is sent.
            connector.write(DaveArea.DB, dbnum, offset, bs);
            status.setOk();
            return input;

        } catch (Exception e) {
            LogHelper.generalError(e);
            status.setError();

            return X4DocumentFactory.createX4Document(e.toString(), StandardCharsets.UTF_8.name(), null);
        } finally {
            // As in doRead, the connection is closed whatever the outcome.
            if (connector != null) {
                try {
                    connector.close();
                } catch (IOException e) {
                    LogHelper.generalError(e);
                }
            }
        }
    }

    /**
     * Uses the same cursor rules as parse, placing each child's value into a zero-filled array
     * whose length is the request's byte count.
     */
    private byte[] convert(Document doc, int length) throws ParseException {
        List<Element> inputs = doc.selectNodes("/*/*").stream().map(Element.class::cast).collect(Collectors.toList());
        Iterator<Element> it = inputs.iterator();
        int byteOffset = 0;
        int bitOffset = 0;
        S7Serializable c = null;
        byte[] bs = new byte[length];
        Element el;
        while (it.hasNext()) {
            el = it.next();
            String type = el.attributeValue("s7type");
            int size = 0;
            byte[] byt;
            switch (type) {
                case "Array":
                    c = new ByteConverter();
                    size = Integer.parseInt(el.attributeValue("s7size"));
                    // The text is encoded with the platform default charset and must yield at
                    // least s7size bytes, or the indexing below throws. Bytes beyond s7size are
                    // not written.
                    byt = el.getText().getBytes();
                    for (int i = 0; i < size; i++) {
                        c.insert(byt[i], bs, byteOffset, bitOffset, c.getSizeInBytes());
                        byteOffset = byteOffset + c.getSizeInBytes();
                    }
                    break;
                case "Bit":
                    c = new BitConverter();
                    // Any text other than "true" in any letter case becomes false, so a misspelled
                    // value writes a cleared bit rather than failing.
                    Boolean b = Boolean.parseBoolean(el.getText());
                    c.insert(b, bs, byteOffset, bitOffset, c.getSizeInBits());
                    byteOffset = byteOffset + (bitOffset + c.getSizeInBits()) / 8;
                    bitOffset = (bitOffset + c.getSizeInBits()) % 8;
                    break;
                case "Byte":
                    c = new ByteConverter();
                    // Byte.parseByte accepts only -128 to 127, so a value such as 200 throws
                    // NumberFormatException and the whole write fails.
                    Byte by = Byte.parseByte(el.getText());
                    c.insert(by, bs, byteOffset, bitOffset, c.getSizeInBytes());
                    byteOffset = byteOffset + c.getSizeInBytes();
                    break;
                case "DateAndTime":
                    c = new DateAndTimeConverter();
                    // The text must start with the yyyy-MM-dd'T'HH:mm:ss pattern, read in the
                    // JVM's default time zone, or parse throws ParseException and nothing is
                    // written.
                    Date d = sdf.get().parse(el.getText());
                    c.insert(d, bs, byteOffset, bitOffset, c.getSizeInBytes());
                    byteOffset = byteOffset + c.getSizeInBytes();
                    break;
                case "Date":
                    c = new DateConverter();
                    d = sdf.get().parse(el.getText());
                    c.insert(d, bs, byteOffset, bitOffset, c.getSizeInBytes());
                    byteOffset = byteOffset + c.getSizeInBytes();
                    break;
                case "Integer":
                    c = new IntegerConverter();
                    Integer i = Integer.parseInt(el.getText());
                    c.insert(i, bs, byteOffset, bitOffset, c.getSizeInBytes());
                    byteOffset = byteOffset + c.getSizeInBytes();
                    break;
                case "Long":
                    c = new LongConverter();
                    Long l = Long.parseLong(el.getText());
                    c.insert(l, bs, byteOffset, bitOffset, c.getSizeInBytes());
                    byteOffset = byteOffset + c.getSizeInBytes();
                    break;
                case "Real":
                    c = new RealConverter();
                    Float f = Float.parseFloat(el.getText());
                    c.insert(f, bs, byteOffset, bitOffset, c.getSizeInBytes());
                    byteOffset = byteOffset + c.getSizeInBytes();
                    break;
                case "String":
                    c = new StringConverter();
                    size = Integer.parseInt(el.attributeValue("s7size"));
                    String s = el.getText();
                    // Here s7size is passed as the length, whereas the other types pass the
                    // converter's size; this matches the cursor step below.
                    c.insert(s, bs, byteOffset, bitOffset, size);
                    byteOffset = byteOffset + size + c.getSizeInBytes();
                    break;
                case "Time":
                    c = new TimeConverter();
                    Long t = Long.parseLong(el.getText());
                    c.insert(t, bs, byteOffset, bitOffset, c.getSizeInBytes());
                    byteOffset = byteOffset + c.getSizeInBytes();
                    break;
                // As in parse, an unknown s7type writes nothing and leaves the cursor in place.
                default:
                    break;
            }
        }
        return bs;
    }

    /**
     * Connection settings read at each call. Host is not optional, while rack and slot are plain
     * ints and stay 0 when never set.
     */
    public static class Configuration {
        @AdapterParameter(dataType = AdapterParameterDataType.STRING,
                displayName = "host",
                description = "Hostname or IP address of the PLC device.",
                optional = false)
        private String host;

        @AdapterParameter(dataType = AdapterParameterDataType.INTEGER,
                displayName = "rack",
                description = "Rack in the PLC to connect to. For the correct value, consult the PLC programmer.",
                optional = true)
        private int rack;

        @AdapterParameter(dataType = AdapterParameterDataType.INTEGER,
                displayName = "slot",
                description = "Slot in the PLC to connect to. For the correct value, consult the PLC programmer.",
                optional = true)
        private int slot;

        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public int getRack() {
            return rack;
        }

        public void setRack(int rack) {
            this.rack = rack;
        }

        public int getSlot() {
            return slot;
        }

        public void setSlot(int slot) {
            this.slot = slot;
        }
    }
}
