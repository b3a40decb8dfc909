package weaver.monitor.vo.input;

import java.io.Serializable;

import lombok.Data;

/**
 * Query of the RabbitMQ monitor view: one node's rows between two times (MqMonitorMapper,
 * MqMonitorMessageMapper).
 */
@Data
public class RabbitMqViewIptVO implements Serializable {

    private String ip;

    private String startTime;

    private String endTime;
}
