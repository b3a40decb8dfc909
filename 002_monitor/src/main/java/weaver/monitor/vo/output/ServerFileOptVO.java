package weaver.monitor.vo.output;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import weaver.monitor.vo.dto.CreateLogDTO;

/**
 * 服务器日志文件出参
 **/
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ServerFileOptVO implements Serializable {

    /** 服务器ip */
    private String ip;

    /** 服务名 */
    private String serverName;

    /** 服务器内容 */
    private List<CreateLogDTO> logList;
}
