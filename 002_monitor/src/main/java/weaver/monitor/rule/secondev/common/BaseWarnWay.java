/*
 * Base class that gives subclasses one shared static logger created for the warn log type.
 */
package weaver.monitor.rule.secondev.common;

import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.log.LoggerUtil;

public class BaseWarnWay {

    protected static final Logger logger = LoggerUtil.createNewTypeLog(LoggerType.WARN_LOGGER);

}
