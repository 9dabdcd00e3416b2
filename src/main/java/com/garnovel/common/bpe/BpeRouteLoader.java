/*
 * Builds a table of BpeRoute objects from the classpath resource bperoutes.xml, keyed by
 * lowercased flow name. loadBpeRoutes drives loadRoutesFileInternal, which parses the XML and
 * hands each flow element to loadFlow. loadFlow validates the attributes, resolves the target name
 * from the RPC service metadata in genTargetName, and turns the convertReq/convertRes attributes
 * into key-renaming maps with convert. Any parse or validation failure aborts the whole load.
 */
package com.garnovel.common.bpe;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import krpc.rpc.bootstrap.spring.SpringBootstrap;
import krpc.rpc.core.ServiceMetas;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * load route mapping info from bperoutes.xml
 *
 */
public class BpeRouteLoader
{

    /**
     * Runs when the loader is constructed, so SpringBootstrap.instance must already hold a started
     * RPC app before a loader is created.
     */
    ServiceMetas serviceMetas = SpringBootstrap.instance.getRpcApp().getServiceMetas();

    /**
     * Load routes mapping info from xml.
     */
    public Map<String, BpeRoute> loadBpeRoutes()
    {
        // A LinkedHashMap keeps routes in file order; a repeated flow name replaces the earlier
        // route but keeps its first position.
        Map<String, BpeRoute> routesMap = new LinkedHashMap<>();

        try
        {
            loadRoutesFileInternal(routesMap, "bperoutes.xml");
        }
        catch (Exception e)
        {
            // Wraps both XML errors and the validation RuntimeExceptions from loadFlow, including
            // NumberFormatException from non-numeric ids, so one bad flow fails the whole load.
            throw new RuntimeException("cannot load bperoutes.xml", e);
        }
        return routesMap;
    }

    void loadRoutesFileInternal(Map<String, BpeRoute> routesMap, String mappingFile) throws Exception
    {
        InputStream is = getResource(mappingFile);

        if (is == null)
        {
            // A missing resource is not an error: the caller gets an empty route map.
            return;
        }

        DocumentBuilderFactory docbf = DocumentBuilderFactory.newInstance();
        // do not resolve external entities
        docbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        docbf.setExpandEntityReferences(false);
        DocumentBuilder docb = docbf.newDocumentBuilder();
        Document doc = docb.parse(is);
        // Only direct element children of the root element are read, and only flow elements are
        // used.
        Node root = doc.getDocumentElement();
        NodeList rootChildren = root.getChildNodes();
        for (int i = 0; i < rootChildren.getLength(); i++)
        {
            Node node = rootChildren.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE)
            {
                continue;
            }
            // Elements other than flow are ignored without error.
            switch (node.getNodeName())
            {
                case "flow":
                    loadFlow(routesMap, node);
                    break;
            }
        }
    }

    /**
     * Load flow config
     */
    private void loadFlow(Map<String, BpeRoute> routesMap, Node node)
    {
        Map<String, String> attrs = getAttrs(node);

        // Lowercasing the name makes route lookups case-insensitive only if callers also lowercase
        // their keys.
        String name = attrs.getOrDefault("name", "").toLowerCase();
        if (isEmpty(name))
        {
            throw new RuntimeException("name can not be empty");
        }

        String serviceIdStr = attrs.getOrDefault("serviceId", "");
        if (isEmpty(serviceIdStr))
        {
            throw new RuntimeException("mapping serviceId can not be empty");
        }

        String msgIdStr = attrs.getOrDefault("msgId", "");
        if (isEmpty(msgIdStr))
        {
            throw new RuntimeException("mapping msgId can not be empty");
        }
        int serviceId = Integer.parseInt(serviceIdStr);
        int msgId = Integer.parseInt(msgIdStr);

        // serviceId must be at least 2 and msgId at least 1; for example serviceId=1 is rejected
        // here even though it parses.
        if (serviceId <= 1 || msgId < 1)
        {
            throw new RuntimeException("serviceId or msgId is not valid");
        }

        String convertReq = attrs.getOrDefault("convertReq", "");
        String convertRes = attrs.getOrDefault("convertRes", "");

        BpeRoute r = new BpeRoute();
        r.name = name;
        // Resolving the name during loading means an id unknown to the service metadata fails the
        // load instead of failing later at call time.
        r.targetName = genTargetName(serviceId, msgId);
        r.convertReqMap = convert(convertReq);
        r.convertResMap = convert(convertRes);
        routesMap.put(r.name, r);
    }

    String genTargetName(int serviceId, int msgId)
    {
        String serviceName = serviceMetas.getServiceName(serviceId);
        if (serviceName == null)
        {
            throw new RuntimeException("service name not found for serviceId=" + serviceId);
        }
        // For example, service name UserService and msg name getUser give the target
        // UserService.getUser.
        String msgName = serviceMetas.getMsgNames(serviceId).get(msgId);
        if (msgName == null)
        {
            throw new RuntimeException("msg name not found for serviceId=" + serviceId + ",msgId=" + msgId);
        }
        return serviceName + "." + msgName;
    }

    Map<String, String> convert(String s)
    {
        Map<String, String> m = new LinkedHashMap<>();
        if (isEmpty(s))
        {
            return m;
        }

        // Parses entries such as "a:b, c : d" into {a=b, c=d} in order, trimming around keys and
        // values; a repeated key keeps its last value.
        String[] ss = s.split(",");
        for (String t : ss)
        {
            t = t.trim();
            // Each entry must contain a colon; without one indexOf returns -1 and substring
            // throws, which also happens for an empty entry such as the middle of "a:b,,c:d".
            int p = t.indexOf(":");
            String k = t.substring(0, p).trim();
            String v = t.substring(p + 1).trim();
            m.put(k, v);
        }
        return m;
    }

    Map<String, String> getAttrs(Node node)
    {
        Map<String, String> map = new HashMap<>();
        NamedNodeMap attrs = node.getAttributes();
        for (int j = 0; j < attrs.getLength(); j++)
        {
            Node attr = attrs.item(j);
            map.put(attr.getNodeName(), attr.getNodeValue());
        }
        return map;
    }

    InputStream getResource(String file)
    {
        // Looked up through the class loader, so the file must be at the classpath root.
        return getClass().getClassLoader().getResourceAsStream(file);
    }

    boolean isEmpty(String s)
    {
        return s == null || s.isEmpty();
    }
}
