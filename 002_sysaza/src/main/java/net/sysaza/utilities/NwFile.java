package net.sysaza.utilities;

/**
 * A file path taken apart: its folder, name and extension.
 */
public final class NwFile {

    private final String path;

    private NwFile(String path) {
        this.path = path;
    }

    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The folder part of the path; empty when there is none.
     */
    public String getParent() {
        int slash = path.lastIndexOf('/');
        return slash < 0 ? "" : path.substring(0, slash);
    }

    /**
     * The text after the name's last dot; empty when there is none.
     */
    public String getExtension() {
        String name = getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    public static class NwFileBuilder {
        private String name = "";

        public NwFileBuilder setName(String name) {
            this.name = name;
            return this;
        }

        public NwFile build() {
            return new NwFile(name);
        }
    }
}
