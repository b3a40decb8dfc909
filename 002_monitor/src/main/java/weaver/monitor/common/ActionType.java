/*
 * Two action kinds, OTHER and UPGRADE, with no attached data.
 */
package weaver.monitor.common;

public enum ActionType {
	/**
	 * 其他
	 */
	OTHER,
	/**
	 * 升级
	 */
	UPGRADE,
	;
}
