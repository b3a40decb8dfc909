/*
 * Input holding a target page, a time and a top count; Integer fields left unset by the builder
 * stay null, not zero.
 */
package weaver.monitor.vo.input;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class CptTopIptVO {
	private String targetPage;
	private Integer time;
	private Integer topNum;
}
