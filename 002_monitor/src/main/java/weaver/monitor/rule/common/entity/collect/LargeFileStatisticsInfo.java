/*
 * Maps one row of large_file_statistic_info: sample time, server ip and a text summary of files
 * taking much disk space, with Lombok builder and constructors.
 */
package weaver.monitor.rule.common.entity.collect;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;

/**
 *  存储占用硬盘较大的文件
 */
@TableName("large_file_statistic_info")
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class LargeFileStatisticsInfo {

    /**
     * 主键id
     */
    private Long id;

    /**
     * 测试时间
     */
    private Date infoTime;

    /**
     * 服务器ip
     */
    private String ip;

    /**
     * 占用硬盘较大文件统计信息
     */
    private String statisticsInfo;

    /**
     * 存储占用硬盘较大文件
     *
     * @param statisticsInfo  占用硬盘较大文件统计信息
     */
    public LargeFileStatisticsInfo(String statisticsInfo){
        // Only the summary is set here; id, infoTime and ip stay null until setters assign them.
        this.statisticsInfo = statisticsInfo;
    }

}
