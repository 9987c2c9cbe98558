package com.ibm.ws.commsvc.servlet;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationModule;
import com.ibm.ws.commsvc.servlet.jaxb.CommRestRequest;
import com.ibm.ws.commsvc.servlet.jaxb.CommRestResponse;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

/**
 * Parser
 * <p/>
 * Description: Turns REST request bodies into CommRestRequest objects and CommRestResponse objects into
 * the text of the answer. XML goes through JAXB; JSON goes through Jackson reading the same JAXB
 * annotations, so the names in both forms match.
 */
public class Parser {

    /**
     * The JAXBContext is made once and shared. Marshallers and unmarshallers are made per call. A
     * failure here fails class initialization.
     */
    private static final JAXBContext jaxbContext = createJaxbContext();
    /**
     * NON_NULL leaves out unset fields in JSON, as JAXB leaves out null elements in XML.
     */
    private static final ObjectMapper jsonMapper = new ObjectMapper()
            .registerModule(new JaxbAnnotationModule())
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    /**
     * @return the response as JSON when the request's Accept header asks for JSON, else as XML
     */
    public static String marshalRestResponse(HttpServletRequest request, CommRestResponse restResponse) throws IOException {
        String accept = request.getHeader("Accept");
        // Any Accept value containing "json" gets JSON, for example "application/json". A missing
        // header gets XML.
        if (accept != null && accept.contains("json")) {
            return jsonMapper.writeValueAsString(restResponse);
        }
        try {
            StringWriter xml = new StringWriter();
            jaxbContext.createMarshaller().marshal(restResponse, xml);
            return xml.toString();
        } catch (JAXBException e) {
            throw new IOException(e);
        }
    }

    /**
     * @param body - an XML or a JSON request body
     * @return the request
     * @throws Exception if the body is neither
     */
    public static CommRestRequest parseRestRequest(String body) throws Exception {
        // A null body throws. Leading whitespace is trimmed so it cannot hide the brace. Anything
        // not starting with { is read as XML.
        String text = body.trim();
        if (text.startsWith("{")) {
            return jsonMapper.readValue(text, CommRestRequest.class);
        }
        return (CommRestRequest) jaxbContext.createUnmarshaller().unmarshal(new StringReader(text));
    }

    private static JAXBContext createJaxbContext() {
        try {
            return JAXBContext.newInstance(CommRestRequest.class, CommRestResponse.class);
        } catch (JAXBException e) {
            throw new IllegalStateException(e);
        }
    }
}
