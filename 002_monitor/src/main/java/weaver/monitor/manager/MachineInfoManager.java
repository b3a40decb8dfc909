/*
 * Reads and writes rows of the MACHINE_INFO table through a Spring JdbcTemplate, both for
 * monitored machines and for one master node row with the fixed id MASTER_MACHINE_ID. Callers
 * reach it through the lazily created singleton from getInstance. Queries map rows either through
 * one of two RowMapper fields or by hand from column maps. The master row is cached in the static
 * localMachineInfoCache: getLocalMachine creates the row through setLocalMachine and insertMachine
 * when it is missing, then loads it via getMachineInfoById, which refreshes the cache.
 */
package weaver.monitor.manager;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.bean.PageInfo;
import weaver.monitor.common.PlatformDBType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.core.PlatformDBHelper;
import weaver.monitor.log.Logger;
import weaver.monitor.netty.util.StringUtil;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.util.JdbcTemplateUtil;
import weaver.monitor.util.SpringContextUtil;

public class MachineInfoManager {
	private static final Logger logger = Logger.getLogger(MachineInfoManager.class);
	//默认监控目录
	public static final String DEFAULT_REMOTE_PATH="/usr/e-monitor-robot/";
	/**
	 * Looked up from the Spring context when the singleton is built, so the context must be ready
	 * before the first getInstance call.
	 */
	private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
	/**
	 * Holds the master node row; it is written only by resetLocalCache. Null means it has not been
	 * loaded yet or the master row was not found. Nothing here refreshes it after insertMachine or
	 * updateMachine change that row; only resetLocalCache or a later getMachineInfoById call for
	 * the master id does.
	 */
	public static MachineInfo localMachineInfoCache = null;

	private MachineInfoManager() {
	}

	/**
	 * The holder class is initialized on the first getInstance call, which creates the single
	 * instance lazily without explicit locking.
	 */
	private static class MachineInfoManagerHolder {
		private static final MachineInfoManager MACHINE_MANAGER = new MachineInfoManager();
	}

	public static MachineInfoManager getInstance() {
		return MachineInfoManagerHolder.MACHINE_MANAGER;
	}

	/**
	 * 获取已开启监控的机器列表
	 */
	public List<MachineInfo> getEnableMachineInfo() {
	  // Skips disabled and soft-deleted rows, ordered by sort_order; the mapper leaves jdkHome and
	  // isCentOs unset.
	  List<MachineInfo> result=jdbcTemplate.query("select * from MACHINE_INFO where enable='1' and isDeleted is null  order by sort_order ", loadAvgInfoRowMapper);
	  return result;
	}

	/**
	 * 获取已开启监控的机器列表
	 * 排除本机主节点
	 */
	public List<MachineInfo> getEnableMachineInfoByServerName(String serverName) {
		// Binds MASTER_MACHINE_ID first and serverName second to match the placeholder order. The
		// master row is excluded even if it hosts that server.
		List<MachineInfo> result=jdbcTemplate.query("select * from MACHINE_INFO where enable='1' and isDeleted is null and id<>? and id in(select machine_id from server_info where server_name=? and enable=1) ",new Object[]{MASTER_MACHINE_ID,serverName}, loadAvgInfoRowMapper);
		return result;
	}

	/**
	 * 获取已开启监控的机器列表, 目前只取E10具有前端组和微服务类型的地址
	 * <br>
	 * 排除:
	 * <br> ecode(E10_MICRO)
	 * <br> weaver-serverless,  weaver-im,  weaver-im-leveldb （E10_MICRO）
	 * <br> 网关(E10_MICRO)
	 */
	public List<MachineInfo> getEnableE10_MicroAndE10FrontMachineInfo() {

		// e10-front machines are included whatever their servertype, while E10_MICRO machines
		// qualify unless their server name is in the excluded list.
		List<MachineInfo> result=jdbcTemplate.query("select *\n" +
                "from MACHINE_INFO\n" +
                "where enable = '1'\n" +
                "  and isDeleted is null\n" +
                "  and id in (select distinct machine_id\n" +
                "             from server_info\n" +
                "             where server_info.enable = 1\n" +
                "               and ((servertype = 'E10_MICRO' and\n" +
                "                     server_name not in ('ecode-ide', 'weaver-serverless', 'weaver-im', 'weaver-im-leveldb','weaver-gateway','weaver-open-gateway','weaver-intunifyauth-backserver')) or\n" +
                "                    server_name = 'e10-front'))", loadAvgInfoRowMapper);
		return result;
	}
	/**
	 * 获取机器列表
	 */
	public List<MachineInfo> getAllMachinInfo() {
		List<MachineInfo> result=jdbcTemplate.query("select * from MACHINE_INFO order by sort_order ", loadAvgInfoRowMapper);
		return result;
	}

	/**
	 * 获取机器列表(除去容器化部署的机器)
	 */
	public List<MachineInfo> getAllNormalMachineInfos() {
		// Unlike getEnableMachineInfo, this does not filter on isDeleted and has no ORDER BY, so
		// row order is left to the database.
		List<MachineInfo> result=jdbcTemplate.query("select * from MACHINE_INFO where enable=1 and (is_container_deploy is null or is_container_deploy=0) ", loadAvgInfoRowMapper);
		return result;
	}

	/**
	 * 分页查询并关联是否部署监控代理的表
	 * @param keyword
	 * @return
	 */
	public PageInfo getEnableMachineInfo(String keyword,Integer page,Integer size){
		StringBuffer sqlStr=new StringBuffer();
		// The three branches differ only in how enable and ma.code are compared: PG compares
		// enable with the text '1', and Oracle tests code for not-null. The master node is kept by
		// name even without an agent row.
		if(PlatformDBHelper.getDbType() == PlatformDBType.ORACLE) {
			sqlStr.append("select mi.* from MACHINE_INFO mi left join monitoragent ma on mi.ip=ma.ip where mi.enable=1 and (ma.code is not null or mi.machine_name='运维平台主节点')");
		}else if(PlatformDBHelper.getDbType() == PlatformDBType.PG) {
			sqlStr.append("select mi.* from MACHINE_INFO mi left join monitoragent ma on mi.ip=ma.ip where mi.enable='1' and (ma.code !='' or mi.machine_name='运维平台主节点')");
		}else {
			sqlStr.append("select mi.* from MACHINE_INFO mi left join monitoragent ma on mi.ip=ma.ip where mi.enable=1 and (ma.code !='' or mi.machine_name='运维平台主节点')");
		}
		Object[] param=null;
		// isNoneBlank is false for null, empty or whitespace-only keywords, and then param stays
		// null, so no placeholders are bound. For keyword "10.0" both LIKE parameters become
		// "%10.0%".
		if(StringUtils.isNoneBlank(keyword)){
			String likeStr="%"+keyword+"%";
			param=new Object[]{likeStr,likeStr};
			sqlStr.append("and (mi.ip like ? or mi.machine_name like ?)");
		}

		sqlStr.append(" order by machine_name");

		// JdbcTemplateUtil.queryListForPage applies page and size to the assembled SQL, including
		// the trailing ORDER BY.
		PageInfo<MachineInfo> result = JdbcTemplateUtil.queryListForPage(sqlStr.toString(),param,loadAvgInfoRowMapper,page,size);
		return result;
	}

	/**
	 * 分页查询未分配到该任务的机器列表
	 * @param keyword
	 * @param taskId
	 * @return
	 */
	public PageInfo getFreeMachineInfo(String keyword,Integer page,Integer size,String taskId){
		StringBuffer sqlStr=new StringBuffer();
		if(PlatformDBHelper.getDbType() == PlatformDBType.ORACLE) {
			sqlStr.append("select mi.* from MACHINE_INFO mi left join monitoragent ma on mi.ip=ma.ip where mi.enable=1 and (ma.code is not null or mi.machine_name='运维平台主节点')");
		}else if(PlatformDBHelper.getDbType() == PlatformDBType.PG) {
			sqlStr.append("select mi.* from MACHINE_INFO mi left join monitoragent ma on mi.ip=ma.ip where mi.enable='1' and (ma.code !='' or mi.machine_name='运维平台主节点')");
		}else {
			sqlStr.append("select mi.* from MACHINE_INFO mi left join monitoragent ma on mi.ip=ma.ip where mi.enable=1 and (ma.code !='' or mi.machine_name='运维平台主节点')");
		}
		Object[] param=null;
		// The bound values must follow the placeholder order, so taskId always comes last because
		// the NOT IN clause is appended after the keyword filter.
		if(StringUtils.isNoneBlank(keyword)){
			String likeStr="%"+keyword+"%";
			param=new Object[]{likeStr,likeStr,taskId};
			sqlStr.append("and (mi.ip like ? or mi.machine_name like ?)");
		}else {
			param=new Object[]{taskId};
		}
		// Drops machines already assigned to this task through non-deleted server_machine rows,
		// ignoring E10_ELK assignments.
		sqlStr.append(" and mi.id not in (select distinct machine_id from server_machine where deleted = 0 and server_type<>'E10_ELK' and task_id = ?)");
		PageInfo<MachineInfo> result = JdbcTemplateUtil.queryListForPage(sqlStr.toString(),param,loadAvgInfoRowMapper,page,size);
		return result;
	}

	/**
	 * 根据machineId获取机器
	 * <br>
	 * 内部会进行cache
	 */
	public MachineInfo getMachineInfoById(String machineId) {
		// A null machineId throws NullPointerException here. Only the master id is served from the
		// cache; any other id always queries the database.
		if(machineId.equals(MASTER_MACHINE_ID) && localMachineInfoCache != null) return MachineInfoManager.localMachineInfoCache;
		List<MachineInfo> list=jdbcTemplate.query("select * from MACHINE_INFO where id=?", new Object[]{machineId},loadInfoRowMapper);
		// For the master id this also stores the fresh row, or null if none was found, in
		// localMachineInfoCache.
		resetLocalCache(machineId, list);
		return list!=null&&!list.isEmpty()?list.get(0):null;
	}

	/**
	 * Reloads the master row unconditionally and replaces the cache, even with null when the row
	 * is gone.
	 */
	public void resetLocalCache() {
		List<MachineInfo> list=jdbcTemplate.query("select * from MACHINE_INFO where id=?", new Object[]{MASTER_MACHINE_ID},loadInfoRowMapper);
		logger.info("更新localMachineInfoCache：{}", list);
		resetLocalCache(MASTER_MACHINE_ID, list);
	}

	/**
	 * Ignores ids other than MASTER_MACHINE_ID, so other lookups never touch the cache.
	 */
	private static void resetLocalCache(String machineId, List<MachineInfo> list) {
		if(machineId.equals(MASTER_MACHINE_ID)) {
			MachineInfoManager.localMachineInfoCache = list!=null&&!list.isEmpty()?list.get(0):null;
		}

	}

	public List<MachineInfo> getMachineInfos(){
		// enable is bound as the string "1", and rows are mapped without jdk_home or is_centos.
		return jdbcTemplate.query("select * from MACHINE_INFO where enable=?",new Object[]{"1"}, loadAvgInfoRowMapper);
	}

	public List<MachineInfo> getCentOsMachineInfos(){
		return jdbcTemplate.query("select * from MACHINE_INFO where enable=? and is_centOs=?",new Object[]{"1","1"}, loadInfoRowMapper);
	}

	/**
	 * Compares against the master row returned by getLocalMachine, so the master row must exist or
	 * be creatable.
	 */
	public boolean isMasterMonitor(String machineId) {
	  return getLocalMachine().getId().equals(machineId);
	}

	public boolean isMasterMonitor_ByIp(String ip) {
		return getLocalMachine().getIp().equals(ip);
	}
	/**
	 * 获取本机节点
	 */
	public MachineInfo getLocalMachine(){
	  // Order matters: the count check creates the master row when it is missing, and the
	  // following getMachineInfoById call then loads it and fills the cache.
	  if(MachineInfoManager.localMachineInfoCache !=null ) return MachineInfoManager.localMachineInfoCache;
		int c =jdbcTemplate.queryForObject("select count(*) from MACHINE_INFO where id=?",new Object[]{MASTER_MACHINE_ID}, Integer.class);
		if(c==0){
	  	setLocalMachine();
		}
		return  getMachineInfoById(MASTER_MACHINE_ID);
	}

	/**
	 * 根据ip获取已启用的机器
	 */
	public MachineInfo getMachineInfoByIp(String ip) {
		try{
			// Only enabled rows match. When several rows share the ip, the first one returned by
			// the database wins.
			String sql = "select id,machine_name,machine_type,ip,monitor_dir,sort_order,is_container_deploy,enable from MACHINE_INFO where ip=? and enable=1";
			List<Map<String, Object>> machineInfos = jdbcTemplate.queryForList(sql,ip);
			if(machineInfos.size() <=0) return null;
			Map<String, Object> map = machineInfos.get(0);
			// Columns come back as plain Java objects, so numeric columns go through toInteger,
			// which keeps SQL NULL as null.
			return new MachineInfo((String)map.get("id"),(String)map.get("machine_name"),(String)map.get("machine_type"),(String)map.get("ip"),(String)map.get("monitor_dir"),toInteger(map.get("sort_order")),(String) map.get("enable"),toInteger(map.get("is_container_deploy")));
		}catch (Exception e){
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Accepts any Number the driver returns for a numeric column, for example Integer or
	 * BigDecimal, and truncates it to int.
	 */
	private static Integer toInteger(Object value) {
		return value == null ? null : ((Number) value).intValue();
	}

	/**
	 * 根据ip（包含不启用的机器）获取机器1条信息
	 */
	public MachineInfo getOneMachineInfoByIp(String ip) {
		try{
			// Same mapping as getMachineInfoByIp but without the enable filter, so disabled
			// machines are found too.
			String sql = "select id,machine_name,machine_type,ip,monitor_dir,sort_order,is_container_deploy,enable from MACHINE_INFO where ip=?";
			List<Map<String, Object>> machineInfos = jdbcTemplate.queryForList(sql,ip);
			if(machineInfos.size() <=0) return null;
			Map<String, Object> map = machineInfos.get(0);
			return new MachineInfo((String)map.get("id"),(String)map.get("machine_name"),(String)map.get("machine_type"),(String)map.get("ip"),(String)map.get("monitor_dir"),toInteger(map.get("sort_order")),(String) map.get("enable"),toInteger(map.get("is_container_deploy")));
		}catch (Exception e){
			e.printStackTrace();
			return null;
		}
	}

	public MachineInfo getMachineInfoByMachineName(String machineName) {
		try{
			// Matches enabled rows by machine_name and returns the first; errors yield null.
			String sql = "select id,machine_name,machine_type,ip,monitor_dir,sort_order,is_container_deploy,enable from MACHINE_INFO where machine_name=? and enable=1";
			List<Map<String, Object>> machineInfos = jdbcTemplate.queryForList(sql,machineName);
			if(machineInfos.size() <=0) return null;
			Map<String, Object> map = machineInfos.get(0);
			return new MachineInfo((String)map.get("id"),(String)map.get("machine_name"),(String)map.get("machine_type"),(String)map.get("ip"),(String)map.get("monitor_dir"),toInteger(map.get("sort_order")),(String) map.get("enable"),toInteger(map.get("is_container_deploy")));
		}catch (Exception e){
			e.printStackTrace();
			return null;
		}
	}

	public List<MachineInfo> getMachineInfosByWarnId(String warnWayId) {
		List<MachineInfo> machineInfos = new ArrayList<>();
		// Joins warn_machine to MACHINE_INFO on machine_id for one warning option.
		// is_container_deploy is not selected, so the seven-argument constructor is used.
		String sql = "select m.id,m.machine_name,m.machine_type,m.ip,monitor_dir,m.sort_order,m.enable from warn_machine wm,MACHINE_INFO m where wm.machine_id=m.id and wm.warn_option_id=?";
		List<Map<String, Object>> rs = jdbcTemplate.queryForList(sql,warnWayId);
		for (Map<String, Object> map: rs){
			machineInfos.add(new MachineInfo((String)map.get("id"),(String) map.get("machine_name"),(String)map.get("machine_type"),(String)map.get("ip"),(String)map.get("monitor_dir"),toInteger(map.get("sort_order")),(String) map.get("enable")));
		}
		return machineInfos;
	}

	/**
	 * 根据id更新机器信息
	 * machineInfo被更新数据
	 */
	public boolean updateMachine(MachineInfo machineInfo) {
		boolean success = false;
		try {
			// Returns false without touching the database when the object or its id is missing.
			if(machineInfo == null || StringUtil.isEmpty(machineInfo.getId())) return false;
			// id is written back with its own value. is_container_deploy is set from the object,
			// so a null there clears the column; jdk_home and is_centOs are left as they are.
			String sql = "update MACHINE_INFO set id=?,machine_name=?,machine_type=?,ip=?,monitor_dir=?,sort_order=?,enable=? ,is_container_deploy=? where id=?";
			// Success means at least one row matched the id. Exceptions are printed and leave the
			// result false.
			success =jdbcTemplate.update(sql,new Object[]{machineInfo.getId(),machineInfo.getMachineName(),machineInfo.getMachineType(),machineInfo.getIp(),machineInfo.getMonitorDir(),machineInfo.getSortOrder(),machineInfo.getEnable(),machineInfo.getIsContainerDeploy(),machineInfo.getId()})>0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * 根据id更新机器信息,包含jdk相关信息
	 * machineInfo被更新数据
	 */
	public boolean updateMachineJdk(MachineInfo machineInfo) {
		boolean success = false;
		try {
			if(machineInfo == null || StringUtil.isEmpty(machineInfo.getId())) return false;
			// Writes jdk_home and is_centOs as well as the base columns, but leaves
			// is_container_deploy unchanged.
			String sql = "update MACHINE_INFO set id=?,machine_name=?,machine_type=?,ip=?,monitor_dir=?,sort_order=?,enable=? ,jdk_home=? ,is_centOs=?where id=?";
			success =jdbcTemplate.update(sql,new Object[]{machineInfo.getId(),machineInfo.getMachineName(),machineInfo.getMachineType(),machineInfo.getIp(),machineInfo.getMonitorDir(),machineInfo.getSortOrder(),machineInfo.getEnable(),machineInfo.getJdkHome(),machineInfo.getIsCentOs(),machineInfo.getId()})>0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}

	public boolean updateMachine_bak(MachineInfo machineInfo) {
		boolean success = false;
		try {
			if(machineInfo == null || StringUtil.isEmpty(machineInfo.getId())) return false;
			// Builds the SET clause step by step. Each placeholder added to the SQL needs a
			// matching entry in args and in argTypes at the same position.
			StringBuffer updateSql = new StringBuffer();
			updateSql.append("update MACHINE_INFO set id=? ");
			List<Object> args = new ArrayList<Object>();
			args.add(machineInfo.getId());
			List<Integer> argTypes = new ArrayList<Integer>();
			argTypes.add(Types.VARCHAR);
			// machine_name is only changed when the new value has text, so a blank name leaves the
			// stored one intact.
			if(StringUtil.hasText(machineInfo.getMachineName())){
				updateSql.append(" , machine_name=?");
				args.add(machineInfo.getMachineName());
				argTypes.add(Types.VARCHAR);
			}
			updateSql.append(" where id=?");
			args.add(machineInfo.getId());
			argTypes.add(Types.VARCHAR);
			Object[] argArr = args.toArray(new Object[args.size()]);
			int[] argTypeArr = new int[argTypes.size()];
			// Copies the boxed type codes into the int array that JdbcTemplate.update expects
			// alongside the argument array.
			for(int i=0,len=argTypes.size();i<len;i++){
				argTypeArr[i] =argTypes.get(i);
			}
			success =jdbcTemplate.update(updateSql.toString(),argArr,argTypeArr)>0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}
	
	public boolean insertMachine(MachineInfo machineInfo) {
		boolean success = false;
		try {
			if(machineInfo == null || StringUtil.isEmpty(machineInfo.getId())) return false;
			// Upsert keyed on id: a count of 0 means insert, otherwise update the existing row.
			int c =jdbcTemplate.queryForObject("select count(*) from MACHINE_INFO where id=?",new Object[]{machineInfo.getId()}, Integer.class);
			if(c==0){ //按id匹配
				// The insert writes only these five columns, so sortOrder and enable on the object
				// are not stored and the table defaults apply.
				String sql = "insert into MACHINE_INFO(id,machine_name,machine_type,ip,monitor_dir) values(?,?,?,?,?)";
				success =jdbcTemplate.update(sql,new Object[]{machineInfo.getId(),machineInfo.getMachineName(),machineInfo.getMachineType(),machineInfo.getIp(),machineInfo.getMonitorDir()})>0;
			}else{
				// The update path keeps the stored machine_name and changes only type, ip and
				// monitor directory.
				String sql = "update MACHINE_INFO set machine_type=?,ip=?,monitor_dir=? where id=?";
				success =jdbcTemplate.update(sql,new Object[]{machineInfo.getMachineType(),machineInfo.getIp(),machineInfo.getMonitorDir(),machineInfo.getId()})>0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Logs at error level with a new RuntimeException attached, so the calling stack is
		// recorded for every call whatever the outcome; the line is also printed to standard
		// output.
		logger.error("更新主节点数据"+machineInfo+",结果:"+success, new RuntimeException());
		System.out.println("更新主节点数据"+machineInfo+",结果:"+success);
		return success;
	}

	/**
	 * 更新机器主数据,按machineName匹配,如果不存在就新增
	 */
	public boolean insertMachineOrderMachineName(MachineInfo machineInfo) {
		boolean success = false;
		try {
			if(machineInfo == null || StringUtil.isEmpty(machineInfo.getId())) return false;
			// Upsert keyed on machine_name; if several rows share the name, the update branch
			// rewrites all of them.
			int c =jdbcTemplate.queryForObject("select count(*) from MACHINE_INFO where machine_name=?",new Object[]{machineInfo.getMachineName()}, Integer.class);
			if(c==0){ //按machineName匹配
				// New rows are always created enabled, with enable fixed to 1 in the SQL rather
				// than taken from the object.
				String sql = "insert into MACHINE_INFO(id,machine_name,machine_type,ip,monitor_dir,enable,is_container_deploy) values(?,?,?,?,?,1,?)";
				success =jdbcTemplate.update(sql,new Object[]{machineInfo.getId(),machineInfo.getMachineName(),machineInfo.getMachineType(),machineInfo.getIp(),machineInfo.getMonitorDir(),machineInfo.getIsContainerDeploy()})>0;
			}else{
				// On a name match the row's id is replaced by the id of machineInfo, so rows
				// referring to the old id no longer point at it.
				String sql = "update MACHINE_INFO set id=?,machine_type=?,ip=?,monitor_dir=?,enable=1,is_container_deploy=? where machine_name=?";
				success =jdbcTemplate.update(sql,new Object[]{machineInfo.getId(),machineInfo.getMachineType(),machineInfo.getIp(),machineInfo.getMonitorDir(),machineInfo.getIsContainerDeploy(),machineInfo.getMachineName()})>0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		logger.error("更新machine_info数据"+machineInfo+",结果:"+success, new RuntimeException());
		return success;
	}

	public void setLocalMachine() {
		// The ip comes from the cluster config, the machine type is the JVM's os.name, and the
		// monitor directory is the local monitor path.
		String ip  = AppClusterConfig.getInstance().loadLocalIp(true);
		// Goes through insertMachine, so an existing master row gets its type, ip and directory
		// overwritten. localMachineInfoCache is not refreshed; call resetLocalCache afterwards to
		// see the change through getLocalMachine.
		insertMachine(new MachineInfo(MASTER_MACHINE_ID, "运维平台主节点",SystemUtils.OS_NAME, ip, RuntimeUtil.getMonitorPath(), 0, "1"));
	}
	//按传入的ip更新主节点
	public void setLocalMachine(String ip) {
		// Same as setLocalMachine() except that the caller supplies the ip, and the cache is
		// likewise left as it was.
		insertMachine(new MachineInfo(MASTER_MACHINE_ID, "运维平台主节点",SystemUtils.OS_NAME, ip, RuntimeUtil.getMonitorPath(), 0, "1"));
	}

	public String getMachineIdByMonitorId(String monitorId) {
		String machineId="";
		try{
			// queryForObject throws when no row or more than one row matches. Both cases are
			// caught and give the empty string.
			machineId=jdbcTemplate.queryForObject("select machine_id from monitoragent where ID=?",String.class,new Object[]{monitorId});
		}catch(Exception e){
			logger.debug("serverid is empty!");
		}
		return machineId;
	}

	public String getMachineIdByIp(String ip) {
		String serverIdFromDb="";
		try{
			// Matches disabled machines too. When the ip appears on several rows, the size check
			// throws and the empty string is returned.
			serverIdFromDb=jdbcTemplate.queryForObject("select id from MACHINE_INFO where ip=?",String.class,new Object[]{ip});
		}catch(Exception e){
			logger.debug("serverIdFromDb is empty!");
		}
		return serverIdFromDb;
	}

	public String getEnableMachineIdByIp(String ip) {
		String serverIdFromDb="";
		try{
			// Like getMachineIdByIp, but restricted to enabled rows.
			serverIdFromDb=jdbcTemplate.queryForObject("select id from MACHINE_INFO where ip=? and enable=1",String.class,new Object[]{ip});
		}catch(Exception e){
			logger.debug("serverIdFromDb is empty!");
		}
		return serverIdFromDb;
	}

	public String getJDKHomeById(String id) {
		// With PlatformConfigHelper.isXC() true, the path is read from the jdk_home column, and
		// errors give the empty string.
		if(PlatformConfigHelper.isXC()){//信创
			//信创环境从数据库读取jdk路径
			String jdkHome="";
			try{
				jdkHome=jdbcTemplate.queryForObject("select jdk_home from MACHINE_INFO where id=?",String.class,new Object[]{id});
			}catch(Exception e){
				logger.debug("serverIdFromDb is empty!");
			}
			return jdkHome;
		}
		//内置jdk,安装路径拼接
		return new File(getMonitorDirById(id),"jdk").getAbsolutePath();
	}

	public String getJDKHomeByIp(String ip) {
		String jdkHome="";
		try{
			jdkHome=jdbcTemplate.queryForObject("select jdk_home from MACHINE_INFO where ip=?",String.class,new Object[]{ip});
		}catch(Exception e){
			logger.debug("serverIdFromDb is empty!");
		}
		return jdkHome;
	}

	public String getMasterJDKHome() {
		String jdkHome="";
		try{
			// Finds the master row by its fixed name rather than by MASTER_MACHINE_ID. Zero or
			// several rows with that name give the empty string.
			jdkHome=jdbcTemplate.queryForObject("select jdk_home from MACHINE_INFO where machine_name='运维平台主节点'",String.class);
		}catch(Exception e){
			logger.debug("serverIdFromDb is empty!");
		}
		return jdkHome;
	}

	public String addMachineInfo(String serverType, String ip,String path) {
		// A new UUID is generated on every call and the ip doubles as machine_name. If the insert
		// fails, the rows with that ip are re-enabled instead, and the id of an existing row with
		// that ip is returned, or an empty string if there is none.
		String serverIdFromDb = UUID.randomUUID().toString();
		boolean success=false;
		try{
			// Insert failures, for example a constraint violation on a known ip, are only logged,
			// and the code falls through to the re-enable path below.
			success = jdbcTemplate.update("insert into MACHINE_INFO(id,machine_name,machine_type,ip,monitor_dir) values(?,?,?,?,?)",new Object[]{serverIdFromDb,ip,serverType,ip,path})>0;
		}catch (Exception e){
			logger.error("新增机器失败:"+ip, e);
		}
		try{
			if(!success) {
				serverIdFromDb = "";
				// The result of this update does not change the return value; only the id lookup
				// that follows does.
				success = jdbcTemplate.update("update MACHINE_INFO set enable=? where ip=?",new Object[]{"1",ip})>0;
				// queryForList returns an empty list rather than throwing when nothing matches,
				// which is why the emptiness check guards get(0).
				List<String> ids = jdbcTemplate.queryForList("select id from MACHINE_INFO where ip=?",String.class,ip);
				if(!ids.isEmpty()) serverIdFromDb = ids.get(0);
			}
		}catch (Exception e){
			logger.error("启用机器失败:"+ip, e);
		}
		return serverIdFromDb;
	}
	
	public boolean  updateMonitorDir(String serverType, String ip, String path) {
		boolean success = false;
		try {
			// Updates every row with that ip, disabled ones included. Exceptions are swallowed
			// silently and the method returns false.
			success = jdbcTemplate.update("update MACHINE_INFO set monitor_dir=?,machine_type=? where ip=?",new Object[]{path,serverType,ip})>0;
		} catch (Exception e) {
		}
		return success;
	}

	/**
	 * 获取远端机器监控目录
	 */
	public String getMonitorDir(String ip) {
		// Only enabled machines are considered. No row or a null monitor_dir falls back to
		// DEFAULT_REMOTE_PATH.
		MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
		if( machineInfo!= null){
			String monitorDir = machineInfo.getMonitorDir();
			if( monitorDir != null){
				return monitorDir;
			}
		}
		return DEFAULT_REMOTE_PATH;
	}

	/**
	 * 获取远端机器监控目录(包含未启用的机器)
	 */
	public String getOldMonitorDir(String ip) {
		// Uses the lookup that ignores enable, so a disabled machine still yields its stored
		// directory.
		MachineInfo machineInfo = MachineInfoManager.getInstance().getOneMachineInfoByIp(ip);
		if( machineInfo!= null){
			String monitorDir = machineInfo.getMonitorDir();
			if( monitorDir != null){
				return monitorDir;
			}
		}
		return DEFAULT_REMOTE_PATH;
	}

	/**
	 * 获取远端机器监控目录
	 */
	public String getMonitorDirById(String id) {
		// Goes through getMachineInfoById, so the master id may be answered from the cache, and a
		// null id throws.
		MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(id);
		if( machineInfo!= null){
			String monitorDir = machineInfo.getMonitorDir();
			if( monitorDir != null){
				return monitorDir;
			}
		}
		return DEFAULT_REMOTE_PATH;
	}
	
	/**
	 * Omits jdk_home and is_centos. getInt returns 0 for SQL NULL, so a null sort_order or
	 * is_container_deploy becomes 0 here, unlike toInteger.
	 */
	private RowMapper<MachineInfo> loadAvgInfoRowMapper = new RowMapper<MachineInfo>() {
		@Override
		public MachineInfo mapRow(ResultSet rs, int i) throws SQLException {
			MachineInfo machineInfo = new MachineInfo();
			machineInfo.setId(rs.getString("id"));
			machineInfo.setIp(rs.getString("ip"));
			machineInfo.setMachineName(rs.getString("machine_name"));
			machineInfo.setMachineType(rs.getString("machine_type"));
			machineInfo.setMonitorDir(rs.getString("monitor_dir"));
			machineInfo.setSortOrder(rs.getInt("sort_order"));
			machineInfo.setEnable(rs.getString("enable"));
			machineInfo.setIsContainerDeploy(rs.getInt("is_container_deploy"));
			return machineInfo;
		}
	};
	/**
	 * Also reads jdk_home and is_centos, so it needs queries that return those columns, such as
	 * select * on MACHINE_INFO.
	 */
	private RowMapper<MachineInfo> loadInfoRowMapper = new RowMapper<MachineInfo>() {
		@Override
		public MachineInfo mapRow(ResultSet rs, int i) throws SQLException {
			MachineInfo machineInfo = new MachineInfo();
			machineInfo.setId(rs.getString("id"));
			machineInfo.setIp(rs.getString("ip"));
			machineInfo.setMachineName(rs.getString("machine_name"));
			machineInfo.setMachineType(rs.getString("machine_type"));
			machineInfo.setMonitorDir(rs.getString("monitor_dir"));
			machineInfo.setSortOrder(rs.getInt("sort_order"));
			machineInfo.setEnable(rs.getString("enable"));
			machineInfo.setJdkHome(rs.getString("jdk_home"));
			machineInfo.setIsCentOs(rs.getString("is_centos"));
			machineInfo.setIsContainerDeploy(rs.getInt("is_container_deploy"));
			return machineInfo;
		}
	};

	public MachineInfo getMachineJdkInfoById(String machineId) {
		// No caching: the row must be enabled and flagged as CentOS, otherwise null is returned.
		List<MachineInfo> list=jdbcTemplate.query("select * from MACHINE_INFO where id=? and enable=? and  is_centOs=?", new Object[]{machineId,"1","1"},loadInfoRowMapper);
		return list!=null&&!list.isEmpty()?list.get(0):null;
	}

	public List<String> getAllMicMachineInfoIP(){
		// Distinct ips of enabled machines. Disabled machines and duplicates are left out.
		List<String> list=jdbcTemplate.queryForList("select DISTINCT ip from machine_info where enable=1",String.class);

		return list;
	}

	/**
	 * 删除容器化部署的模块对应机器
	 */
	public void delMachineInContainerEnvByServerName(String serverName) {
		// Disables rather than deletes, so the rows stay and can be re-enabled, for example by
		// addMachineInfo. The master row is always excluded.
		String sql = "update machine_info set enable=0 where id in(select machine_id from server_info where server_name=?) and id<>?";
		jdbcTemplate.update(sql,new Object[]{serverName, MASTER_MACHINE_ID});
	}

	/**
	 * 删除容器化部署的模块对应机器
	 */
	public void delMachineInContainerEnvByServerId(String serverId) {
		// Same as the server-name variant, but selects the machines through a single server_info
		// id.
		String sql = "update machine_info set enable=0 where id in (select machine_id from server_info where id=?) and id<>?";
		jdbcTemplate.update(sql,new Object[]{serverId,MASTER_MACHINE_ID});
	}

	//运维平台主节点的id
	public static final String MASTER_MACHINE_ID="4a2d64d6-458d-4b37-98fd-045fd4ad22a5";




}
