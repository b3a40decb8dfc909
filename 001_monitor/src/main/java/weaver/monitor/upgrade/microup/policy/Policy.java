package weaver.monitor.upgrade.microup.policy;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import weaver.monitor.upgrade.domain.SelectServerVO;

/**
 * An upgrade policy: splits the selected servers into batches, by batch name in upgrade order.
 */
public interface Policy {
    LinkedHashMap<String, LinkedHashSet<SelectServerVO>> getResult(List<SelectServerVO> selectServerVOs) throws Exception;
}
