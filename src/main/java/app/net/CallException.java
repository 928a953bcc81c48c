package app.net;

/**
 * A call could not be created: the call limit is reached.
 */
public class CallException extends Exception {
}
