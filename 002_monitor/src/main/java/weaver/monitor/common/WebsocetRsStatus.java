/*
 * Result states, each holding a display name that getName returns.
 */
package weaver.monitor.common;

public enum WebsocetRsStatus {
	LOADING("Loading"),
	SUCCESS("Success"),
	FAILURE("Failure"),
	UNKNOWN("Unkonwn"),;

	private String name;

	WebsocetRsStatus(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
