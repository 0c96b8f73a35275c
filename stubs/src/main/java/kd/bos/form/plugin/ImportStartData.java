// Stands in for the platform's ImportStartData: the import types that the import form offers.
package kd.bos.form.plugin;

public class ImportStartData {
    public enum ImportStartTypeEnum {
        OVERRIDE("override");

        private final String type;

        ImportStartTypeEnum(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }
}
