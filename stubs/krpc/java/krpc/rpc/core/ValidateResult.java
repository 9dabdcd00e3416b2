// Stand-in for krpc, written from the project's callers: holds the converter that turns a validation retCode into a message.
package krpc.rpc.core;

public class ValidateResult {

    public interface ErrorMsgConverter {
        String getErrorMsg(int retCode);
    }

    /** Set by the application; null when no messages are configured. */
    public static volatile ErrorMsgConverter errorMsgConverter;
}
