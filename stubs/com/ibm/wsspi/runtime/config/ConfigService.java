/* Stand-in for the host server's configuration service: XML documents read from one configuration folder. */
package com.ibm.wsspi.runtime.config;

import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

public class ConfigService {

    private final File folder;

    public ConfigService(File folder) {
        this.folder = folder;
    }

    public ConfigScope getScope(int scope) {
        return new ConfigScope();
    }

    /** The objects of the document: its root element. A missing document throws FileNotFoundException. */
    public List<ConfigObject> getDocumentObjects(ConfigScope scope, String fileName) throws Exception {
        File document = new File(folder, fileName);
        return Collections.singletonList(new ConfigObject(
                DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(document).getDocumentElement()));
    }
}
