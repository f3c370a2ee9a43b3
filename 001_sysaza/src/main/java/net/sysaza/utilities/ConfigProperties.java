package net.sysaza.utilities;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * The settings: sysaza.properties on the class path, or the file named by the system property
 * sysaza.config or the environment variable SYSAZA_CONFIG. A system property of the same key
 * overrides a setting.
 */
public final class ConfigProperties {

    public static final String DEFAULT_FILE = "sysaza.properties";

    private static volatile Properties properties;

    private ConfigProperties() {
    }

    private static Properties properties() {
        if (properties == null) {
            synchronized (ConfigProperties.class) {
                if (properties == null) {
                    Properties loaded = new Properties();
                    String file = System.getProperty("sysaza.config", System.getenv("SYSAZA_CONFIG"));
                    try (InputStream in = file != null ? new FileInputStream(file) : ConfigProperties.class.getClassLoader().getResourceAsStream(DEFAULT_FILE)) {
                        if (in != null) {
                            loaded.load(in);
                        }
                    } catch (IOException ex) {
                        throw new IllegalStateException("Cannot read settings " + file, ex);
                    }
                    properties = loaded;
                }
            }
        }
        return properties;
    }

    /**
     * The setting, or null when it is not set or blank.
     */
    public static String getProperty(String key) {
        String value = System.getProperty(key, properties().getProperty(key));
        return value == null || value.isBlank() ? null : value.trim();
    }

    /**
     * The setting converted to type (String, Integer, Long, Double or Boolean), or defaultValue
     * when it is not set.
     */
    public static <T> T getProperty(Class<T> type, String key, T defaultValue) {
        String value = getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        Object converted;
        if (type == Integer.class) {
            converted = Integer.valueOf(value);
        } else if (type == Long.class) {
            converted = Long.valueOf(value);
        } else if (type == Double.class) {
            converted = Double.valueOf(value);
        } else if (type == Boolean.class) {
            converted = Boolean.valueOf(value);
        } else {
            converted = value;
        }
        return type.cast(converted);
    }

    /**
     * The names of the settings: the file's and the system properties'.
     */
    public static Set<String> getPropertyNames() {
        Set<String> names = new TreeSet<>(properties().stringPropertyNames());
        names.addAll(System.getProperties().stringPropertyNames());
        return names;
    }

    public static boolean getIsTest() {
        return getProperty(Boolean.class, "IsTest", false);
    }

    public static boolean getGenLocal() {
        return getProperty(Boolean.class, "GenLocal", false);
    }

    /**
     * The test agent folder to run application tests in, as an absolute path (a relative one is
     * taken from the working directory); null when the agent is to be downloaded.
     */
    public static String getLocalAutomationPath() {
        String path = getProperty("LocalAutomationPath");
        return path == null ? null : Path.of(path).toAbsolutePath().toString();
    }

    public static String getServerId() {
        return getProperty(String.class, "ServerId", "local");
    }

    public static String getLocalRunId() {
        return getProperty(String.class, "LocalRunId", "");
    }
}
