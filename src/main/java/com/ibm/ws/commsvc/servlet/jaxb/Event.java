package com.ibm.ws.commsvc.servlet.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * One event of a client's event queue: its type, its data (a status or the peer's data) and a message.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Event {

    private EventType type;
    private String data;
    private String infoMsg;

    public EventType getType() {
        return type;
    }

    public void setType(EventType type) {
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setInfoMsg(String infoMsg) {
        this.infoMsg = infoMsg;
    }
}
