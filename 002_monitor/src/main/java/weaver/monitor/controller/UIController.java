package weaver.monitor.controller;

/**
 * Entry of the UI's requests (handed to UIExecutableProxy).
 */
public class UIController {

    /**
     * True while ScannerRule loads new rule packages.
     */
    public static volatile boolean isLoadingRules;
}
