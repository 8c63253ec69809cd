package de.lanritro.integration.adapter.iec;

import de.lanritro.integration.util.XML10Support;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Base64;
import java.util.Date;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.dom4j.Element;
import org.openmuc.openiec61850.BasicDataAttribute;
import org.openmuc.openiec61850.Fc;
import org.openmuc.openiec61850.FcModelNode;
import org.openmuc.openiec61850.ModelNode;
import org.openmuc.openiec61850.ServerModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to serialize the server model.
 */
public class ModelSerializer
{
    /**
     * Group 2 becomes the XML attribute name, for example "getValue" gives "Value".
     */
    private static final Pattern METHOD_PATTERN = Pattern.compile("^(get|is|has)(.*)$");

    private static final Logger LOGGER = LoggerFactory.getLogger(ModelSerializer.class);

    private ModelSerializer()
    {
    }

    /**
     * Serializes a server model into an XML element.
     *
     * @param serverModel  the server model to write
     * @param element the element to write the server model into
     */
    public static void serialize(ServerModel serverModel, Element element)
    {
        // Write nodes to element
        serverModel.forEach(childNode -> serialize(childNode, element, null, Optional.empty()));
    }

    /**
     * Serialize the given model node to the given xml element. In case the given consumer is defined,
     * it will be applied to each BasicDataAttribute. The fc filter will be applied by testing if the node 
     * matches the filter, otherwise the node will not be serialized.
     *
     * @param modelNode            the model node to write.
     * @param element              the xml element to write to.
     * @param fcFilter             the optional functional constraint filter.
     * @param prepareFcModelNode   the optional consumer to prepare FcModelNodes.
     * @return true in case the node was serialized, false otherwise
     */
    public static boolean serialize(ModelNode modelNode,
                                    Element element,
                                    Fc fcFilter,
                                    Consumer<FcModelNode> prepareFcModelNode)
    {
        // A null consumer is allowed and means data values are not read.
        return serialize(modelNode, element, fcFilter, Optional.ofNullable(prepareFcModelNode));
    }

    /**
     * Serialize the given model node to the given xml element. In case the given consumer is defined,
     * it will be applied to each BasicDataAttribute. The fc filter will be applied by testing if the node 
     * matches the filter, otherwise the node will not be serialized.
     *
     * @param modelNode            the model node to write.
     * @param element              the xml element to write to.
     * @param fcFilter             the optional functional constraint filter.
     * @param prepareFcModelNode   the optional consumer to prepare FcModelNodes.
     * @return true in case the node was serialized, false otherwise
     */
    private static boolean serialize(ModelNode modelNode,
                                     Element element,
                                     Fc fcFilter,
                                     Optional<Consumer<FcModelNode>> prepareFcModelNode)
    {
        // A node that fails the filter is dropped together with its whole subtree. Children are
        // checked against the same filter, so non-matching siblings are left out too.
        boolean serializedNode = matches(modelNode, fcFilter);
        if (serializedNode)
        {
            // The element name is the node's runtime class name, so the XML shape follows the
            // library's class hierarchy.
            Element nodeElement = element.addElement(modelNode.getClass().getSimpleName());
            nodeElement.addAttribute("Name", XML10Support.filterToValidXmlString(modelNode.getName()));
            nodeElement.addAttribute("ObjectReference", XML10Support.filterToValidXmlString(modelNode.getReference().toString()));
            if (modelNode instanceof FcModelNode)
            {
                serialize((FcModelNode)modelNode, nodeElement, prepareFcModelNode);
            }
        
            modelNode.forEach(childNode -> serialize(childNode, nodeElement, fcFilter, prepareFcModelNode));
        }
        
        return serializedNode;
    }

    private static boolean matches(ModelNode modelNode, Fc fcFilter)
    {        
        // A null filter matches everything, even before the null check on the node.
        if (fcFilter == null)
        {
            return true;
        }
        
        if (modelNode == null)
        {
            return false;
        }
        
        // A node matches if its own Fc equals the filter or if any descendant matches. With filter
        // ST, a parent whose only ST child sits among MX children matches, but the MX children are
        // not written. The reduce over an empty child list yields false. The whole subtree is
        // visited without short-circuiting.
        boolean isMatching = false;
        if (modelNode instanceof FcModelNode)
        {
            FcModelNode fcModelNode = (FcModelNode)modelNode;                        
            isMatching = fcModelNode.getFc().equals(fcFilter);
        }
        
        if (!isMatching && modelNode.getChildren() != null)
        {
            Optional<Boolean> hasMatchingChildren = modelNode.getChildren().stream().map(childNode -> matches(childNode, fcFilter)).reduce((a, b) -> a || b);
            return hasMatchingChildren.orElse(false);
        }
        else
        {
            return isMatching;            
        }
    }
    
    /**
     * The Fc attribute is always written. Values are written only for BasicDataAttribute nodes,
     * and only when a consumer is present. The consumer runs first, so the values written are the
     * ones just fetched.
     */
    private static void serialize(FcModelNode fcModelNode, Element element, Optional<Consumer<FcModelNode>> prepareFcModelNode)
    {
        // write functional constraint
        element.addAttribute("Fc", fcModelNode.getFc().name());
        
        // write specific attributes
        if (prepareFcModelNode.isPresent() && fcModelNode instanceof BasicDataAttribute)
        {
            BasicDataAttribute basicDataAttribute = (BasicDataAttribute)fcModelNode;
            prepareFcModelNode.get().accept(basicDataAttribute);
            serialize(basicDataAttribute, element);
        }
    }
    
    /**
     * getValue is looked up among the public methods, including inherited ones. If the concrete
     * class also declares it, the later pass writes "Value" again, and dom4j replaces the existing
     * attribute.
     */
    private static void serialize(BasicDataAttribute basicDataAttribute, Element element)
    {
        // Fetch values
        try
        {
            invokeMethodAndAddAttribute(basicDataAttribute.getClass().getMethod("getValue"), basicDataAttribute, element);
        }
        catch (NoSuchMethodException | SecurityException e)
        {
            // No default value
        }
        
        // Write other values
        Stream.of(basicDataAttribute.getClass().getDeclaredMethods()).forEach((method) -> invokeMethodAndAddAttribute(method, basicDataAttribute, element));
    }

    /**
     * Only public get/is/has methods are invoked, and always without arguments. One that needs
     * arguments fails with IllegalArgumentException and is logged and skipped. A byte[] becomes
     * Base64, so {1,2,3} gives "AQID". A Date becomes an ISO-8601 UTC instant. A null result
     * becomes the text "null".
     */
    private static void invokeMethodAndAddAttribute(Method method, BasicDataAttribute basicDataAttribute, Element element)
    {
        Matcher matcher = METHOD_PATTERN.matcher(method.getName());
        if (Modifier.isPublic(method.getModifiers()) && matcher.find())
        {
            try
            {
                Object result = method.invoke(basicDataAttribute);
                
                if (byte[].class.isInstance(result))
                {
                    result = Base64.getEncoder().encodeToString(byte[].class.cast(result));
                }
                else if (Date.class.isInstance(result))
                {
                    result = ((Date)result).toInstant().toString();
                }
                
                element.addAttribute(matcher.group(2), XML10Support.filterToValidXmlString(String.valueOf(result)));
            }
            catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
            {
                LOGGER.warn("Could not read value for " + matcher.group(2), e);
            }
        }
    }
}
