/*
 * Holds an ordered list of WarnRawData items, created either empty or seeded with one object;
 * Lombok generates the accessors, and the list starts empty rather than null.
 */
package weaver.monitor.rule.common.warn.entity;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class WarnRawDataList {

    private List<WarnRawData> warnRawDataList = new ArrayList<>();

    public static WarnRawDataList newWarnRawDataList(){
        return new WarnRawDataList();
    }

    /**
     * An existing WarnRawData is added as it is so it is not wrapped twice; anything else, null
     * included, becomes the data field of a new WarnRawData.
     */
    public static WarnRawDataList newWarnRawDataList(Object data){
        WarnRawDataList rs = new WarnRawDataList();
        // 如果已是WarnRawData则直接加入，否则包装为WarnRawData
        if(data instanceof WarnRawData){
            rs.getWarnRawDataList().add((WarnRawData) data);
        }else{
            rs.addData(data);
        }
        return rs;
    }

    public void addData(WarnRawData warnRawData){
        warnRawDataList.add(warnRawData);
    }

    public void addData(Object data){
        warnRawDataList.add(WarnRawData.builder().data(data).build());
    }
}
