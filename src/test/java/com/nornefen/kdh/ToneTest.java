/*
 * Checks tone storage in a channel block through the Radio module. A one-channel model with
 * ctcssType 1 carries one tone field per storage variant, and every entry of Json.allMute except
 * "--.--" must read back at the position it was set from. Two further checks cover the overlapping
 * variant 6 fields and a stored code that matches no entry.
 */
package com.nornefen.kdh;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.nornefen.kdh.uniplugin_kdh.Radio;
import com.nornefen.kdh.uniplugin_kdh.util.Json;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The tone tables: each storage variant keeps every tone it can store. */
@RunWith(RobolectricTestRunner.class)
public class ToneTest {

    /** One channel block with a tone field of each variant; variant 6 twice (receive and transmit). */
    private static final String[] FIELDS = {
            "{\"type\":[8],\"data\":[0,0,0,1]}",
            "{\"type\":[8],\"data\":[0,1,2,3]}",
            "{\"type\":[8],\"data\":[0,2,4,5]}",
            "{\"type\":[8],\"data\":[0,3,6,7]}",
            "{\"type\":[8],\"data\":[0,6,8,11]}",
            "{\"type\":[8],\"data\":[0,6,9,12]}"};

    @Test
    public void everyToneAVariantCanStoreReadsBackAtItsPosition() {
        DartSide dart = new DartSide();
        String config = "{\"data\":{\"pageNum\":1,\"channelNum\":1,\"channelLength\":16,\"ctcssType\":1,"
                + "\"addr\":[0,16,65535],\"addrAddLength\":16},\"agreement\":{\"type\":0},"
                + "\"channel\":[" + String.join(",", FIELDS) + "]}";
        // initConfig loads the model into static state of Json, which the Radio created below also
        // works on.
        dart.call("initConfig", Models.deviceConfig(1, config));
        // One tone through the channel as the app sets and shows it, then every tone directly.
        dart.call("onSelectChanged", FIELDS[1], 60, 0);
        // Tone values come back as positions in Json.allMute, written as strings.
        assertEquals("60", ((String[]) ((JSONObject) dart.call("onChangeUpdate")).get("channel"))[1]);

        Radio radio = new Radio();
        List<String> wrong = new ArrayList<>();
        for (int field = 0; field < FIELDS.length; field++) {
            for (int position = 0; position < Json.allMute.size(); position++) {
                // "--.--" is the entry shown for codes with no match, so it is never set.
                if (Json.allMute.get(position).equals("--.--")) {
                    continue;
                }
                radio.onSelectChanged(FIELDS[field], position, 0);
                String shown = ((String[]) radio.onChangeUpdate().get("channel"))[field];
                if (!shown.equals(String.valueOf(position))) {
                    wrong.add("field " + field + ": " + Json.allMute.get(position) + " shows " + shown);
                }
            }
        }
        // Mismatches are collected instead of asserted one by one, so a failure lists every wrong
        // tone of every field.
        assertEquals(new ArrayList<String>(), wrong);
        // Variant 6 keeps the receive and transmit kinds apart in byte 10.
        radio.onSelectChanged(FIELDS[4], Json.allMute.indexOf("88.5"), 0);
        // This field shares bytes with field 4 and is set after it, so reading field 4 back checks
        // that the transmit write left the receive tone intact.
        radio.onSelectChanged(FIELDS[5], Json.allMute.indexOf("D754I"), 0);
        String[] shown = (String[]) radio.onChangeUpdate().get("channel");
        assertEquals(Json.allMute.indexOf("88.5"), Integer.parseInt(shown[4]));
        assertEquals(Json.allMute.indexOf("D754I"), Integer.parseInt(shown[5]));
    }

    @Test
    public void variantThreeShowsAnUnknownCodeAsTheLastEntry() {
        DartSide dart = new DartSide();
        String config = "{\"data\":{\"pageNum\":1,\"channelNum\":1,\"channelLength\":16,\"ctcssType\":1,"
                + "\"addr\":[0,16,65535],\"addrAddLength\":16},\"agreement\":{\"type\":0},"
                + "\"channel\":[" + FIELDS[3] + "]}";
        dart.call("initConfig", Models.deviceConfig(1, config));
        // DCS 017 is no standard code.
        Json.allDataMap.get(0).setByte06("17");
        Json.allDataMap.get(0).setByte07("80");
        String[] shown = (String[]) ((JSONObject) dart.call("onChangeUpdate")).get("channel");
        // The check goes by the entry's text, so it holds wherever "--.--" sits in the list.
        assertEquals("--.--", Json.allMute.get(Integer.parseInt(shown[0])));
    }
}
