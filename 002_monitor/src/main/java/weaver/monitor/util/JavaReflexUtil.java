package weaver.monitor.util;

/***
 * Java反射工具类
 */
public class JavaReflexUtil {
}
