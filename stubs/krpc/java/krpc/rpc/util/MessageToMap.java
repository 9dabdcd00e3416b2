// Stand-in for krpc, written from the project's callers: a protobuf message as a map, built from
// its descriptor. Only fields that are present are put; nested messages become maps, repeated
// fields lists, map fields maps, enums their numbers and bytes byte[].
package krpc.rpc.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors.EnumValueDescriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;

public class MessageToMap {

    public static Map<String, Object> toMap(Message message) {
        Map<String, Object> map = new LinkedHashMap<>();
        parseMessage(message, map);
        return map;
    }

    /** Puts the message's present fields into map, keyed by field name. */
    public static void parseMessage(Message message, Map<String, Object> map) {
        if (message == null) {
            return;
        }
        for (Map.Entry<FieldDescriptor, Object> entry : message.getAllFields().entrySet()) {
            FieldDescriptor fd = entry.getKey();
            Object value = entry.getValue();
            if (fd.isMapField()) {
                Map<Object, Object> m = new LinkedHashMap<>();
                FieldDescriptor keyFd = fd.getMessageType().findFieldByNumber(1);
                FieldDescriptor valueFd = fd.getMessageType().findFieldByNumber(2);
                for (Object o : (List<?>) value) {
                    Message e = (Message) o;
                    m.put(convert(keyFd, e.getField(keyFd)), convert(valueFd, e.getField(valueFd)));
                }
                map.put(fd.getName(), m);
            } else if (fd.isRepeated()) {
                List<Object> list = new ArrayList<>();
                for (Object o : (List<?>) value) {
                    list.add(convert(fd, o));
                }
                map.put(fd.getName(), list);
            } else {
                map.put(fd.getName(), convert(fd, value));
            }
        }
    }

    static Object convert(FieldDescriptor fd, Object value) {
        switch (fd.getJavaType()) {
            case MESSAGE:
                return toMap((Message) value);
            case ENUM:
                return ((EnumValueDescriptor) value).getNumber();
            case BYTE_STRING:
                return ((ByteString) value).toByteArray();
            default:
                return value;
        }
    }
}
