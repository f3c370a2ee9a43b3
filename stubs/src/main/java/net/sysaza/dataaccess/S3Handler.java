/*
 * Stand-in for S3: a bucket is the folder <S3Folder>/<bucket> (setting S3Folder), an object is
 * the file at its key under it and the object's date is the file's modification time. Key and
 * secret are not checked.
 */
package net.sysaza.dataaccess;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysException;

public final class S3Handler {

    public enum ErrorCode implements ErrorCodeBase {
        DOWNLOAD_FAILED("NWS3-00001");

        private final String value;

        ErrorCode(String value) {
            this.value = value;
        }

        @Override
        public String getResourceBundleKey() {
            return value;
        }

        @Override
        public String getErrorType() {
            return "s3handler";
        }

        @Override
        public ErrorLogSeverity getErrorLogSeverity() {
            return ErrorLogSeverity.ERROR;
        }
    }

    private S3Handler() {
    }

    private static Path object(String bucket, String path) {
        return Path.of(ConfigProperties.getProperty(String.class, "S3Folder", System.getProperty("java.io.tmpdir") + "/sysaza-s3"), bucket, path);
    }

    /**
     * The object's last modified date; null when there is no such object.
     */
    public static String getObjectDate(String key, String secret, String bucket, String region, String path) {
        File file = object(bucket, path).toFile();
        return file.isFile() ? String.valueOf(file.lastModified()) : null;
    }

    /**
     * Copies the object into localDir under its base name.
     */
    public static void downloadS3Files(String key, String secret, String bucket, String region, String path, String localDir) throws NwException {
        Path source = object(bucket, path);
        try {
            Files.createDirectories(Path.of(localDir));
            Files.copy(source, Path.of(localDir, source.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            throw new NwSysException(ex, ErrorCode.DOWNLOAD_FAILED, path);
        }
    }
}
