/*
 * Checks how ConfigUtil reads the CEA settings: the shipped files, an empty folder, a file it
 * cannot use, and single bad values, each with the defaults it falls back to and the warning it
 * logs. Before each test, the registry's ConfigService is swapped for one that reads the test's
 * temporary folder, and a handler is attached that collects ConfigUtil's log messages; after the
 * test, both are undone. Each test writes the folder first and only then builds its ConfigUtil.
 */
package com.ibm.ws.commsvc;

import com.ibm.wsspi.runtime.config.ConfigService;
import com.ibm.wsspi.runtime.service.WsServiceRegistry;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConfigUtilTest {

    @TempDir
    Path folder;

    private final List<String> warnings = new ArrayList<String>();
    /**
     * Collects the text of each message logged to ConfigUtil's logger; flush and close have
     * nothing to release.
     */
    private final Handler logged = new Handler() {
        public void publish(LogRecord record) {
            warnings.add(record.getMessage());
        }

        public void flush() {
        }

        public void close() {
        }
    };
    private Object programSettings;

    @BeforeEach
    void readSettingsFromTheTestFolder() {
        // Keeps the service that was registered before the swap, so restore can put it back for
        // later tests.
        programSettings = WsServiceRegistry.getService(this, ConfigService.class);
        WsServiceRegistry.addService(ConfigService.class, new ConfigService(folder.toFile()));
        // Loggers are shared by name across tests, so this handler must be removed again in
        // restore, or later tests' warnings would land in this list.
        Logger.getLogger(ConfigUtil.class.getName()).addHandler(logged);
    }

    @AfterEach
    void restore() {
        Logger.getLogger(ConfigUtil.class.getName()).removeHandler(logged);
        // Skipped when no ConfigService was registered beforehand; the temporary-folder one then
        // stays registered.
        if (programSettings != null) {
            WsServiceRegistry.addService(ConfigService.class, programSettings);
        }
    }

    private void write(String ceaSettings) throws Exception {
        // The shipped server.xml is copied unchanged, so only cea-extension.xml differs between
        // tests.
        Files.copy(new File("src/main/config/server.xml").toPath(), folder.resolve("server.xml"));
        Files.writeString(folder.resolve("cea-extension.xml"), ceaSettings);
    }

    @Test
    void theShippedSettingsAreRead() {
        // For this test only, replaces the temporary folder with the configuration directory as
        // shipped.
        WsServiceRegistry.addService(ConfigService.class, new ConfigService(new File("src/main/config")));
        ConfigUtil config = new ConfigUtil();

        assertTrue(config.useCTItelephonyAccessMethod());
        assertEquals("localhost", config.getGatewayAddress());
        assertEquals(5062, config.getGatewayPort());
        assertEquals("TCP", config.getGatewayProtocol());
        assertEquals("ceauser", config.getSuperUsername());
        assertFalse(config.isExtractUsernameFromRequest());
        assertEquals(30, config.getMaxRequestHoldTime());
        assertEquals(100, config.getMaxEventQueueSize());
        assertEquals("1.0.0.1", config.getCeaVersion());
        // An empty list, because reading the shipped files logs nothing.
        assertEquals(List.of(), warnings);
    }

    @Test
    void withoutTheSettingsTheDefaultsAreUsed() {
        // The temporary folder is empty here, so neither settings file exists.
        ConfigUtil config = new ConfigUtil();

        assertEquals("SIP_CTI_GATEWAY", config.getTelephonyAccessMethod());
        assertEquals("localhost", config.getGatewayAddress());
        assertEquals(5060, config.getGatewayPort());
        assertEquals(30, config.getMaxRequestHoldTime());
        // -1 is the no-limit value, the same one a bad queue size falls back to in the IPv6 test.
        assertEquals(-1, config.getMaxEventQueueSize());
        assertTrue(warnings.get(0).startsWith("CWSPA0001W"), warnings.toString());
    }

    @Test
    void unreadableSettingsGiveTheDefaultsWithTheReason() throws Exception {
        // The element sets telephonyAccessMethod and has a commsvc child but no ctiGateway child,
        // so both OTHER and the 9 are ignored and the hold time stays at its default of 30.
        write("<CEASettings telephonyAccessMethod=\"OTHER\"><commsvc maxRequestHoldTime=\"9\"/></CEASettings>");
        ConfigUtil config = new ConfigUtil();

        // the ctiGateway child is missing: everything falls back, the access method included
        assertEquals("SIP_CTI_GATEWAY", config.getTelephonyAccessMethod());
        assertEquals(30, config.getMaxRequestHoldTime());
        assertTrue(warnings.get(0).startsWith("CWSPA0002W"), warnings.toString());
    }

    @Test
    void anIPv6GatewayIsBracketedAndABadQueueSizeIsNoLimit() throws Exception {
        // An address with colons gets square brackets, as an IPv6 host in a URI needs; "many" is
        // not a number, so the size stays -1 and the warning quotes the value.
        write("<CEASettings><properties name=\"com.ibm.ws.commsvc.maxEventQueueSize\" value=\"many\"/>"
                + "<ctiGateway gatewayAddress=\"::1\"/><commsvc/></CEASettings>");
        ConfigUtil config = new ConfigUtil();

        assertEquals("[::1]", config.getGatewayAddress());
        assertEquals(-1, config.getMaxEventQueueSize());
        assertTrue(warnings.get(0).startsWith("CWSPA0003W") && warnings.get(0).contains("many"), warnings.toString());
    }
}
