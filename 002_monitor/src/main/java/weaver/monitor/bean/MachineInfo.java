/*
 * Serializable holder for a monitored machine's settings and free-memory reading, with value
 * equality over all twelve instance fields. The constructors fill different subsets and leave the
 * rest null, and setters fill the remainder. equals and hashCode read the same fields through the
 * getters, so they stay consistent. toString prints only eight of them.
 */
package weaver.monitor.bean;

import java.io.Serializable;

public class MachineInfo implements Serializable {

	/**
	 * Fixed serial version, so serialized forms stay readable across recompiles as long as the
	 * fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;
	private String id;
	private String machineName;
	private String machineType;
	private String monitorDir;
	private String ip;
	private Integer sortOrder;
	private String enable;
	private String jdkHome;
	/**
	 * A Boolean, so it may be null; getIsMaster returns null, not false, when unset, and callers
	 * that unbox it must handle that.
	 */
	private Boolean isMaster;
	private Integer isContainerDeploy;
	/**
	 * No constructor sets this; it stays null until setFreemem is called.
	 */
	private Long freemem;
	private String isCentOs;

	/**
	 * With JavaBeans naming, getIsMaster and setIsMaster form a property called isMaster.
	 */
	public Boolean getIsMaster() {
		return isMaster;
	}

	public void setIsMaster(Boolean master) {
		isMaster = master;
	}

	public Long getFreemem() {
		return freemem;
	}

	public void setFreemem(Long freemem) {
		this.freemem = freemem;
	}


	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMachineName() {
		return machineName;
	}

	public void setMachineName(String machineName) {
		this.machineName = machineName;
	}

	public String getMachineType() {
		return machineType;
	}

	public void setMachineType(String machineType) {
		this.machineType = machineType;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public Integer getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(Integer sortOrder) {
		this.sortOrder = sortOrder;
	}

	public String getEnable() {
		return enable;
	}

	public void setEnable(String enable) {
		this.enable = enable;
	}

	public String getJdkHome() {
		return jdkHome;
	}

	public void setJdkHome(String jdkHome) {
		this.jdkHome = jdkHome;
	}

	public String getIsCentOs() {
		return isCentOs;
	}

	public void setIsCentOs(String isCentOs) {
		this.isCentOs = isCentOs;
	}

	/**
	 * Takes ip before monitorDir. The eight-argument jdkHome constructor takes them the other way
	 * round, and since both are Strings a swap compiles without warning.
	 */
	public MachineInfo(String id, String machineName, String machineType, String ip, String monitorDir, Integer sortOrder, String enable) {
		this.id = id;
		this.machineName = machineName;
		this.machineType = machineType;
		this.ip = ip;
		this.monitorDir = monitorDir;
		this.sortOrder = sortOrder;
		this.enable = enable;
	}

	/**
	 * Same as the seven-argument form, plus isContainerDeploy; jdkHome, isMaster, freemem and
	 * isCentOs stay null.
	 */
	public MachineInfo(String id, String machineName, String machineType, String ip, String monitorDir, Integer sortOrder, String enable, Integer isContainerDeploy) {
		this.id = id;
		this.machineName = machineName;
		this.machineType = machineType;
		this.ip = ip;
		this.monitorDir = monitorDir;
		this.sortOrder = sortOrder;
		this.enable = enable;
		this.isContainerDeploy = isContainerDeploy;
	}

	/**
	 * Leaves monitorDir null, along with every field the longer constructors also skip.
	 */
	public MachineInfo(String id, String machineName, String machineType, String ip, Integer sortOrder, String enable) {
		this.id = id;
		this.machineName = machineName;
		this.machineType = machineType;
		this.ip = ip;
		this.sortOrder = sortOrder;
		this.enable = enable;
	}

	/**
	 * Here monitorDir comes before ip, the reverse of the other constructors.
	 */
	public MachineInfo(String id, String machineName, String machineType, String monitorDir, String ip, Integer sortOrder, String enable, String jdkHome) {
		this.id = id;
		this.machineName = machineName;
		this.machineType = machineType;
		this.monitorDir = monitorDir;
		this.ip = ip;
		this.sortOrder = sortOrder;
		this.enable = enable;
		this.jdkHome = jdkHome;
	}

	/**
	 * Only ip is set; every other field is null.
	 */
	public MachineInfo(String ip) {
		this.ip = ip;
	}

	/**
	 * Leaves every field null, so each must be filled through setters.
	 */
	public MachineInfo() {
	}

	public String getMonitorDir() {
		return monitorDir;
	}

	public void setMonitorDir(String monitorDir) {
		this.monitorDir = monitorDir;
	}

	/**
	 * Omits isMaster, isContainerDeploy, freemem and isCentOs, so two objects that print the same
	 * may still be unequal.
	 */
	@Override
	public String toString() {
		return "MachineInfo{" +
				"id='" + id + '\'' +
				", machineName='" + machineName + '\'' +
				", machineType='" + machineType + '\'' +
				", monitorDir='" + monitorDir + '\'' +
				", ip='" + ip + '\'' +
				", sortOrder=" + sortOrder +
				", enable='" + enable + '\'' +
				", jdkHome='" + jdkHome + '\'' +
				'}';
	}

	public Integer getIsContainerDeploy() {
		return isContainerDeploy;
	}

	public void setIsContainerDeploy(Integer isContainerDeploy) {
		this.isContainerDeploy = isContainerDeploy;
	}

	/**
	 * Compares all twelve fields with null-safe equality and returns false at the first
	 * difference.
	 */
	@Override
	public boolean equals(final Object o) {
		if (o == this) return true;
		if (!(o instanceof MachineInfo)) return false;
		final MachineInfo other = (MachineInfo) o;
		// Asks the other object whether it accepts this one. A subclass that overrides canEqual
		// can then refuse equality in both directions, which keeps equals symmetric.
		if (!other.canEqual((Object) this)) return false;
		final Object this$id = this.getId();
		final Object other$id = other.getId();
		// Null equals only null; otherwise the field's own equals decides, so a case difference in
		// a String makes the objects unequal.
		if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
		final Object this$machineName = this.getMachineName();
		final Object other$machineName = other.getMachineName();
		if (this$machineName == null ? other$machineName != null : !this$machineName.equals(other$machineName))
			return false;
		final Object this$machineType = this.getMachineType();
		final Object other$machineType = other.getMachineType();
		if (this$machineType == null ? other$machineType != null : !this$machineType.equals(other$machineType))
			return false;
		final Object this$monitorDir = this.getMonitorDir();
		final Object other$monitorDir = other.getMonitorDir();
		if (this$monitorDir == null ? other$monitorDir != null : !this$monitorDir.equals(other$monitorDir))
			return false;
		final Object this$ip = this.getIp();
		final Object other$ip = other.getIp();
		if (this$ip == null ? other$ip != null : !this$ip.equals(other$ip)) return false;
		final Object this$sortOrder = this.getSortOrder();
		final Object other$sortOrder = other.getSortOrder();
		if (this$sortOrder == null ? other$sortOrder != null : !this$sortOrder.equals(other$sortOrder)) return false;
		final Object this$enable = this.getEnable();
		final Object other$enable = other.getEnable();
		if (this$enable == null ? other$enable != null : !this$enable.equals(other$enable)) return false;
		final Object this$jdkHome = this.getJdkHome();
		final Object other$jdkHome = other.getJdkHome();
		if (this$jdkHome == null ? other$jdkHome != null : !this$jdkHome.equals(other$jdkHome)) return false;
		final Object this$isMaster = this.getIsMaster();
		final Object other$isMaster = other.getIsMaster();
		// Boxed comparison: null and false count as different values.
		if (this$isMaster == null ? other$isMaster != null : !this$isMaster.equals(other$isMaster)) return false;
		final Object this$isContainerDeploy = this.getIsContainerDeploy();
		final Object other$isContainerDeploy = other.getIsContainerDeploy();
		if (this$isContainerDeploy == null ? other$isContainerDeploy != null : !this$isContainerDeploy.equals(other$isContainerDeploy))
			return false;
		final Object this$freemem = this.getFreemem();
		final Object other$freemem = other.getFreemem();
		if (this$freemem == null ? other$freemem != null : !this$freemem.equals(other$freemem)) return false;
		final Object this$isCentOs = this.getIsCentOs();
		final Object other$isCentOs = other.getIsCentOs();
		if (this$isCentOs == null ? other$isCentOs != null : !this$isCentOs.equals(other$isCentOs)) return false;
		return true;
	}

	/**
	 * A subclass that adds fields to equality should override this to accept only its own type.
	 */
	protected boolean canEqual(final Object other) {
		return other instanceof MachineInfo;
	}

	/**
	 * Built from the same twelve fields as equals, so equal objects hash alike. The fields are
	 * mutable, so changing one after the object has been put in a hash-based set or map leaves it
	 * filed under the old hash.
	 */
	@Override
	public int hashCode() {
		// Each step computes result times 59 plus the field's hash, or 43 for null, with int
		// overflow simply wrapping. With every field null, the first two steps give 1 × 59 + 43 =
		// 102, then 102 × 59 + 43 = 6061.
		final int PRIME = 59;
		int result = 1;
		final Object $id = this.getId();
		result = result * PRIME + ($id == null ? 43 : $id.hashCode());
		final Object $machineName = this.getMachineName();
		result = result * PRIME + ($machineName == null ? 43 : $machineName.hashCode());
		final Object $machineType = this.getMachineType();
		result = result * PRIME + ($machineType == null ? 43 : $machineType.hashCode());
		final Object $monitorDir = this.getMonitorDir();
		result = result * PRIME + ($monitorDir == null ? 43 : $monitorDir.hashCode());
		final Object $ip = this.getIp();
		result = result * PRIME + ($ip == null ? 43 : $ip.hashCode());
		final Object $sortOrder = this.getSortOrder();
		result = result * PRIME + ($sortOrder == null ? 43 : $sortOrder.hashCode());
		final Object $enable = this.getEnable();
		result = result * PRIME + ($enable == null ? 43 : $enable.hashCode());
		final Object $jdkHome = this.getJdkHome();
		result = result * PRIME + ($jdkHome == null ? 43 : $jdkHome.hashCode());
		final Object $isMaster = this.getIsMaster();
		result = result * PRIME + ($isMaster == null ? 43 : $isMaster.hashCode());
		final Object $isContainerDeploy = this.getIsContainerDeploy();
		result = result * PRIME + ($isContainerDeploy == null ? 43 : $isContainerDeploy.hashCode());
		final Object $freemem = this.getFreemem();
		result = result * PRIME + ($freemem == null ? 43 : $freemem.hashCode());
		final Object $isCentOs = this.getIsCentOs();
		// isCentOs is the last field folded in; reordering these steps changes every hash value
		// but not equality.
		result = result * PRIME + ($isCentOs == null ? 43 : $isCentOs.hashCode());
		return result;
	}
}
