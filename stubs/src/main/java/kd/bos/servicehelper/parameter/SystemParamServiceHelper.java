// Stands in for the platform's SystemParamServiceHelper: the system setting that shows stack traces, off unless set.
package kd.bos.servicehelper.parameter;

public class SystemParamServiceHelper {
    private static boolean showStackTrace;

    public static boolean isShowStackTrace() {
        return showStackTrace;
    }

    public static void setShowStackTrace(boolean show) {
        showStackTrace = show;
    }
}
