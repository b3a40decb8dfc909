package weaver.monitor.common;

public class Const {

    public static final String UTF8_CHARSET = "UTF-8";

    public static final String SIMPLE_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private Const() {
    }
}
