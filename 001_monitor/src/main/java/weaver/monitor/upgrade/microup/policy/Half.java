/*
 * Half-upgrade policy that splits the selected server instances into two ordered batches, so each
 * clustered service is upgraded in two halves. It rejects the split when no service has instances
 * in both batches. It also rejects it when a gateway service would appear only in the second
 * batch, unless CLOSE_UPPOLICY_LIMIT is 1. getButton supplies the entry used to pick this policy.
 */
package weaver.monitor.upgrade.microup.policy;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import weaver.monitor.upgrade.domain.SelectServerVO;
import weaver.monitor.upgrade.entity.UpPolicyEnum;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.util.Util;

public class Half implements Policy {
    @Override
    public LinkedHashMap<String, LinkedHashSet<SelectServerVO>> getResult(List<SelectServerVO> selectServerVOs) throws Exception {
        LinkedHashMap<String, LinkedHashSet<SelectServerVO>> resMap = new LinkedHashMap<>();
        resMap.put("升级批次1", new LinkedHashSet<SelectServerVO>());
        resMap.put("升级批次2", new LinkedHashSet<SelectServerVO>());
        boolean openFrontWithHalf = UpSettingEnum.OPEN_FRONT_WITH_HALF.getPropVal("0").equals("1");
        // Instances are grouped by server name, keeping the order in which names are first seen.
        LinkedHashMap<String, List<SelectServerVO>> mapByServerName = new LinkedHashMap<>();
        for(SelectServerVO vo: selectServerVOs) {
            String serverName = vo.getServerName();
            if(mapByServerName.containsKey(serverName))
                mapByServerName.get(serverName).add(vo);
            else{
                List<SelectServerVO> list = new ArrayList<>();
                list.add(vo);
                mapByServerName.put(serverName, list);
            }
        }
        try{
            for(String serverName :mapByServerName.keySet()){
                List<SelectServerVO> voList = mapByServerName.get(serverName);
                // The integer half goes first: 4 instances split 2 and 2, 3 split 1 and 2, and a
                // single instance goes wholly to batch 2. Unless OPEN_FRONT_WITH_HALF is 1, every
                // e10-front instance goes to batch 1.
                int firstBatchNum = voList.size()/2;
                for(SelectServerVO vo: voList ){
                    if(firstBatchNum > 0 || (!openFrontWithHalf && serverName.equals("e10-front")))
                    {resMap.get("升级批次1").add(vo);
                        firstBatchNum--;
                    }
                    else resMap.get("升级批次2").add(vo);
                }
            }
            // If batch 1 is empty, all of batch 2 moves there, which leaves batch 2 empty for the
            // cluster check below.
            if (Util.isEmpty(resMap.get("升级批次1")) && !Util.isEmpty(resMap.get("升级批次2"))) {
                LinkedHashSet linkedHashSet = new LinkedHashSet(resMap.get("升级批次2"));
                resMap.put("升级批次1", linkedHashSet);
                resMap.get("升级批次2").clear();
            }
            Set<String> set1 = resMap.get("升级批次1").stream().map(vo -> vo.getServerName()).collect(Collectors.toSet());
            Set<String> set2 = resMap.get("升级批次2").stream().map(vo -> vo.getServerName()).collect(Collectors.toSet());
            // A half upgrade needs at least one server name present in both batches.
            if (Util.isEmpty(set1) || Util.isEmpty(set2) || set1.stream().noneMatch(set2::contains)) {
                throw new Exception("升级的服务中，不满足集群部署，无法进行“半量升级”。请检查升级批次配置，或点击“重试”改用“批量升级”！");
            }
            // moreList keeps the server names that appear only in batch 2.
            List<String> moreList = new ArrayList<>(set2);
            moreList.removeAll(set1);
            //网关服务只出现在第二批次时，不允许半量升级
            if (!UpSettingEnum.CLOSE_UPPOLICY_LIMIT.encryptEquals("1") && (moreList.contains("weaver-gateway") || moreList.contains("weaver-open-gateway"))) {
                throw new Exception("检测到weaver-gateway或者weaver-open-gateway服务不满足集群部署，无法使用半量升级，请点击“重试”改用“批量升级”！");
            }
            return resMap;
        }catch(Exception e){
            e.printStackTrace();
            throw new Exception("根据升级策略组装服务信息出现异常：" + e.getMessage());
        }
    }
    /**
     * Selector entry for the half-upgrade policy, with disabled always set to 0.
     */
    public static JSONObject getButton()
    {
        JSONObject btn = new JSONObject();
        btn.put("title", UpPolicyEnum.HALF.getName());
        btn.put("upPolicyType", UpPolicyEnum.HALF.getKey());
        btn.put("disabled", "0");
        return btn;
    }
}
