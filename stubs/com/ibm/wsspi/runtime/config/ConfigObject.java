/* Stand-in for the host server's configuration object: an XML element, its attributes and its child elements. */
package com.ibm.wsspi.runtime.config;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ConfigObject {

    private final Element element;

    ConfigObject(Element element) {
        this.element = element;
    }

    public String getString(String name, String defaultValue) {
        return element.hasAttribute(name) ? element.getAttribute(name) : defaultValue;
    }

    public int getInt(String name, int defaultValue) {
        return element.hasAttribute(name) ? Integer.parseInt(element.getAttribute(name)) : defaultValue;
    }

    public boolean getBoolean(String name, boolean defaultValue) {
        return element.hasAttribute(name) ? Boolean.parseBoolean(element.getAttribute(name)) : defaultValue;
    }

    /** The first child element of that name, or null. */
    public ConfigObject getObject(String name) {
        List<ConfigObject> objects = getObjectList(name);
        return objects.isEmpty() ? null : objects.get(0);
    }

    public List<ConfigObject> getObjectList(String name) {
        List<ConfigObject> objects = new ArrayList<ConfigObject>();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && child.getNodeName().equals(name)) {
                objects.add(new ConfigObject((Element) child));
            }
        }
        return objects;
    }
}
