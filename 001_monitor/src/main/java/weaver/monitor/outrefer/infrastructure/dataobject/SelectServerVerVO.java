/*
 * Holds one service's version-check result and turns it into rows and column definitions for a
 * table. getColoums builds the static column list, and each column's dataIndex names a key that
 * toJSONObject writes for one instance. toJSONObject copies the scalar fields as they are and
 * joins each set field into a single comma-separated string. Some emitted keys have no column
 * (projectName, depSelfVer, preServiceVer, checkResultStatus). The fields nowMaxUpLable and
 * nowSysVer are kept on the object but never emitted.
 */
package weaver.monitor.outrefer.infrastructure.dataobject;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.Set;

import weaver.monitor.util.Util;

public class SelectServerVerVO {
    private String serverName; // 服务名
    private String projectName; // 项目名称
    private String nowServiceVer; // 当前版本
    /**
     * The set fields start empty, so toJSONObject can iterate them even if no setter is called.
     * Passing null to a set setter would make that iteration throw a NullPointerException.
     */
    private Set<String> waitUpLable = new HashSet<>(); // 待升级包号
    private Set<String> waitUpServiceVer = new HashSet<>(); // 待升级版本
    private Set<String> depOtherServiceVer = new HashSet<>(); // 依赖的服务版本
    private Set<String> depSysVer = new HashSet<>(); // 依赖的产品版本
    private String checkResultInfo; // 检查结果信息
    private Set<String> depSelfVer = new HashSet<>(); // 依赖的当前服务版本
    private Set<String> preServiceVer = new HashSet<>(); // 前置服务版本
    private int checkResultStatus; // 检查结果状态

    /**
     * The seven widths add up to exactly 100% (17+11+10+9+10+10+33), so widening one column means
     * narrowing another. Each dataIndex must match a key written by toJSONObject, or that column
     * stays empty.
     */
    public static JSONArray getColoums() {
		JSONArray coloums = new JSONArray();

        // width 总宽度为100%
		addColoum("服务名","serverName","17%",coloums);
        addColoum("当前版本", "nowServiceVer", "11%", coloums);
        addColoum("待升级包号", "waitUpLable", "10%", coloums);
        addColoum("待升级版本", "waitUpServiceVer", "9%", coloums);
        addColoum("依赖服务版本", "depOtherServiceVer", "10%", coloums);
        addColoum("依赖产品版本", "depSysVer", "10%", coloums);
		addColoum("检查结果信息","checkResultInfo","33%",coloums);
		return coloums;
        
	}

	/**
	 * Columns are appended in call order, so the order of the addColoum calls is the order in
	 * which the columns are shown.
	 */
	private static void addColoum(String columnName, String columnField, String width, JSONArray coloums) {
		JSONObject json = new JSONObject();
		json.put("title", columnName);
		json.put("dataIndex", columnField);
		json.put("width", width);
		coloums.add(json);

	}

    /**
     * Each set is joined with ','. A HashSet does not keep insertion order, so the order of the
     * values in the joined string is not fixed. For example, {"a","b"} may come out as "a,b" or
     * "b,a".
     */
    public JSONObject toJSONObject() {
		JSONObject obj = new JSONObject();
        obj.put("serverName", serverName);
        obj.put("projectName", projectName);
        obj.put("nowServiceVer", nowServiceVer);
        obj.put("depSysVer", Util.join(depSysVer.iterator(), ','));
        obj.put("waitUpLable", Util.join(waitUpLable.iterator(), ','));
        obj.put("waitUpServiceVer", Util.join(waitUpServiceVer.iterator(), ','));
        obj.put("depSelfVer", Util.join(depSelfVer.iterator(), ','));
        obj.put("preServiceVer", Util.join(preServiceVer.iterator(), ','));
        obj.put("depOtherServiceVer", Util.join(depOtherServiceVer.iterator(), ','));
        obj.put("checkResultStatus", checkResultStatus);
        obj.put("checkResultInfo", checkResultInfo);
		return obj;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getNowServiceVer() {
		return nowServiceVer;
	}

	public void setNowServiceVer(String nowServiceVer) {
		this.nowServiceVer = nowServiceVer;
	}

	public int getCheckResultStatus() {
		return checkResultStatus;
	}

	public void setCheckResultStatus(int checkResultStatus) {
		this.checkResultStatus = checkResultStatus;
	}

	public String getCheckResultInfo() {
		return checkResultInfo;
	}

	public void setCheckResultInfo(String checkResultInfo) {
		this.checkResultInfo = checkResultInfo;
	}

    /**
     * Getters hand back the live set rather than a copy, so anything a caller adds to the returned
     * set also shows up in toJSONObject.
     */
    public Set<String> getDepSysVer() {
        return depSysVer;
    }

    public void setDepSysVer(Set<String> depSysVer) {
        this.depSysVer = depSysVer;
    }

    public Set<String> getWaitUpLable() {
        return waitUpLable;
    }

    public void setWaitUpLable(Set<String> waitUpLable) {
        this.waitUpLable = waitUpLable;
    }

    public Set<String> getWaitUpServiceVer() {
        return waitUpServiceVer;
    }

    public void setWaitUpServiceVer(Set<String> waitUpServiceVer) {
        this.waitUpServiceVer = waitUpServiceVer;
    }

    public Set<String> getDepSelfVer() {
        return depSelfVer;
    }

    public void setDepSelfVer(Set<String> depSelfVer) {
        this.depSelfVer = depSelfVer;
    }

    public Set<String> getPreServiceVer() {
        return preServiceVer;
    }

    public void setPreServiceVer(Set<String> preServiceVer) {
        this.preServiceVer = preServiceVer;
    }

    public Set<String> getDepOtherServiceVer() {
        return depOtherServiceVer;
    }

    public void setDepOtherServiceVer(Set<String> depOtherServiceVer) {
        this.depOtherServiceVer = depOtherServiceVer;
    }

    /**
     * These two fields are stored and read through their accessors only; toJSONObject does not
     * output them.
     */
    private String nowMaxUpLable; // 当前最大包号
    private String nowSysVer; // 当前产品版本

    public String getNowMaxUpLable() {
        return nowMaxUpLable;
    }

    public void setNowMaxUpLable(String nowMaxUpLable) {
        this.nowMaxUpLable = nowMaxUpLable;
    }

    public String getNowSysVer() {
        return nowSysVer;
    }

    public void setNowSysVer(String nowSysVer) {
        this.nowSysVer = nowSysVer;
    }    

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }
}
