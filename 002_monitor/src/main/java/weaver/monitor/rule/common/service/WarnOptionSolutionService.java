/*
 * Attaches contacts and a remediation text to a warning by matching a warning option's name
 * against entries read from warn-solutions.yml in the monitor app config directory. The single
 * instance is created on first use, and its constructor loads the YAML into the static
 * warnSolutions list. setContactsAndSolution fetches the WarnOption for the message type through
 * the mapper and lets setSolution overwrite it with a matching YAML entry. It then copies contacts
 * and solution onto the message. getSolution gives the same name lookup without changing anything.
 */
package weaver.monitor.rule.common.service;

import cn.hutool.setting.yaml.YamlUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.entity.warn.WarnOption;
import weaver.monitor.rule.common.entity.warn.WarningMessage;
import weaver.monitor.rule.common.mapper.WarnOptionMapper;
import weaver.monitor.rule.common.warn.content.WarnOptionId;
import weaver.monitor.util.SpringContextUtil;

public class WarnOptionSolutionService {

    private WarnOptionSolutionService() {
        init();
    }


    private final static Logger logger = Logger.getLogger(WarnOptionSolutionService.class);


    private static class WarnOptionSolutionServiceHolder {
        private final static WarnOptionSolutionService HOLDER = new WarnOptionSolutionService();
    }


    /**
     * The holder class is initialized only on the first call, so the YAML load runs once, and JVM
     * class initialization keeps it to a single construction even across threads.
     */
    public static WarnOptionSolutionService getInstance() {
        return WarnOptionSolutionServiceHolder.HOLDER;
    }

    /**
     * Set only by init, to the parsed collection or to an empty one.
     */
    private static WarnSolutionCollection warnSolutions = null;

    /**
     * Fetched from the Spring context once, when this class is initialized.
     */
    private static WarnOptionMapper warnOptionMapper = SpringContextUtil.getBean(WarnOptionMapper.class);

    private static final String WARN_SOLUTION_CONFIG_PATH = RuntimeUtil.getMonitorAppConf() + File.separator + "warn-solutions.yml";


    /**
     * Load failures are only logged. warnSolutions then holds an empty list, so lookups find no
     * match.
     */
    private void init() {
        try{
            warnSolutions = YamlUtil.loadByPath(WARN_SOLUTION_CONFIG_PATH, WarnSolutionCollection.class);
        } catch (Exception e) {
            logger.error("初始化告警联系人失败", e );
        }
        // Covers both a load that threw and a loader that returned null, so later stream calls
        // always have a list.
        if (warnSolutions == null) {
            warnSolutions = new WarnSolutionCollection();
            warnSolutions.setWarnSolutions(new ArrayList<>());
        }
    }



    public WarningMessage setContactsAndSolution(WarningMessage warningMessage) {
        // The message type is used as the option's id for the lookup.
        WarnOption warnOption = warnOptionMapper.selectById(warningMessage.getMsgType());
        // Changes the fetched option in place, so YAML values replace database values only when a
        // name matches.
        WarnOptionSolutionService.getInstance().setSolution(warnOption);
        warningMessage.setContacts(warnOption.getContacts());
        warningMessage.setSolution(warnOption.getSolution());
        // showAI is true only when the option id maps to a WarnOptionId constant.
        warningMessage.setShowAI(WarnOptionId.getEnumByWarnOptionId(warnOption.getId()) != null);

        return warningMessage;
    }

    /**
     * The first entry whose warnName equals the option's name wins, and later duplicates are
     * ignored. With no match the option is left unchanged.
     */
    public void setSolution(WarnOption warnOption) {
        List<WarnSolution> warnSolutionList = warnSolutions.warnSolutions.stream()
                .filter(warnSolution -> warnSolution.getWarnName().equals(warnOption.getWarnName())).collect(Collectors.toList());
        if(warnSolutionList.size() == 0) return;
        warnOption.setSolution(warnSolutionList.get(0).getSolution());
        warnOption.setContacts(warnSolutionList.get(0).getContacts());
    }

    /**
     * Same matching as setSolution: returns the first entry with an equal warnName, or null when
     * none match.
     */
    public WarnSolution getSolution(String warnName) {
        List<WarnSolution> warnSolutionList = warnSolutions.warnSolutions.stream()
                .filter(warnSolution -> warnSolution.getWarnName().equals(warnName)).collect(Collectors.toList());
        if(warnSolutionList.size() == 0) return null;
        return warnSolutionList.get(0);
    }

    /**
     * Mirrors the YAML root, whose warnSolutions key holds the list; Lombok accessors are used for
     * the binding.
     */
    @Data
    public static class WarnSolutionCollection {
        private List<WarnSolution> warnSolutions;
    }

    @Data
    public static class WarnSolution {
        private String warnName;
        private String contacts;
        private String solution;
    }
}
