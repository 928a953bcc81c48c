package app.net;

/**
 * A call could not be created while another call is still connecting.
 */
public class CallInProgressException extends CallException {
}
