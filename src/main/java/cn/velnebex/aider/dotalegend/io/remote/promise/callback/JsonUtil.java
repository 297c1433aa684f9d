/*
 * Converts between JSON text and objects through one shared Jackson mapper. The static block
 * configures that mapper once: unknown properties are ignored, beans with no properties can still
 * be serialized, and null values are left out of the output. Parsing reads only default-visible
 * fields, while serializing reads fields of any visibility, so each call sets the visibility
 * before using the mapper. Parse failures are rewrapped as ApiException, keeping only the message.
 * toMap flattens an org.json object into pairs of strings.
 */
package cn.velnebex.aider.dotalegend.io.remote.promise.callback;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.type.TypeReference;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 封装常用操作方法
 */

public final class JsonUtil {
	/**
	 * One mapper is shared by every call; toJson and fromJson change its field visibility before
	 * use, so each call resets it first, holding the class lock until the mapper is done.
	 */
	private static ObjectMapper mapper = new ObjectMapper();

	static {
		mapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS"));
		
		DeserializationConfig dc = mapper.getDeserializationConfig();
		// A property the target class lacks is skipped rather than failing the whole parse.
		mapper.setDeserializationConfig(dc.without(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES));
		
		SerializationConfig config = mapper.getSerializationConfig();
	    mapper.setSerializationConfig(config.without(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS));
		// Null fields are omitted from serialized output, so absent and null look the same to the
		// receiver.
		mapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
	}

	public static synchronized Object fromJson(String json, Class<?> type)
			throws ApiException {
		try {
			mapper.setVisibility(JsonMethod.FIELD, JsonAutoDetect.Visibility.DEFAULT);
			return mapper.readValue(json, type);
		} catch (Exception exception) {
			throw new ApiException(exception.getMessage());
		}
	}

	public static synchronized Object fromJsonType(String json, TypeReference reference)
			throws ApiException {
		try {
			mapper.setVisibility(JsonMethod.FIELD, JsonAutoDetect.Visibility.DEFAULT);
			return mapper.readValue(json, reference);
		} catch(Exception exception) {
			// Unlike fromJson, this path prints the stack trace before rewrapping the error.
			exception.printStackTrace();
			throw new ApiException(exception.getMessage());
		}
	}

	public static synchronized String toJson(Object o) throws Exception {
		// ANY lets private fields be written as well; the next parse call sets the visibility back
		// to DEFAULT.
		mapper.setVisibility(JsonMethod.FIELD, JsonAutoDetect.Visibility.ANY);
		return mapper.writeValueAsString(o);
	}

    public static HashMap<String, String> toMap(JSONObject json) {
        HashMap<String, String> map = new HashMap<String, String>();
        Iterator<String> keys = json.keys();

        while (keys.hasNext()) {
            try {
                String key = keys.next();
                // A key whose value getString rejects is dropped, and the remaining keys are still
                // copied.
                map.put(key, json.getString(key));
            } catch (JSONException e) {
                // 忽略
            }
        }
        return map;
    }

	public static void preload(TypeReference reference) {
		try {
			// Parsing an empty object makes the mapper resolve this type before its first real
			// use; the result and any error are discarded.
			mapper.readValue("{}", reference);
		} catch (Exception ignored) {

		}
	}
}
