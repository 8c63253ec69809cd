/*
 * Connection settings for the OPC adapter, exposed through getters and setters. Each field carries
 * an AdapterParameter annotation that describes its type, display name, optionality and default.
 */
package de.lanritro.integration.adapter.opc;

import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;

public class ConfigurationBean {
	/**
	 * The field initialisers repeat the annotation defaults, so a bean created without any
	 * configuration already holds these values.
	 */
	@AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "Host", description = "Host", optional = true, defaultValue = "localhost")
	private String Host = "localhost";
	/**
	 * Domain, user and password default to empty strings rather than null, so reading them before
	 * configuration returns an empty value.
	 */
	@AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "Domain", description = "Domain", optional = true )
	private String Domain = "";
	@AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "User", description = "User", optional = true)
	private String User = "";
	@AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "Password", description = "Password", optional = true)
	private String Password = "";
	/**
	 * Clsid and ProgID are plain strings kept exactly as given; the bean does not check their
	 * format.
	 */
	@AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "Clsid", description = "Clsid", optional = true, defaultValue = "3DA28330-68CB-11d2-9C65-0021A0020009")
	private String Clsid = "3DA28330-68CB-11d2-9C65-0021A0020009";
	@AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "ProgID", description = "ProgID", optional = true, defaultValue = "INAT TcpIpH1 OPC Server")
	private String ProgID = "INAT TcpIpH1 OPC Server";

	public String getHost() {
		return Host;
	}

	public void setHost(String host) {
		Host = host;
	}

	public String getDomain() {
		return Domain;
	}

	public void setDomain(String domain) {
		Domain = domain;
	}

	public String getUser() {
		return User;
	}

	public void setUser(String user) {
		User = user;
	}

	public String getPassword() {
		return Password;
	}

	public void setPassword(String password) {
		Password = password;
	}

	public String getClsid() {
		return Clsid;
	}

	public void setClsid(String clsid) {
		Clsid = clsid;
	}

	public String getProgID() {
		return ProgID;
	}

	public void setProgID(String progID) {
		ProgID = progID;
	}

}
