package core;

/** How a flow ended, as logged with its done event. */
public enum AdResultStatus {
    SUCCESS, FAILED, CANCEL
}
