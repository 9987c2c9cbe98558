/*
 * Stand-in for the host server's install folder: the installed products, one properties file (id, version) each,
 * named *.product under properties/version of that folder. No folder, no products.
 */
package com.ibm.websphere.product;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.Properties;

public class WASDirectory {

    private final String installRoot;

    public WASDirectory(String installRoot) {
        this.installRoot = installRoot;
    }

    public WASProductInfo[] getWASProductInfoInstances() {
        File[] files = installRoot == null ? null
                : new File(installRoot, "properties/version").listFiles((folder, name) -> name.endsWith(".product"));
        if (files == null) {
            return new WASProductInfo[0];
        }
        WASProductInfo[] products = new WASProductInfo[files.length];
        for (int i = 0; i < files.length; i++) {
            Properties product = new Properties();
            try (Reader reader = new FileReader(files[i])) {
                product.load(reader);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            products[i] = new WASProductInfo(product.getProperty("id"), product.getProperty("version"));
        }
        return products;
    }
}
