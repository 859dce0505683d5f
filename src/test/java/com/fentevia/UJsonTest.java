package com.fentevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fentevia.util.UJson;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** UJson reads a server-like answer, and falls back to the caller's defaults. */
@RunWith(RobolectricTestRunner.class)
public class UJsonTest {

    @Test
    public void readsValuesAndBuildsJson() throws Exception {
        JSONObject o = new JSONObject("{\"name\":\" 린 \",\"count\":\"3\",\"pos\":2.9,\"time\":12345678901,"
                + "\"paid\":\"true\",\"charge\":\"Y\",\"page\":[1],\"info\":{\"a\":1}}");
        assertEquals("린", UJson.getString(o, " name ", "x"));
        assertEquals(3, UJson.getInt(o, "count", 0));
        assertEquals(2, UJson.getInt(o, "pos", 0));
        assertEquals(12345678901L, UJson.getLong(o, "time", 0));
        assertTrue(UJson.getBoolean(o, "paid", false));
        assertTrue(UJson.getBoolean(o, "charge", "Y", false));
        assertEquals(1, UJson.getJSONArray(o, "page").length());
        assertEquals(1, UJson.getJSONObject(o, "info").getInt("a"));
        assertEquals("[1,\"b\",\"c\"]", UJson.addJArray(new JSONArray("[1]"), new String[]{"a", "b", "c"}).toString());
        assertEquals("{\"k\":2}", UJson.addJObject(null, "k", 2).toString());
    }

    /** Missing, null, empty or mistyped values give the default; a present text that differs gives false. */
    @Test
    public void defaults() throws Exception {
        JSONObject o = new JSONObject("{\"none\":null,\"empty\":\"\",\"word\":\"y\"}");
        assertEquals("d", UJson.getString(o, "missing", "d"));
        assertEquals("d", UJson.getString(o, "none", "d"));
        assertEquals("d", UJson.getString(o, "empty", " d "));
        assertEquals(-1, UJson.getInt(o, "word", -1));
        assertEquals(-1L, UJson.getLong(o, "missing", -1L));
        assertTrue(UJson.getBoolean(o, "word", true));
        assertTrue(UJson.getBoolean(o, "none", "Y", true));
        assertFalse(UJson.getBoolean(o, "word", "Y", true));
        assertNull(UJson.getJSONArray(o, "word"));
        assertNull(UJson.getJSONObject(null, "word"));
    }
}
