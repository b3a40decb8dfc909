/*
 * Generic output holding a list of T items beside a list of strings; nothing here ties their
 * lengths together.
 */
package weaver.monitor.vo.output;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@Builder
@NoArgsConstructor
@Data
public class DBTimeTopOptVO<T> {
    private List<T> data;
    private List<String> xset;
}
