package weaver.monitor.k8s.common.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A pod condition that is not met (e.g. ContainersReady False), with Kubernetes' reason.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PodAlert {
    private String podName;
    private String type;
    private String status;
    private String reason;
}
