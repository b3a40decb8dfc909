/*
 * Input object pairing an ip with a dateTime string, using Lombok accessors and builder.
 */
package weaver.monitor.vo.input;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class MysqlDataIptVO implements Serializable {
    private String ip;

    /**
     * Plain text, so no format is checked here.
     */
    private String dateTime;
}
