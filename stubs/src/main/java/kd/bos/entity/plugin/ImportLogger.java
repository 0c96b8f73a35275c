// Stands in for the platform's ImportLogger: the import's messages by file row, its failed bills and its rows.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ImportLogger {
    private final Map<Integer, List<String>> logs = new TreeMap<>();
    private int failed;
    private int totalRow;

    public void log(Integer row, String message) {
        logs.computeIfAbsent(row, k -> new ArrayList<>()).add(message);
    }

    public void log(Integer row, Throwable throwable) {
        log(row, throwable.toString());
    }

    public void fail() {
        failed++;
    }

    public void signTotalRow(int rows) {
        totalRow += rows;
    }

    public Map<Integer, List<String>> getLogs() {
        return logs;
    }

    public int getFailed() {
        return failed;
    }

    public int getTotalRow() {
        return totalRow;
    }
}
