package weaver.monitor.vo.output;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import weaver.monitor.rule.common.entity.SystemRelation;
import weaver.monitor.rule.common.entity.SystenArea;

/** 系统关系视图 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class SystemViewOptVO implements Serializable {
	/** 节点关系 */
	private List<SystemRelation> systemRelations;

	/** 区域颜色配置 */
	private List<SystenArea> systemArea;
}
