package com.nortedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidBootActivityTest {

    /** The gates' answers: read from the first brace as key/value pairs; without a brace, nothing. */
    @Test
    public void gateAnswersAreReadFromTheFirstBrace() {
        AndroidBootActivity boot = new AndroidBootActivity();

        HashMap answer = boot.parseResponse("ok\n{\"is_game_maintenance\":\"false\", \"is_open_browser\" : \"true\"}");

        assertEquals("false", answer.get("is_game_maintenance"));
        assertEquals("true", answer.get("is_open_browser"));
        assertNull(boot.parseResponse("is_game_maintenance:false"));
    }
}
