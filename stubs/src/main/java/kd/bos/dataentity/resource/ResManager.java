// Stands in for the platform's ResManager: it holds no other language, so a text is given back as written.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
