/*
 * Serializable input holding a list of server strings and an attach flag; Lombok generates the
 * accessors, the builder and both constructors.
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
public class AttachServerListIptVO implements Serializable {
	private List<String> serverList;
	private Boolean attach;
}
