/*
 * Serializable output pairing a status string with a MongoDBData entity; Lombok generates no-arg
 * and all-args constructors, builder, accessors, equals and hashCode.
 */
package weaver.monitor.vo.output;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import weaver.monitor.rule.common.entity.MongoDBData;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Data
public class MongoDBOutVO implements Serializable{

    private String status;
    private MongoDBData mongoDBData;
}
