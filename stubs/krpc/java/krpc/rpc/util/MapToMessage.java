// Stand-in for krpc, written from the project's callers: fills a protobuf builder from a map,
// using the message descriptor. Keys are field names (or their JSON names); unknown keys and null
// values are skipped. Scalars are coerced with TypeSafe; maps become nested messages, lists or
// arrays repeated fields, maps map fields; enums are taken by name or number.
package krpc.rpc.util;

import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.EnumDescriptor;
import com.google.protobuf.Descriptors.EnumValueDescriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;
import com.google.protobuf.ProtocolMessageEnum;

public class MapToMessage {

    public static Message toMessage(Message.Builder b, Map<String, Object> map) {
        fill(b, map);
        return b.build();
    }

    static void fill(Message.Builder b, Map<?, ?> map) {
        if (map == null) {
            return;
        }
        Descriptor desc = b.getDescriptorForType();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            Object value = entry.getValue();
            if (entry.getKey() == null || value == null) {
                continue;
            }
            FieldDescriptor fd = findField(desc, entry.getKey().toString());
            if (fd == null) {
                continue;
            }
            if (fd.isMapField()) {
                if (!(value instanceof Map)) {
                    continue;
                }
                FieldDescriptor keyFd = fd.getMessageType().findFieldByNumber(1);
                FieldDescriptor valueFd = fd.getMessageType().findFieldByNumber(2);
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    Message.Builder eb = b.newBuilderForField(fd);
                    Object k = convert(eb, keyFd, e.getKey());
                    Object v = convert(eb, valueFd, e.getValue());
                    if (k == null || v == null) {
                        continue;
                    }
                    eb.setField(keyFd, k);
                    eb.setField(valueFd, v);
                    b.addRepeatedField(fd, eb.build());
                }
            } else if (fd.isRepeated()) {
                if (value instanceof Collection) {
                    for (Object o : (Collection<?>) value) {
                        addRepeated(b, fd, o);
                    }
                } else if (value.getClass().isArray() && !(value instanceof byte[] && fd.getJavaType() == FieldDescriptor.JavaType.BYTE_STRING)) {
                    int n = Array.getLength(value);
                    for (int i = 0; i < n; i++) {
                        addRepeated(b, fd, Array.get(value, i));
                    }
                } else {
                    addRepeated(b, fd, value);
                }
            } else {
                Object v = convert(b, fd, value);
                if (v != null) {
                    b.setField(fd, v);
                }
            }
        }
    }

    static FieldDescriptor findField(Descriptor desc, String name) {
        FieldDescriptor fd = desc.findFieldByName(name);
        if (fd != null) {
            return fd;
        }
        for (FieldDescriptor f : desc.getFields()) {
            if (f.getJsonName().equals(name)) {
                return f;
            }
        }
        return null;
    }

    static void addRepeated(Message.Builder b, FieldDescriptor fd, Object o) {
        Object v = convert(b, fd, o);
        if (v != null) {
            b.addRepeatedField(fd, v);
        }
    }

    /** The value as protobuf expects it for fd, or null when it cannot be converted. */
    static Object convert(Message.Builder b, FieldDescriptor fd, Object value) {
        if (value == null) {
            return null;
        }
        switch (fd.getJavaType()) {
            case INT:
                return TypeSafe.anyToInt(value);
            case LONG:
                return TypeSafe.anyToLong(value);
            case FLOAT:
                return TypeSafe.anyToFloat(value);
            case DOUBLE:
                return TypeSafe.anyToDouble(value);
            case BOOLEAN:
                return TypeSafe.anyToBool(value);
            case STRING:
                return TypeSafe.anyToString(value);
            case BYTE_STRING:
                if (value instanceof ByteString) {
                    return value;
                }
                if (value instanceof byte[]) {
                    return ByteString.copyFrom((byte[]) value);
                }
                return ByteString.copyFrom(value.toString(), StandardCharsets.UTF_8);
            case ENUM:
                return toEnum(fd.getEnumType(), value);
            case MESSAGE:
                if (value instanceof Message) {
                    Message m = (Message) value;
                    return m.getDescriptorForType() == fd.getMessageType() ? m : null;
                }
                if (value instanceof Map) {
                    Message.Builder sub = b.newBuilderForField(fd);
                    fill(sub, (Map<?, ?>) value);
                    return sub.build();
                }
                return null;
            default:
                return null;
        }
    }

    static EnumValueDescriptor toEnum(EnumDescriptor type, Object value) {
        if (value instanceof EnumValueDescriptor) {
            EnumValueDescriptor ev = (EnumValueDescriptor) value;
            return ev.getType() == type ? ev : null;
        }
        if (value instanceof ProtocolMessageEnum) {
            ProtocolMessageEnum e = (ProtocolMessageEnum) value;
            try {
                return e.getDescriptorForType() == type ? type.findValueByNumber(e.getNumber()) : null;
            } catch (IllegalArgumentException ex) {
                return null; // UNRECOGNIZED has no number
            }
        }
        if (value instanceof Number) {
            return type.findValueByNumber(((Number) value).intValue());
        }
        String s = value.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        EnumValueDescriptor ev = type.findValueByName(s);
        if (ev != null) {
            return ev;
        }
        try {
            return type.findValueByNumber(Integer.parseInt(s));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
