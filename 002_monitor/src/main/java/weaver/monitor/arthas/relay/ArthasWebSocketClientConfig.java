/*
 * Exposes an ArthasWebSocketClientManager to the Spring context as a bean named
 * myWebSocketClientManager.
 */
package weaver.monitor.arthas.relay;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ArthasWebSocketClientConfig {


	@Bean
	public ArthasWebSocketClientManager myWebSocketClientManager() {
		return new ArthasWebSocketClientManager();
	}
}
