// Stand-in for krpc, written from the project's callers: JSON conversion with Jackson. Every
// method returns null instead of throwing when the input cannot be converted.
package krpc.common;

import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Json {

    private static final Logger log = LoggerFactory.getLogger(Json.class);

    /** Jackson defaults, except that empty beans serialize and unknown properties are ignored. */
    private static final ObjectMapper rawMapper = new ObjectMapper()
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    /** For class targets: also accepts a single value for an array/collection and "" for an object. */
    private static final ObjectMapper mapper = rawMapper.copy()
            .enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
            .enable(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT);

    private static final TypeReference<Map<String, Object>> MAP_TYPE = new TypeReference<Map<String, Object>>() {
    };
    private static final TypeReference<List<Object>> LIST_TYPE = new TypeReference<List<Object>>() {
    };

    public static String toJson(Object o) {
        try {
            return rawMapper.writeValueAsString(o);
        } catch (Exception e) {
            log.error("toJson exception, e=" + e.getMessage());
            return null;
        }
    }

    public static Map<String, Object> toMap(String s) {
        if (s == null || s.isEmpty()) {
            return null;
        }
        try {
            return rawMapper.readValue(s, MAP_TYPE);
        } catch (Exception e) {
            return null;
        }
    }

    public static List<Object> toList(String s) {
        if (s == null || s.isEmpty()) {
            return null;
        }
        try {
            return rawMapper.readValue(s, LIST_TYPE);
        } catch (Exception e) {
            return null;
        }
    }

    public static <T> T toObject(String s, Class<T> cls) {
        if (s == null || s.isEmpty()) {
            return null;
        }
        try {
            return mapper.readValue(s, cls);
        } catch (Exception e) {
            log.error("toObject exception, cls=" + cls.getName() + ", e=" + e.getMessage());
            return null;
        }
    }

    public static <T> T toRawObject(String s, Class<T> cls) {
        if (s == null || s.isEmpty()) {
            return null;
        }
        try {
            return rawMapper.readValue(s, cls);
        } catch (Exception e) {
            log.error("toRawObject exception, cls=" + cls.getName() + ", e=" + e.getMessage());
            return null;
        }
    }
}
