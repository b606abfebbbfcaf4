/* Stand-in for the Kingdee Cosmic platform (kd.bos): the log of an import: messages by row and the failed count. */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {

    private final List<String> messages = new ArrayList<>();
    private int failed;

    public ImportLogger log(int rowIndex, String message) {
        messages.add((rowIndex < 0 ? "" : "row " + rowIndex + ": ") + message);
        return this;
    }

    public ImportLogger fail() {
        failed++;
        return this;
    }

    public int getFailed() {
        return failed;
    }

    public void setFailed(int failed) {
        this.failed = failed;
    }

    public List<String> getMessages() {
        return messages;
    }
}
