/*
 * Maps one Subscription element through JAXB. The nodeIndex, nodeIdentifier and nodeIdentifierType
 * attributes name the node to watch. The type attribute chooses DATA_CHANGE or EVENT, and nested
 * Field elements become OpcUaEventField filter entries. A field stays null when its attribute is
 * absent. The two interval getters are the exception, since they turn a missing value into 0.
 * Instances are collected in the subscriptions list of OpcUaSubscriptions.
 */
package de.lanritro.integration.adapter.opcua.beans.adapterinput;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Beschreibt eine Subscription.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "Subscription")
public class OpcUaSubscription {
    /**
     * No attribute name is given, so each attribute is named after its Java field, for example
     * type="EVENT" or nodeIndex="2".
     */
    @XmlAttribute
    private SubscriptionType type;

    @XmlAttribute
    private Integer nodeIndex;

    @XmlAttribute
    private String nodeIdentifier;

    @XmlAttribute
    private String nodeIdentifierType;

    // OPC Hilfsparameter. Liefert 0, wenn nicht gesetzt.
    @XmlAttribute
    private Integer samplingInterval;

    // OPC Hilfsparameter. Liefert 0, wenn nicht gesetzt.
    @XmlAttribute
    private Integer publishingInterval;

    // Beschreibt die Filter.
    @XmlElements(@XmlElement(name = "Field", type = OpcUaEventField.class))
    private List<OpcUaEventField> eventFields;

    public SubscriptionType getType() {
        return type;
    }

    public void setType(SubscriptionType type) {
        this.type = type;
    }

    public Integer getNodeIndex() {
        return nodeIndex;
    }

    public void setNodeIndex(Integer nodeIndex) {
        this.nodeIndex = nodeIndex;
    }

    public String getNodeIdentifier() {
        return nodeIdentifier;
    }

    public void setNodeIdentifier(String nodeIdentifier) {
        this.nodeIdentifier = nodeIdentifier;
    }

    public List<OpcUaEventField> getEventFields() {
        return eventFields;
    }

    public void setEventFields(List<OpcUaEventField> eventFields) {
        this.eventFields = eventFields;
    }

    public String getNodeIdentifierType() {
        return nodeIdentifierType;
    }

    public void setNodeIdentifierType(String nodeIdentifierType) {
        this.nodeIdentifierType = nodeIdentifierType;
    }

    /**
     * The null check must come before the implicit unboxing to int, or a missing attribute would
     * throw a NullPointerException. A missing attribute gives 0, and samplingInterval="500" gives
     * 500.
     */
    public int getSamplingInterval() {
        if(samplingInterval == null) return 0;
        return samplingInterval;
    }

    public void setSamplingInterval(Integer samplingInterval) {
        this.samplingInterval = samplingInterval;
    }

    /**
     * This uses the same null-to-0 rule as getSamplingInterval, so callers always get an int,
     * never null.
     */
    public int getPublishingInterval() {
        if(publishingInterval == null) return 0;
        return publishingInterval;
    }

    public void setPublishingInterval(Integer publishingInterval) {
        this.publishingInterval = publishingInterval;
    }

    /**
     * The type attribute must be exactly "DATA_CHANGE" or "EVENT".
     */
    @XmlEnum(String.class)
    public enum SubscriptionType {
        DATA_CHANGE,
        EVENT
    }
}
