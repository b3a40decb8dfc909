/*
 * Serializable input that bundles a list of CreateLogDTO entries with an app id string, a target
 * page and a server name; Lombok generates the accessors, the builder and the constructors.
 */
package weaver.monitor.vo.input;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import weaver.monitor.vo.dto.CreateLogDTO;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class CreateLogIptVO implements Serializable {
	private String appIds;
	private List<CreateLogDTO> logList;
	private String targetPage;
	private String serverName;
}
