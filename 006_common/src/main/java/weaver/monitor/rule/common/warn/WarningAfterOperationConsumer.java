/*
 * Runs follow-up actions after warnings are raised. run loops forever: every 500 ms it drains
 * WarningSharedResource.getOp until it returns null. For each warning it may collect diagnostic
 * data for analysis, then loads the enabled WarnAfterOperation rows for the warning's option and
 * level. Each row goes to a one-thread pool named after the operation. Type 1 clears logs on the
 * warned machine through ClearLogHelper and records an operation log. Type 3 dumps the thread
 * stacks of Java services through a reflectively loaded createJstak method. The mappers and logger
 * used here are inherited from WarningConsumer.
 */
package weaver.monitor.rule.common.warn;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.clearLog.ClearLogHelper;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.log.ServerLogManager;
import weaver.monitor.rule.common.entity.warn.WarnAfterOperation;
import weaver.monitor.rule.common.entity.warn.WarnOption;
import weaver.monitor.rule.common.operationLog.api.OperationLogUtil;
import weaver.monitor.rule.common.operationLog.entity.OperationLog;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.warn.ai.group.BaseCollector;
import weaver.monitor.rule.common.warn.ai.group.SystemCpuDataCollector;
import weaver.monitor.rule.common.warn.ai.group.SystemDiskspaceDataCollector;
import weaver.monitor.rule.common.warn.ai.group.SystemMemDataCollector;
import weaver.monitor.rule.common.warn.content.WarnAIContent;
import weaver.monitor.rule.common.warn.content.WarnOptionId;

/**
 * A single shared instance comes from getInstance; run is meant to be executed on a dedicated
 * thread because it never returns.
 */
public class WarningAfterOperationConsumer extends WarningConsumer implements Runnable{

    private WarningAfterOperationConsumer() {

    }

    private static class WarningAfterOperationConsumerHolder {
        /**
         * Built once, by class initialisation, the first time getInstance touches the holder.
         */
        private static final WarningAfterOperationConsumer HOLDER = new WarningAfterOperationConsumer();
    }

    public static WarningAfterOperationConsumer getInstance() {
        return WarningAfterOperationConsumerHolder.HOLDER;
    }

    @Override
    public void run() {
        while (true) {
            try {
                // An interrupt is swallowed, so the loop cannot be stopped by interrupting the
                // thread.
                Thread.sleep(500);
            } catch (Exception ignored) {
            }
            WarnInfoDTO warnInfoDTO = WarningSharedResource.getOp();
            // Drains every queued item before sleeping again.
            while (warnInfoDTO != null) {
                try {
                	WarnOption warnOption = warnInfoDTO.getWarnOption();
                	// Collection runs on this consumer thread before any operation is queued, so
                	// slow collectors delay the following warnings.
                	if(WarnAIContent.isEnable()){
                		// 采集告警分析类需要的数据
                		warnCollectData(warnInfoDTO);
                	}
					
                    // Matches rows for this warning option that are enabled (1); the level filter
                    // is added next.
                    LambdaQueryWrapper<WarnAfterOperation> queryWrapper = new LambdaQueryWrapper<WarnAfterOperation>()
                            .eq(WarnAfterOperation::getOptionId,warnOption.getId())
                            .eq(WarnAfterOperation::getEnable, 1);
                    // HIGH and MID map to their own columns; any other level, including null,
                    // falls back to the low-level column.
                    if (warnInfoDTO.getWarnLevel() == WarnLevel.HIGH) {
                    	// 高级配置
                        queryWrapper.eq(WarnAfterOperation::getOperationHigh, 1);
                    } else if (warnInfoDTO.getWarnLevel() == WarnLevel.MID) {
                    	// 中级配置
                        queryWrapper.eq(WarnAfterOperation::getOperationMiddle, 1);
                    } else {
                    	// 低级配置
                        queryWrapper.eq(WarnAfterOperation::getOperationLow, 1);
                    }
                    List<WarnAfterOperation> warnAfterOperation = warnAfterOperationMapper.selectList(queryWrapper);
                    for(WarnAfterOperation afterOperation:warnAfterOperation){
                        // Each matching row gets a one-thread pool named "wo-" plus its operation
                        // name, so its work runs off the consumer thread.
                        ExecutorService executorService = ExecutorFactory
                                .getFixedThreadPool("wo-"+afterOperation.getOperationName(), 1);
                        // The lambda needs an effectively final copy because warnInfoDTO is
                        // reassigned in the finally block.
                        WarnInfoDTO finalWarnInfoDTO = warnInfoDTO;
                        executorService.execute(() ->{
                            try {
                                // Only types 1 and 3 do anything; any other type is silently
                                // ignored.
                                if(afterOperation.getOperationType() == 1){
                                    deleteLogOperation(finalWarnInfoDTO);
                                }else if(afterOperation.getOperationType() == 3){
                                    outputThreadOperation(finalWarnInfoDTO);
                                }
                            }catch (Exception e){
                                logger.error("告警触发动作执行异常，"+afterOperation.getOperationName(),e);
                            }
                        });
                    }
                } catch (Exception e) {
                    logger.error("告警后操作失败02", e);
                } finally {
                    // Fetching the next item in finally means an item that throws is dropped
                    // rather than retried forever.
                    warnInfoDTO = WarningSharedResource.getOp();
                }
            }

        }

    }
	/**
	 * 在告警后对日志取证 AI功能
	 * 通用方法
	 * @param warnInfoDTO
	 */
	private void warnCollectData(WarnInfoDTO warnInfoDTO){
		// Catching Throwable keeps a collector failure from ending the consumer loop.
		try{
			//内存告警
			if(warnInfoDTO.getWarnOption().getId().equals(WarnOptionId.SYSTEM_MEM.getWarnOptionId())){
				// Chooses collectors by warning option id: memory warnings save the top processes
				// by memory plus system message logs.
				new SystemMemDataCollector().saveProcessMemTop10(warnInfoDTO.getIp());
				new SystemMemDataCollector().saveLinuxMessageLogInfo(warnInfoDTO.getIp());
			} else if (warnInfoDTO.getWarnOption().getId().equals(WarnOptionId.SYSTEM_CPU.getWarnOptionId())){
				// CPU 告警
				new SystemCpuDataCollector().saveProcessCpuTop10(warnInfoDTO.getIp());
				// CPU warnings also save top output and message logs, besides the top processes by
				// CPU.
				new BaseCollector().saveLinuxTopInfo(warnInfoDTO.getIp());
				new SystemMemDataCollector().saveLinuxMessageLogInfo(warnInfoDTO.getIp());
			} else if (warnInfoDTO.getWarnOption().getId().equals(WarnOptionId.SYSTEM_DISKSPACE.getWarnOptionId()) ||
					warnInfoDTO.getWarnOption().getId().equals(WarnOptionId.SYSTEM_GEN_DISKSPACE.getWarnOptionId())){
				// 磁盘告警
				new SystemDiskspaceDataCollector().saveLargeFiles(warnInfoDTO.getWarnContent(),warnInfoDTO.getIp());
			} else if (warnInfoDTO.getWarnOption().getId().equals(WarnOptionId.SYSTEM_LOADAVG.getWarnOptionId())){
				// 负载过高
				new BaseCollector().saveLinuxTopInfo(warnInfoDTO.getIp());
				// Load-average warnings save top output and message logs only.
				new SystemMemDataCollector().saveLinuxMessageLogInfo(warnInfoDTO.getIp());
			}
		}catch(Throwable e){
			logger.error("告警后采集数据异常",e);
		}
	}

    /**
     * Clears every configured log on the machine whose IP raised the warning. An unknown IP
     * returns before anything is cleared or logged.
     */
    private void deleteLogOperation(WarnInfoDTO finalWarnInfoDTO) {
    	MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(finalWarnInfoDTO.getIp());
    	if(machineInfo == null){
    		return;
    	}
    	// All log-manager rows for that machine are processed, whatever the warning option.
    	List<ServerLogManager> serverLogManagers = serverLogManagerMapper.selectList(
                new LambdaQueryWrapper<ServerLogManager>()
                        .eq(ServerLogManager::getMachineId,machineInfo.getId()));
    	for (ServerLogManager serverLogManager : serverLogManagers) {
    		try{
    			Long now = System.currentTimeMillis();
        		// The age threshold is derived from each row's clear time range relative to the
        		// current time.
        		Long timeDiff = ClearLogHelper.parseTimeDiff(serverLogManager.getClearTimeRange(), now, false);
        		System.out.println("clear磁盘空间告警自动触发清理日志，ip:"+machineInfo.getIp()+"，路径："+serverLogManager.getLogPath()+"，日志："+serverLogManager.getFileName());
        		LogUtil.writeLog("ClearMonitorLog", "", "磁盘空间告警自动触发清理日志");
        		// Each row is cleared on its own; a failure is caught per row, so the other rows
        		// still run.
        		boolean rs = ClearLogHelper.doClearLog(serverLogManager, machineInfo.getId(), serverLogManager.getClearTimeRange(), serverLogManager.getFileName(), serverLogManager.getLogPath(), timeDiff, true);
        		String msg = "磁盘空间告警自动触发清理日志，ip:"+machineInfo.getIp()+"，路径："+serverLogManager.getLogPath()+"，日志："+serverLogManager.getFileName()+"，结果："+rs;
    			logger.info(msg);
    		}catch(Exception e){
    			e.printStackTrace();
    			logger.error("告警触发自动清理日志异常日志类型"+serverLogManager.getId(),e);
    		}
		}
    	String msg = "磁盘空间告警自动触发清理日志已完成";

		// A single "completed" operation log is written after the loop, whatever the results of
		// the individual rows.
		OperationLog ol = new OperationLog("system_operation", machineInfo.getIp(), "autoClearLog", "告警触发清理日志", msg, "system");
		OperationLogUtil.getInstance().addLog(ol);
    }

    /**
     * Warning options listed here trigger a stack dump of all Java services rather than just the
     * warned server; the values are display labels only.
     */
    private static final Map<String,String> afterOutPutAllServerStack = new HashMap<String,String>(){
        {
            this.put("483aa654-a865-386a-7005-f4fc2fa47679","Mysql线程数");
            this.put("4cc086be-c014-87bc-90d7-0a03c1675998","Redis客户端连接数");
            this.put("082c434b-e504-4f84-84fd-7863383e3d85","周边服务状态异常告警");
            this.put("17f2d4f9-7855-1e9a-e666-cff8ae0b8b31","RedisQPS");
        }
    };
    /**
     * This option gets an extra check: no dump is taken if the server now reports status 1.
     */
    private static final String aroundServerStatusWarn = "082c434b-e504-4f84-84fd-7863383e3d85";


    /**
     * Cached on first use and shared by all calls; they start null and are filled lazily inside
     * outputThreadOperation.
     */
    private static Class<?> scanCheckServiceClass = null;
    private static Method createJstakMethod = null;

    /**
     * Picks the servers to dump, keeps only E10_MICRO services outside four excluded names, and
     * calls createJstak on each of them.
     */
    private  void outputThreadOperation(WarnInfoDTO warnInfoDTO){
        List<ServerInfo> serverInfos;
        if(afterOutPutAllServerStack.containsKey(warnInfoDTO.getWarnOption().getId())){
            if(aroundServerStatusWarn.equals(warnInfoDTO.getWarnOption().getId())){
                try{
                    // If this status lookup throws, the error is logged and the method goes on to
                    // dump all Java services.
                    ServerInfo serverInfo = ServerAction.getInstance().getStatus(ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(warnInfoDTO.getServerInfo().getId()).get(0));
                    if(serverInfo.getServerstatus() == 1){
                        return;
                    }
                }catch (Exception e){
                    logger.error("outputThreadOperation error",e);
                }
            }
            serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getAllE10JavaServerInfos();
        } else {
            // With an IP but no server id, all servers on that IP are used; otherwise the server
            // id selects them.
            if(warnInfoDTO.getIp()!=null && (warnInfoDTO.getServerInfo() == null || warnInfoDTO.getServerInfo().getId() == null)){
                serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByIp(warnInfoDTO.getIp());
            } else {
                serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(warnInfoDTO.getServerInfo().getId());
            }
        }
        // The excluded names are rebuilt for every server checked; matching is exact, while the
        // type check ignores case.
        serverInfos = serverInfos.stream().filter(server -> StringUtils.equalsIgnoreCase(server.getServertype(),"E10_MICRO")).filter(server->{
            List<String> notJavaServers = new ArrayList<String>(){{
                add("ecode-ide");
                add("weaver-serverless");
                add("weaver-im");
                add("weaver-im-leveldb");
            }};
            return !notJavaServers.contains(server.getServerName());
        }).collect(Collectors.toList());
        // Nothing to dump, so the class is not loaded.
        if(serverInfos.size() == 0){
            return;
        }

        String classname1 = "weaver.monitor.rule.common.scanRobot.ScanCheckService";
        try {
            if(scanCheckServiceClass == null){
                // Loaded through the class loader of the latest "rule-ui" rule, so that rule must
                // be registered first.
                scanCheckServiceClass =  RuleRecorder.getInstance().getLatestRule("rule-ui").getRuleClassloader().loadClass(classname1);
            }
            if(createJstakMethod == null){
                createJstakMethod = scanCheckServiceClass.getMethod("createJstak", ServerInfo.class);
            }

            // A fresh instance is made with the no-argument constructor on every call.
            Object instance = scanCheckServiceClass.newInstance();

            for(ServerInfo serverInfo : serverInfos){
                try {
                    // A failure on one server is logged, and the remaining servers are still
                    // dumped.
                    createJstakMethod.invoke(instance, serverInfo);
                    logger.info("告警触发输出{}线程日志",serverInfo.getIpPortServerName());
                }catch (Exception e){
                    logger.error("触发线程日志输出异常",e);
                }
            }

        } catch (Exception e) {
            // A failure to load the class, find the method or create the instance only prints the
            // stack trace, and no dumps are taken.
            e.printStackTrace();
        }
    }
}
