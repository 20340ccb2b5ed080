/*
 * Builds indented JSON reply strings for web-service commands from a ReturnCodes value. Each reply
 * holds the command and a result set to the code's enum name. An error object with code and
 * message is added only when the code is above zero. The exception variant reuses the plain
 * builder, parses its output again and extends the error object, and jsonReturnOk parses an OK
 * reply into a JSONObject.
 */
package org.drareria.tpv.util;

import java.util.List;

import org.json.JSONObject;
import org.drareria.webservice.resources.ReturnCodes;

public class JsonUtils {



    public static final int INDENT = 2;
    public static String jsonReturnString(String command, ReturnCodes error) {
        JSONObject ret = new JSONObject();
        ret.put("command", command);
        ret.put("result", error.name());
        // Codes of zero or below produce a reply with no error key.
        if (error.getCode() > 0) {
            JSONObject error_code = new JSONObject();
            error_code.put("code", error.getCode());
            error_code.put("message", error.getMessage());
            ret.put("error", error_code);
        }
        return ret.toString(INDENT);
    }

    public static String jsonReturnString(String command, List<String> string_params, List<byte[]> byte_params, ReturnCodes error) {
        JSONObject ret = new JSONObject();
        ret.put("command", command);
        ret.put("result", error.name());
        if (error.getCode() > 0) {
            JSONObject error_code = new JSONObject();
            error_code.put("code", error.getCode());
            error_code.put("message", error.getMessage());
            ret.put("error", error_code);
        }
        JSONObject out = new JSONObject();
        // Each string is both key and value, so duplicates collapse: ["a","a","b"] gives
        // {"a":"a","b":"b"}.
        if (string_params !=null && string_params.size() > 0) {
            for (String param: string_params) {
                out.put(param, param);
            }
        }
        if (byte_params != null) {
            for (byte[] param : byte_params) {
                // Byte arrays are stored as Base64 text, again used as both key and value.
                String encoded = Base64.encode(param);
                out.put(encoded, encoded);
            }
        }
        // return-params is always present, and is empty when both lists are null or empty.
        ret.put("return-params", out);
        return ret.toString(INDENT);
    }

    public static String jsonReturnExceptionString(String command, Throwable exception) {
        String exception_error = jsonReturnString(command, ReturnCodes.exception_thrown);
        JSONObject ret = new JSONObject(exception_error);
        // This relies on ReturnCodes.exception_thrown having a code above zero, since only then
        // does the reply contain an error object.
        JSONObject error = (JSONObject) ret.query("/error");
        error.put("exception-message", exception.getMessage());
        error.put("exception-class", exception.getClass());
        if (exception.getCause() != null) {
            error.put("cause", exception.getCause().toString());
        }
        return ret.toString(INDENT);
    }

    public static JSONObject jsonReturnOk(String command) {
        return new JSONObject(jsonReturnString(command, ReturnCodes.OK));
    }
}
