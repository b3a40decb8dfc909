/*
 * Lombok bean that pairs a MySQL name with its list of MysqlDataDTO entries.
 */
package weaver.monitor.bean;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * MysqlView 预警信息
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class MysqlDataWaring {
    private String mysqlName;
    private List<MysqlDataDTO> mysqlData;
}
