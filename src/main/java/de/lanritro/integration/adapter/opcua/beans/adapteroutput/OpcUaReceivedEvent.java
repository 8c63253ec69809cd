/*
 * Holds an output message for a received event. It writes a type attribute fixed to EVENT, a Node
 * element, and a Fields wrapper with one Field per OpcUaEventFieldResponse. It shares the root
 * name Message with OpcUaReceivedDataChange, and the type attribute separates the two kinds of
 * message.
 */
package de.lanritro.integration.adapter.opcua.beans.adapteroutput;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Beschreibt ein Event.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "Message")
public class OpcUaReceivedEvent {
    /**
     * It is set at declaration and has no setter, so every instance is written with type="EVENT".
     */
    @XmlAttribute
    private String type = "EVENT";

    @XmlElement(name = "Node")
    private OpcUaNode nodeDescription;

    /**
     * The wrapper gives Fields with a Field child for each entry. A null list leaves out Fields
     * completely, while an empty list writes an empty Fields element.
     */
    @XmlElementWrapper(name = "Fields")
    @XmlElements(@XmlElement(name = "Field", type = OpcUaEventFieldResponse.class))
    private List<OpcUaEventFieldResponse> eventFields;

    public OpcUaReceivedEvent() {
    }

    /**
     * The list is stored by reference, so later changes to the caller's list show up when this
     * object is marshalled.
     */
    public OpcUaReceivedEvent(OpcUaNode nodeDescription, List<OpcUaEventFieldResponse> eventFields) {
        this.nodeDescription = nodeDescription;
        this.eventFields = eventFields;
    }

    public OpcUaNode getNodeDescription() {
        return nodeDescription;
    }

    public void setNodeDescription(OpcUaNode nodeDescription) {
        this.nodeDescription = nodeDescription;
    }

    public List<OpcUaEventFieldResponse> getEventFields() {
        return eventFields;
    }

    public void setEventFields(List<OpcUaEventFieldResponse> eventFields) {
        this.eventFields = eventFields;
    }
}
