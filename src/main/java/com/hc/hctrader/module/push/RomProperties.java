/*
 * Loads the system partition's build.prop into a Properties object and answers whether any
 * property key contains a given substring.
 */
package com.hc.hctrader.module.push;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Set;

public class RomProperties {

    private final Properties properties = new Properties();

    private RomProperties() throws IOException {
        // Throws IOException if the file cannot be opened; the finally block closes the stream
        // even when load fails.
        FileInputStream in = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"));
        try {
            properties.load(in);
        } finally {
            in.close();
        }
    }

    public boolean containsKeyword(String keyword) {
        // Matches against keys only, never values, with case-sensitive contains. For example, any
        // key with "miui" inside it matches the keyword miui.
        for (String property : (Set<String>) (Set) properties.keySet()) {
            if (property.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    public static RomProperties create() throws IOException {
        return new RomProperties();
    }
}
