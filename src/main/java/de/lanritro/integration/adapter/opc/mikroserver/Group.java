/*
 * Wraps one OPC group on an OPC DA server and moves item values between it and plain string maps.
 * The constructor adds the group, registers the configured item ids and keeps lookup tables
 * between item ids, the client handles it assigned and the server handles the server returned.
 * readValues and writeValues both start with a synchronous device read over all server handles.
 * Reading turns each variant into a string, while writing uses that read to learn each item's type
 * and converts the given string to it before a synchronous write. Only string, boolean and
 * unsigned 16-bit items are handled.
 */
package de.lanritro.integration.adapter.opc.mikroserver;

import de.lanritro.integration.adapter.opc.TimeLog;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.JIVariant;
import org.openscada.opc.dcom.common.KeyedResult;
import org.openscada.opc.dcom.common.KeyedResultSet;
import org.openscada.opc.dcom.common.Result;
import org.openscada.opc.dcom.common.ResultSet;
import org.openscada.opc.dcom.da.OPCDATASOURCE;
import org.openscada.opc.dcom.da.OPCITEMDEF;
import org.openscada.opc.dcom.da.OPCITEMRESULT;
import org.openscada.opc.dcom.da.OPCITEMSTATE;
import org.openscada.opc.dcom.da.WriteRequest;
import org.openscada.opc.dcom.da.impl.OPCGroupStateMgt;
import org.openscada.opc.dcom.da.impl.OPCItemMgt;
import org.openscada.opc.dcom.da.impl.OPCServer;
import org.openscada.opc.dcom.da.impl.OPCSyncIO;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Group {

	private static final Logger LOGGER = LoggerFactory.getLogger(Group.class);

	private OPCServer server;
	private OPCGroupStateMgt group;
	private OPCItemMgt itemManagement;
	private OPCSyncIO syncIO;

	public Group(OPCServer server, String groupName, List<String> itemIds)
			throws JIException, IllegalArgumentException, UnknownHostException {
		this.server = server;
		this.group = server.addGroup("X4-Accessgroup-"+ groupName, true, 100, 1234, 60, 0f,
				1033);
		// registerItems needs itemManagement, so it must be fetched before the items are
		// registered.
		this.itemManagement = this.group.getItemManagement();
		registerItems(itemIds);
		syncIO = this.group.getSyncIO();
	}

	/**
	 * Instance field initializers run before the constructor body, so these maps exist when
	 * registerItems is called even though they are declared after the constructor.
	 */
	private Map<Integer, String> sh2id = new HashMap<Integer, String>();
	private Map<String, Integer> id2sh = new HashMap<String, Integer>();
	private Map<Integer, String> ch2id = new HashMap<Integer, String>();
	private Map<String, Integer> id2ch = new HashMap<String, Integer>();

	private Integer[] serverHandles;
	/**
	 * Next client handle to assign; it starts at 0 and grows by one per registered item.
	 */
	private int handle = 0;

	private synchronized void registerItems(List<String> itemIds) throws JIException {

		List<OPCITEMDEF> items = new ArrayList<OPCITEMDEF>();
		for (String itemId : itemIds) {
			final OPCITEMDEF item = new OPCITEMDEF();
			item.setItemID(itemId);
			// Client handles follow list order, so on the first call the item at position i gets
			// handle i.
			item.setClientHandle(handle++);
			items.add(item);

			Integer ch = item.getClientHandle();
			ch2id.put(ch, itemId);
			id2ch.put(itemId, ch);
		}
		OPCITEMDEF[] itemArray = items.toArray(new OPCITEMDEF[items.size()]);

		this.itemManagement.validate(itemArray);

		KeyedResultSet<OPCITEMDEF, OPCITEMRESULT> result = this.itemManagement.add(itemArray);

		this.serverHandles = new Integer[itemArray.length];
		for (int i = 0; i < itemArray.length; i++) {
			// Reads results by position, which relies on the add result keeping the order of
			// itemArray and thus of itemIds.
			this.serverHandles[i] = result.get(i).getValue().getServerHandle();
			sh2id.put(this.serverHandles[i], itemIds.get(i));
			id2sh.put(itemIds.get(i), this.serverHandles[i]);
		}

		this.itemManagement.setActiveState(true, this.serverHandles);

		Integer[] clientHandles = new Integer[this.serverHandles.length];
		for (int i = 0; i < this.serverHandles.length; i++) {
			// The handles 0 to n-1 set here match the ones given in the item definitions, which
			// writeValues relies on when it uses a client handle as an index.
			clientHandles[i] = i;
		}
		this.itemManagement.setClientHandles(this.serverHandles, clientHandles);
	}

	public Map<String, String> readValues() throws JIException {

		TimeLog log = new TimeLog(LOGGER, "debug", "syncIO.read(OPCDATASOURCE.OPC_DS_DEVICE, serverHandles)");
		// Reads straight from the device rather than a cache, for every registered item at once.
		KeyedResultSet<Integer, OPCITEMSTATE> itemState = this.syncIO
				.read(OPCDATASOURCE.OPC_DS_DEVICE, serverHandles);
		log.stop();
		Map<String, String> values = new HashMap<String, String>();
		for (KeyedResult<Integer, OPCITEMSTATE> itemStateEntry : itemState) {
			Integer serverHandle = itemStateEntry.getKey();
			String name = sh2id.get(serverHandle);
			log = new TimeLog(LOGGER, "debug", "readItem(server, itemStateEntry) --> " + name);
			String value = readItem(server, itemStateEntry, name);
			log.stop();
			// A value is null when the item reported an error or has an unsupported type, so the
			// map can hold null values.
			values.put(name, value);
		}

		return values;

	}

	public void writeValues(Map<String, String> values) throws JIException {

		// This read only serves to learn each item's current variant type for createItem.
		KeyedResultSet<Integer, OPCITEMSTATE> itemState = this.syncIO
				.read(OPCDATASOURCE.OPC_DS_DEVICE, serverHandles);

		Map<String, WriteRequest> writes = new HashMap<String, WriteRequest>();
		for (Map.Entry<String, String> entry : values.entrySet()) {
			String itemId = entry.getKey();
			String itemValue = entry.getValue();

			LOGGER.info("preparing item " + itemId + " for writing.");
			Integer sh = id2sh.get(itemId);
			Integer ch = id2ch.get(itemId);

			// The client handle doubles as the position in itemState, because handles were
			// assigned 0, 1, 2 and so on in registration order.
			JIVariant writeValue = createItem(itemState.get(ch), itemValue);
			if (writeValue == null) {
				LOGGER.warn("The type of item " + itemId + " is not supported for writing. The item will not be written.");
				continue;
			}
			WriteRequest write = new WriteRequest(sh, writeValue);
			
			if (writes.containsKey(itemId)) {
				LOGGER.warn("Multiple write requests for item "+itemId+" found. Only the last request will be used, the previous write requests for that item will be ignored.");
			}
			writes.put(itemId, write);
		}

		WriteRequest[] writeRequests = writes.values().toArray(
				new WriteRequest[writes.size()]);
		ResultSet<WriteRequest> writeResults = this.syncIO.write(writeRequests);

		// Failed writes are only logged, not thrown, so a caller cannot tell from the return which
		// items were written.
		for (Result<WriteRequest> result : writeResults) {
			int errorCode = result.getErrorCode();
			if (errorCode != 0) {
				Integer sh = result.getValue().getServerHandle();
				String itemId = sh2id.get(sh);
				logOpcError(itemId, errorCode);
			}
		}

	}

	private String readItem(OPCServer server,
			KeyedResult<Integer, OPCITEMSTATE> itemState, String name)
			throws JIException {
		int errorCode = itemState.getErrorCode();
		String valueString = null;
		if (errorCode != 0) {
			logOpcError(name, errorCode);
			return null;
		}

		JIVariant value = itemState.getValue().getValue();

		// Types other than these three leave valueString null.
		switch (value.getType()) {
		case JIVariant.VT_BSTR:
			valueString = value.getObjectAsString2();
			break;
		case JIVariant.VT_BOOL:
			valueString = Boolean.toString(value.getObjectAsBoolean());
			break;
		case JIVariant.VT_UI2:
			valueString = value.getObjectAsUnsigned().getValue().toString();
			break;
		}

		return valueString;
	}

	private JIVariant createItem(
			KeyedResult<Integer, OPCITEMSTATE> itemState, String valueString)
			throws JIException {

		JIVariant value = itemState.getValue().getValue();
		LOGGER.info("Type " + value.getType()+": string: "+valueString);
		switch (value.getType()) {
		case JIVariant.VT_BSTR:
			return new JIVariant(valueString);
		case JIVariant.VT_BOOL:
			// Any text other than true, in any letter case, becomes false.
			return new JIVariant(Boolean.parseBoolean(valueString));
		case JIVariant.VT_UI2:
			// Integer.decode accepts decimal, hex and octal forms, so 0x10 gives 16 and 010 gives
			// 8; text that is not a number throws NumberFormatException out of writeValues.
			Integer usv =  Integer.decode(valueString);
			LOGGER.info("Integer is:"+usv);
			return new JIVariant(usv.intValue());
		}
		// Unsupported item types yield null, and writeValues leaves such an item out.
		return null;
	}

	private void logOpcError(String name, int errorCode) throws JIException {
		// Asks the server to translate the OPC error code into readable text.
		String text = server.getCommon().getErrorString(errorCode, 1033);
		LOGGER.warn("Problem while processing item " + name + " : " + text);
	}

}
