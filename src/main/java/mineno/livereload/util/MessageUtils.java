/*
 * Converts Message objects to and from JSON with one shared Jackson ObjectMapper, and pulls a
 * single text field out of a raw JSON message.
 */
package mineno.livereload.util;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import mineno.livereload.Message;

import java.io.IOException;

public class MessageUtils {
    protected static ObjectMapper mapper = new ObjectMapper();

    public static String write(Message obj) throws JsonProcessingException {
        return mapper.writeValueAsString(obj);
    }

    public static Message read(String json) throws JsonParseException, JsonMappingException, IOException {
        return mapper.readValue(json, Message.class);
    }

    public static String readValueFrom(final String message, final String fieldName)
        throws IOException
    {
        JsonNode req = mapper.readTree(message);
        // path never returns null; a missing field gives a missing node whose textValue is null,
        // and a non-string value such as 5 also yields null.
        JsonNode node = req.path(fieldName);
        if (null == node) {
            return null;
        }
        return node.textValue();
    }
}
