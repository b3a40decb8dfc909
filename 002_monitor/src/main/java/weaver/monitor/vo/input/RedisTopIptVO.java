/*
 * Input object with a target page and two Integer settings, time and topNum, using Lombok
 * accessors and builder.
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
public class RedisTopIptVO implements Serializable {
    private String targetPage;

    /**
     * Boxed values may be null.
     */
    private Integer time;

    private Integer topNum;
}
