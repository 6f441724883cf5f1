/*
 * Collects a batch's error and info messages in order and counts the errors. The error methods
 * also write to the DISP_LOG logger, plain errors at error level and xref errors at warn level.
 * The info methods only record the message. Each method returns the stored message so a caller can
 * adjust it.
 */
package escort.wf.disp.driver.models.disp;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DispLog {

    private static final Logger LOGGER = LoggerFactory.getLogger("DISP_LOG");

    private int errorCount = 0;
    private final List<DispLogMessage> messages = new ArrayList<>();

    public boolean hasErrors() {
        return errorCount > 0;
    }

    public int errorCount() {
        return errorCount;
    }

    public DispLogMessage error(Object message, Object... args) {
        errorCount++;
        DispLogMessage dispLogMessage = DispLogMessage.createError(message, args);
        messages.add(dispLogMessage);
        // Passes the raw pattern and arguments to SLF4J, which fills the {} placeholders; the
        // stored entry formats its own copy when read.
        LOGGER.error(message.toString(), args);
        return dispLogMessage;
    }

    public DispLogMessage errorXref(int xrefId, Object message, Object... args) {
        errorCount++;
        DispLogMessage dispLogMessage = DispLogMessage.createError(message, args);
        dispLogMessage.setXrefId(xrefId);
        messages.add(dispLogMessage);
        LOGGER.warn(message.toString(), args);
        return dispLogMessage;
    }

    public DispLogMessage message(Object message, Object ... args) {
        DispLogMessage dispLogMessage = DispLogMessage.createInfo(message, args);
        messages.add(dispLogMessage);
        return dispLogMessage;
    }

    public DispLogMessage messageXref(int xrefId, Object message, Object ... args) {
        DispLogMessage dispLogMessage = DispLogMessage.createInfo(message, args);
        dispLogMessage.setXrefId(xrefId);
        messages.add(dispLogMessage);
        return dispLogMessage;
    }

    public List<DispLogMessage> getMessages() {
        return messages;
    }

    /**
     * Resets the count together with the list, so hasErrors stays in step with the messages.
     */
    public void clear() {
        errorCount = 0;
        messages.clear();
    }

}
