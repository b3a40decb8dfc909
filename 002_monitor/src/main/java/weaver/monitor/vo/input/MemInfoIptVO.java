/*
 * Input value object with page, time and top-count parameters; Lombok generates accessors, builder
 * and constructors.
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
public class MemInfoIptVO {

    private String targetPage;

    private Integer time;

    private Integer topNum;

}
