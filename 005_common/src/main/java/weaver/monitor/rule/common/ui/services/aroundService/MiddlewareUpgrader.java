package weaver.monitor.rule.common.ui.services.aroundService;

/**
 * The upgrade of a middleware (redis, ...) deployed around the application.
 */
public interface MiddlewareUpgrader {

    /**
     * Throws when this environment does not allow the upgrade.
     */
    void checkEnvironment();

    /**
     * Upgrades every deployment of the middleware with the uploaded package fileName, pushing its
     * progress to the browser page targetId.
     */
    void upgradeMiddleware(String fileName, String targetId);

    /**
     * The middleware's name, e.g. "redis".
     */
    String getType();
}
