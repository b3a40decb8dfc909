/*
 * Input value object carrying monitor settings such as datasource count, upgrade and console
 * flags, host list and restart options.
 */
package weaver.monitor.vo.input;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class DataSourceNumIptVO implements Serializable {

    /**
     * Every field is a wrapper with no default, so unset values stay null.
     */
    private Integer datasourceNum;

    private String agentUpgrade;

    private Boolean autoUpgrade;

    private Boolean h2ConsoleEnable;

    private Integer batchStartServerNum;

    private Boolean hostOpen;

    private List<String> hostList;

    private Integer openStatus;

    private Integer temporaryUpDown;

    private Integer autoRestart;

}
