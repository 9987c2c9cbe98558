package com.ibm.ws.commsvc.servlet.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The events that one answer to an event poll carries.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class EventList {

    /**
     * Never null. Events are added through the list that getEvents() returns.
     */
    private List<Event> events = new ArrayList<Event>();

    /**
     * @return the live list of events
     */
    public List<Event> getEvents() {
        return events;
    }
}
