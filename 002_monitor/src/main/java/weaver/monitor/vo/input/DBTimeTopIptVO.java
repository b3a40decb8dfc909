/*
 * Input holding a target page, a time and a top count, built through the Lombok builder or either
 * constructor.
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
public class DBTimeTopIptVO {
	private String targetPage;
	private Integer time;
	private Integer topNum;
}
