/*
 * Pairs a database name with server names held in one string; Lombok supplies constructors,
 * builder and accessors.
 */
package weaver.monitor.vo.output;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@Builder
@NoArgsConstructor
@Data
public class DBServerNames {

    private String dbName;

    private String serverNames;

}
