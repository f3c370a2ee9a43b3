package net.sysaza.utilities;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Small helpers of the platform.
 */
public final class NwUtilities {

    private NwUtilities() {
    }

    /**
     * The record version a client was sent encoded (Base64 of the version text); throws
     * IllegalArgumentException when it is not so encoded.
     */
    public static String decodeVersion(String encodedVersion) {
        return new String(Base64.getDecoder().decode(encodedVersion), StandardCharsets.UTF_8);
    }

    /**
     * The folder the runtime keeps its working files in (test agents, generated files): the
     * setting RuntimePath, else the working directory.
     */
    public static String getRuntimePath() {
        return ConfigProperties.getProperty(String.class, "RuntimePath", System.getProperty("user.dir"));
    }
}
