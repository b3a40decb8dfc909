package weaver.monitor.upgrade.microup;

/**
 * The checks of the upgrade's servers. The maintenance tools hold one; none of its checks is
 * called yet.
 */
public class UpCheckServerUtil {
}
