package hotswap;

/**
 * Stand-in for the maker's hotswap library (not available): the failure of one upgrade hook,
 * naming the hook that failed.
 */
public class HookExecutionException extends Exception {

    private final String hookClass;

    public HookExecutionException(String hookClass, String message) {
        super(message);
        this.hookClass = hookClass;
    }

    public String getHookClass() {
        return hookClass;
    }
}
