/*
 * Fieldless serializable input type; its Lombok builder yields empty instances.
 */
package weaver.monitor.vo.input;

import java.io.Serializable;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class SystemViewIptVO implements Serializable{
}
