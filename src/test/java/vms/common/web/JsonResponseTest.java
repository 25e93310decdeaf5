/*
 * Checks that JsonResponse serialises a code, flags derived from it and a messages object.
 * Repeated keys collect into arrays and blank messages are dropped. It also checks that valueOf
 * rebuilds an equal response, and that error and redirect setters change the code and flags.
 */
package vms.common.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class JsonResponseTest {

	@Test
	public void envelopeFlagsFollowCodeAndValueOfKeepsMessages() throws Exception {
		JsonResponse res = new JsonResponse();
		JSONArray array = new JSONArray();
		array.put("s");
		array.put(1);
		JSONObject object = new JSONObject();
		object.put("n", 2);
		object.put("inner", new JSONObject().put("x", "y"));
		res.addMessage("array", array);
		res.addMessage("object", object);
		res.addMessage("text", "a");
		// A second message under the same key turns it into an array of both values.
		res.addMessage("text", "b");
		// A blank string is not stored, as the has check below shows.
		res.addMessage("blank", " ");
		// VERIFY serialises as code 403 with verify true and ok false.
		res.setCode(JsonResponse.VERIFY);

		JSONObject json = new JSONObject(res.toString());
		assertEquals(403, json.getInt("code"));
		assertTrue(json.getBoolean("verify"));
		assertFalse(json.getBoolean("ok"));
		JSONObject messages = json.getJSONObject("messages");
		assertEquals("[\"a\",\"b\"]", messages.getJSONArray("text").toString());
		assertFalse(messages.has("blank"));
		// The single-value getter returns the first of the stored values.
		assertEquals("a", res.getStringMessage("text"));
		assertArrayEquals(new String[] { "a", "b" }, res.getStringMessages("text"));

		JsonResponse back = JsonResponse.valueOf(res.toString());
		assertEquals(403, back.getCode());
		assertTrue(back.isVerify());
		assertEquals("y", back.getMessages().getJSONObject("object").getJSONObject("inner").getString("x"));
		assertEquals(1, back.getMessages().getJSONArray("array").getInt(1));
		// Reserialising the parsed response gives the same JSON, nested object and array included.
		assertEquals(json.toString(), back.toJSONObject().toString());
	}

	@Test
	public void errorOverridesAndFlagSettersReset() throws Exception {
		JsonResponse res = new JsonResponse();
		// Adding an error both marks the response as an error and clears ok.
		res.addError("error", "bad");
		assertTrue(res.isError());
		assertTrue(res.hasError());
		assertFalse(res.isOk());
		// A URL redirect sets the REDIRECT code and stores the URL under returnUrl.
		res.setRedirect("/next");
		assertEquals(JsonResponse.REDIRECT, res.getCode());
		assertEquals("/next", res.getMessages().getString("returnUrl"));
		// Clearing the redirect flag makes the response ok again, while the error message stays.
		res.setRedirect(false);
		assertTrue(res.isOk());
		assertEquals("bad", JsonResponse.valueOf(res.toJSONObject()).getStringMessage("error"));
	}
}
