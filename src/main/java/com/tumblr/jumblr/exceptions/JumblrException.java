/*
 * Turns a failed API response into an unchecked exception that carries the HTTP code, a message
 * and an optional list of errors taken from the JSON body. The constructor parses the body. For a
 * JSON object, the message comes from meta.msg, then from a top-level "error", else "Unknown
 * Error", and the errors come from response.errors. A body that is not an object, or that will not
 * parse, becomes the message word for word.
 */
package com.tumblr.jumblr.exceptions;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

import org.scribe.model.Response;

public class JumblrException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final int responseCode;
	private String message;
	/**
	 * Stays null unless the body holds a response object with an errors array.
	 */
	private List<String> errors;

	public JumblrException(Response response) {
		responseCode = response.getCode();
		String body = response.getBody();
		JsonParser parser = new JsonParser();
		try {
			JsonElement el = parser.parse(body);
			// A JSON array or primitive body has no fields to read, so the raw text is used
			// instead.
			if (el.isJsonObject()) {
				JsonObject obj = el.getAsJsonObject();
				extractMessage(obj);
				extractErrors(obj);
			} else {
				message = body;
			}
		} catch (JsonParseException e) {
			message = body;
		}
	}

	public int getResponseCode() {
		return responseCode;
	}

	@Override
	public String getMessage() {
		return message;
	}

	public List<String> getErrors() {
		return errors;
	}

	private void extractErrors(JsonObject obj) {
		JsonObject response;
		try {
			response = obj.getAsJsonObject("response");
			if (response == null) {
				return;
			}
		} catch (ClassCastException e) {
			// "response" is present but not an object
			return;
		}
		// Each element is read with getAsString, so primitive entries end up in the list as text.
		JsonArray arr = response.getAsJsonArray("errors");
		if (arr != null) {
			errors = new ArrayList<String>(arr.size());
			for (int i = 0; i < arr.size(); i++) {
				errors.add(arr.get(i).getAsString());
			}
		}
	}

	/**
	 * Body {"meta":{"msg":"Not Found"},"response":[]} gives message "Not Found", and because
	 * response is an array, errors stays null.
	 */
	private void extractMessage(JsonObject obj) {
		JsonObject meta = obj.getAsJsonObject("meta");
		if (meta != null) {
			JsonPrimitive msg = meta.getAsJsonPrimitive("msg");
			if (msg != null) {
				message = msg.getAsString();
				// meta.msg wins, so a top-level "error" is not read.
				return;
			}
		}
		JsonPrimitive error = obj.getAsJsonPrimitive("error");
		if (error != null) {
			message = error.getAsString();
		} else {
			message = "Unknown Error";
		}
	}

}
