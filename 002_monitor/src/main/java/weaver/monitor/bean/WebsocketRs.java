package weaver.monitor.bean;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import weaver.monitor.common.WebsocetRsStatus;

/**
 * A websocket push: the status of the operation and its data.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class WebsocketRs {

    private WebsocetRsStatus status;
    private Object data;
}
