// Stand-in for krpc, written from the project's callers: message helpers used by the event bus.
package krpc.rpc.util;

import java.util.Map;

import com.google.protobuf.Message;

public class MessageUtils {

    /** Same conversion as MessageToMap.toMap. */
    public static Map<String, Object> messageToMap(Message message) {
        return MessageToMap.toMap(message);
    }
}
