/*
 * These tests check browsing and editing of channels, the DTMF, ASCII, FM and offset fields, and
 * repeater lists through the platform channel. Before each test, a small model is loaded with
 * initConfig on a fresh DartSide. The test then makes edit calls with a mode argument (0 for the
 * shown channel, 1 for a global field). It reads back what was stored through onChangeUpdate,
 * onChannelChanged and onZoneChanged, so every assertion depends on the platform side's read and
 * write paths agreeing.
 */
package com.nornefen.kdh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.nornefen.kdh.uniplugin_kdh.ble.BluetoothBleUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Browsing and editing a channel, the DTMF/ASCII/FM/offset fields, repeaters. */
@RunWith(RobolectricTestRunner.class)
public class EditTest {

    // Four channels of 16 bytes (two per zone) at 0..63; a global area of two blocks at 128 and 144.
    static final String RX = "{type:[7,0,136,174,400,520],data:[0,0,4,0,1,2,3]}";
    static final String TX = "{type:[7,0,136,174,400,520],data:[0,0,4,4,5,6,7]}";
    static final String TONE = "{type:[8],data:[0,0,8,9]}";
    static final String POWER = "{selectsCn:['H','M','L'],type:[0,0],data:[0,10,2,0,1]}";
    static final String BUSY = "{selectsCn:['Off','On'],type:[0,0],data:[0,10,1,7]}";
    static final String NAME = "{type:[9],data:[0,0,11,5]}";
    static final String VFO = "{type:[7,0,136,174,400,520],data:[128,0,4,0,1,2,3]}";
    static final String BEEP = "{selectsCn:['Off','On','Auto'],type:[0,1],data:[128,8,8,0]}";
    static final String CONFIG = "{data:{pageNum:1,channelNum:4,channelLength:16,ctcssType:0,"
            + "addr:[0,64,128,160,65535],addrAddLength:16},"
            + "channel:[{type:[1,0,2],data:[0,0,8,0]},{type:[11],data:[0,0,8,0]}," + RX + "," + TX + ","
            + TONE + "," + POWER + "," + BUSY + "," + NAME + "],freq:[" + VFO + "],optional:[" + BEEP + "]}";

    DartSide dart;

    @Before
    public void loadModel() {
        BluetoothBleUtil.removeBluetoothBleListener();
        dart = new DartSide();
        JSONObject config = new JSONObject();
        config.put("configJson", CONFIG);
        config.put("modelId", 7);
        // initConfig takes the whole model as one JSON string, along with the model id, and
        // answers with a map that carries a success flag.
        Map<?, ?> answer = (Map<?, ?>) dart.call("initConfig", config.toJSONString());
        assertEquals(true, answer.get("success"));
    }

    /** Channel values: number, zone, rx, tx, tone index, power index, busy lock, name. */
    String[] channel() {
        // The cast assumes onChangeUpdate answers with a JSONObject whose "channel" entry is a
        // String array in the order listed above; any other shape throws ClassCastException.
        return (String[]) ((JSONObject) dart.call("onChangeUpdate")).get("channel");
    }

    @Test
    public void browsesAndEditsChannelsThroughTheChannel() {
        // A freshly loaded model shows channel 0 of zone 0 with blank frequencies and name and
        // every index at zero.
        assertArrayEquals(new String[]{"0", "0", "", "", "0", "0", "0", ""}, channel());
        dart.call("onEditChanged", RX, "145.5", 0);
        dart.call("onEditChanged", TX, "435.125", 0);
        dart.call("onEditChanged", NAME, "AB", 0);
        dart.call("onSelectChanged", POWER, 2, 0);
        dart.call("onSelectChanged", TONE, 9, 0); // "88.5" in the tone list
        // Frequencies read back with five decimals, so "145.5" is shown as "145.50000"; tone and
        // power come back as list indexes.
        assertArrayEquals(new String[]{"0", "0", "145.50000", "435.12500", "9", "2", "0", "AB"}, channel());

        // Zone 1, channel 1 is channel 3 (two channels a zone); channel 1 of zone 0 stays blank.
        assertArrayEquals(new String[]{"1", "0", "", "", "0", "0", "0", ""},
                (String[]) dart.call("onChannelChanged", 1));
        // The channel position 1 is kept across the zone change, so this RX edit lands on channel
        // 1 of zone 1 and leaves zone 0 untouched.
        dart.call("onZoneChanged", 1);
        dart.call("onEditChanged", RX, "146", 0);
        assertArrayEquals(new String[]{"1", "0", "", "", "0", "0", "0", ""},
                (String[]) dart.call("onZoneChanged", 0));
        assertEquals("146.00000", ((String[]) dart.call("onZoneChanged", 1))[2]);
        dart.call("onZoneChanged", 0);
        // Returning to channel 0 of zone 0 shows that the first edit survived the zone and channel
        // switches.
        assertEquals("145.50000", ((String[]) dart.call("onChannelChanged", 0))[2]);
    }

    @Test
    public void emptyOrDotClearsAFrequencyAndOutOfBandIsNotWritten() {
        dart.call("onEditChanged", RX, "145.5", 0);
        dart.call("onEditChanged", RX, "", 0);
        assertEquals("", channel()[2]);
        dart.call("onEditChanged", RX, "145.5", 0);
        dart.call("onEditChanged", RX, ".", 0);
        assertEquals("", channel()[2]);
        dart.call("onEditChanged", RX, "145.5", 0);
        // "300" is out of band and "145.5.5" is not a number; after each, the earlier value stays
        // instead of being cleared.
        dart.call("onEditChanged", RX, "300", 0);
        assertEquals("145.50000", channel()[2]);
        dart.call("onEditChanged", RX, "145.5.5", 0);
        assertEquals("145.50000", channel()[2]);

        // A global field (mode 1) is keyed by its own address, whatever channel is shown.
        dart.call("onChannelChanged", 3);
        // This edit happens while channel 3 is shown, yet it reads back under "freq", because mode
        // 1 fields do not follow the channel.
        dart.call("onEditChanged", VFO, "438.5", 1);
        dart.call("onSelectChanged", BEEP, 2, 1);
        JSONObject shown = (JSONObject) dart.call("onChangeUpdate");
        assertArrayEquals(new String[]{"438.50000"}, (String[]) shown.get("freq"));
        assertArrayEquals(new String[]{"2"}, (String[]) shown.get("optional"));
    }

    @Test
    public void bitFieldsKeepTheirNeighboursAndNamesClearOrRefuseOverlongText() {
        // Power (bits 0-1) and busy lock (bit 7) share byte 10.
        dart.call("onSelectChanged", BUSY, 1, 0);
        dart.call("onSelectChanged", POWER, 1, 0);
        dart.call("onSelectChanged", POWER, 2, 0);
        // Indexes 5 and 6 are power and busy lock; setting power twice must not disturb the busy
        // bit that shares its byte.
        assertEquals(Arrays.asList("2", "1"), Arrays.asList(channel()).subList(5, 7));
        // A stored value past the select list reads as 0.
        dart.call("onSelectChanged", POWER, 3, 0);
        assertEquals(Arrays.asList("0", "1"), Arrays.asList(channel()).subList(5, 7));

        dart.call("onEditChanged", NAME, "AB", 0);
        // The name is longer than its field, so it is refused and "AB" stays; an empty name, by
        // contrast, clears the field.
        dart.call("onEditChanged", NAME, "TOOLONG", 0);
        assertEquals("AB", channel()[7]);
        dart.call("onEditChanged", NAME, "", 0);
        assertEquals("", channel()[7]);
    }

    /**
     * Builds the trailing list argument of setEditDtmf and getEditDtmf; it is empty when no limits
     * apply.
     */
    static List<Integer> rules(Integer... values) {
        return Arrays.asList(values);
    }

    @Test
    public void dtmfAsciiNameFmAndOffsetFieldsReadBackWhatWasSet() {
        dart.call("setEditDtmf", "12ab#", 128, 0, 10, 8, rules());
        dart.call("setEditDtmf", "Hi", 144, 1, 4, 6, rules());
        dart.call("setEditDtmf", "98.5", 144, 2, 2, 2, rules(0, 1, 76, 108));
        dart.call("setEditDtmf", "中文", 144, 3, 10, 6, rules());
        dart.call("setEditDtmf", "-5", 128, 4, 4, 2, rules(0, 0, -100, 100));
        // Lower-case letters that were written come back in upper case, so "12ab#" reads as
        // "12AB#".
        assertEquals("12AB#", dart.call("getEditDtmf", 128, 0, 10, 8, rules()));
        assertEquals("Hi", dart.call("getEditDtmf", 144, 1, 4, 6, rules()));
        assertEquals("98.5", dart.call("getEditDtmf", 144, 2, 2, 2, rules(0, 1, 76, 108)));
        // Non-ASCII text round-trips through the same call as plain ASCII.
        assertEquals("中文", dart.call("getEditDtmf", 144, 3, 10, 6, rules()));
        assertEquals("-5", dart.call("getEditDtmf", 128, 4, 4, 2, rules(0, 0, -100, 100)));
    }

    @Test
    public void codeFieldsSpillIntoTheNextBlockAndOutOfRangeValuesAreNotWritten() {
        dart.call("setEditDtmf", "0123456789", 128, 0, 10, 10, rules());
        dart.call("setEditDtmf", "7", 128, 0, 10, 10, rules());
        // Writing a shorter code over a longer one clears the rest, so only "7" reads back.
        assertEquals("7", dart.call("getEditDtmf", 128, 0, 10, 10, rules()));
        dart.call("setEditDtmf", "0123456789", 128, 0, 10, 10, rules());
        // A ten-digit code starting at 128 runs past its block, and the last four digits are read
        // back from the start of block 144.
        assertEquals("6789", dart.call("getEditDtmf", 144, 0, 0, 4, rules()));

        dart.call("setEditDtmf", "98.5", 128, 2, 15, 2, rules(0, 1, 76, 108));
        // 120 and 150 fall outside the limits in their rule lists, so the values written just
        // before them stay.
        dart.call("setEditDtmf", "120", 128, 2, 15, 2, rules(0, 1, 76, 108));
        dart.call("setEditDtmf", "-5", 128, 4, 4, 2, rules(0, 0, -100, 100));
        dart.call("setEditDtmf", "150", 128, 4, 4, 2, rules(0, 0, -100, 100));
        assertEquals("98.5", dart.call("getEditDtmf", 128, 2, 15, 2, rules(0, 1, 76, 108)));
        assertEquals("-5", dart.call("getEditDtmf", 128, 4, 4, 2, rules(0, 0, -100, 100)));
    }

    @Test
    public void repeaterListFillsDownlinkAndUplinkOfChannelsInTheCurrentZone() {
        // Repeaters fill channels of the current zone, so zone 1 is chosen first; channel 0 gets
        // the first entry and channel 1 the second.
        dart.call("onZoneChanged", 1);
        String list = "[{index:1,id:'1',down_link:145.5,up_link:145.0},"
                + "{index:2,id:'2',down_link:438.5,up_link:431.1}]";
        Map<?, ?> answer = (Map<?, ?>) dart.call("setRepater", list);
        assertEquals(true, answer.get("success"));
        String[] first = (String[]) dart.call("onChannelChanged", 0);
        String[] second = (String[]) dart.call("onChannelChanged", 1);
        assertEquals(Arrays.asList("145.50000", "145.00000"), Arrays.asList(first[2], first[3]));
        assertEquals(Arrays.asList("438.50000", "431.10000"), Arrays.asList(second[2], second[3]));
        // Zone 0 keeps its blank frequencies, which shows the list touched only zone 1.
        assertEquals("", ((String[]) dart.call("onZoneChanged", 0))[2]);

        // An empty list string is rejected with success false rather than clearing anything.
        assertEquals(false, ((Map<?, ?>) dart.call("setRepater", "")).get("success"));
    }
}
