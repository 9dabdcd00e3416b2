// Stand-in for krpc, written from the project's callers: protobuf reflection helpers. The
// updateXxx methods change a field of an already built RpcMeta.Trace in place, because callers
// keep using the same object after the change.
package krpc.rpc.core;

import java.lang.reflect.Field;

import com.google.protobuf.AbstractMessage;
import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;

import krpc.rpc.core.proto.RpcMeta;
import krpc.rpc.util.TypeSafe;

public class ReflectionUtils {

    /** Calls the message class's static newBuilder(). */
    public static Message.Builder generateBuilder(Class<?> cls) {
        try {
            return (Message.Builder) cls.getMethod("newBuilder").invoke(null);
        } catch (Exception e) {
            throw new RuntimeException("cannot create builder for " + (cls == null ? null : cls.getName()), e);
        }
    }

    /** The value of the field "retCode", 0 when the message has no such field. */
    public static int getRetCode(Message message) {
        if (message == null) {
            return 0;
        }
        FieldDescriptor fd = message.getDescriptorForType().findFieldByName("retCode");
        if (fd == null || fd.isRepeated()) {
            return 0;
        }
        return TypeSafe.anyToInt(message.getField(fd));
    }

    public static void updateTraceId(RpcMeta.Trace trace, String traceId) {
        updateField(trace, "traceId_", traceId);
    }

    public static void updateAtpId(RpcMeta.Trace trace, String atpId) {
        updateField(trace, "atpId_", atpId);
    }

    public static void updateStressDyeing(RpcMeta.Trace trace, String stressDyeing) {
        updateField(trace, "stressDyeing_", stressDyeing);
    }

    public static void updateMockSource(RpcMeta.Trace trace, String mockSource) {
        updateField(trace, "mockSource_", mockSource);
    }

    /** Sets the generated private field and forgets the memoized size and hash code. */
    static void updateField(Message message, String fieldName, String value) {
        if (message == null) {
            return;
        }
        try {
            Field f = message.getClass().getDeclaredField(fieldName);
            f.setAccessible(true);
            f.set(message, value == null ? "" : value);
            Field size = AbstractMessage.class.getDeclaredField("memoizedSize");
            size.setAccessible(true);
            size.setInt(message, -1);
            Field hash = AbstractMessageLite.class.getDeclaredField("memoizedHashCode");
            hash.setAccessible(true);
            hash.setInt(message, 0);
        } catch (Exception e) {
            throw new RuntimeException("cannot update " + fieldName + " of " + message.getClass().getName(), e);
        }
    }
}
