package weaver.monitor.core.testrule;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

import weaver.monitor.rule.bus.BusExecutable;

/**
 * A bus rule whose restart of the application creates the file named by the system property
 * busRule.restarted.
 */
public class BusRule implements BusExecutable {

    @Override
    public int getPriority() {
        return 1;
    }

    @Override
    public Object restartResin(Map<String, Object> params) {
        try {
            return new File(System.getProperty("busRule.restarted")).createNewFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
