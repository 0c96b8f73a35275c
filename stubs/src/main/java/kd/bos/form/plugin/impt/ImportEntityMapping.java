// Stands in for the platform's ImportEntityMapping: the file's columns of an entity, and its entries' mappings.
package kd.bos.form.plugin.impt;

import java.util.LinkedHashMap;
import java.util.Map;

public class ImportEntityMapping {
    private final Map<String, ColInfo> cols = new LinkedHashMap<>();
    private final Map<String, ImportEntityMapping> entries = new LinkedHashMap<>();

    /** Column key to its column, in the file's order. */
    public Map<String, ColInfo> getCols() {
        return cols;
    }

    public Map<String, ImportEntityMapping> getEntries() {
        return entries;
    }

    /** One column: the name shown in the file and the property it fills. */
    public static class ColInfo {
        private final String displayName;
        private final String property;

        public ColInfo(String displayName, String property) {
            this.displayName = displayName;
            this.property = property;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getProperty() {
            return property;
        }
    }
}
