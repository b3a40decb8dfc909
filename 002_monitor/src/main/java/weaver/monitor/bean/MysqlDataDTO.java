package weaver.monitor.bean;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** mysql 变量记录 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class MysqlDataDTO {
    private String logBin;
    private String binLggFormat;
}
