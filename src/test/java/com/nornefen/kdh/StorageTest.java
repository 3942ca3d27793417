/*
 * Exercises the SQLite-backed calls through DartSide against the two-channel model of
 * Models.BASIC, which is loaded as model 7 before each test. Configurations are kept per model id,
 * and initConfig with an empty configuration brings the stored one back. Saving, reading and
 * loading cases moves values between the database and the current channel and option values;
 * onChangeUpdate, defaultCase and the case calls return those values as a JSONObject of String
 * arrays. Messages and unread counts are keyed by a user and target pair, the first-use and
 * first-post flags flip once, and deleteAllData clears all of it.
 */
package com.nornefen.kdh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** Configurations, flags, messages, unread counts and cases in SQLite. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    /**
     * The Power option of Models.BASIC; it is passed to onSelectChanged with a last argument of 1,
     * where channel fields are passed with 0 in these tests.
     */
    private static final String OPTION = "{\"type\":[0,1],\"selectsCn\":[\"L\",\"M\",\"H\"],\"data\":[32,0,8,0]}";
    /**
     * The same field as Name in Models.BASIC, so edits through it show at index 1 of the channel
     * values (RX, Name, Tone).
     */
    private static final String NAME = "{\"type\":[9],\"data\":[0,0,4,6]}";

    private DartSide dart;

    @Before
    public void loadModel() {
        dart = new DartSide();
        // Every test starts with model 7 stored with two channels and the Power option; a later
        // initConfig for model 7 with "" reloads this stored configuration.
        Map<?, ?> answer = (Map<?, ?>) dart.call("initConfig", Models.deviceConfig(7, Models.BASIC));
        assertEquals(true, answer.get("success"));
    }

    private JSONObject values() {
        return (JSONObject) dart.call("onChangeUpdate");
    }

    private String power() {
        // Power is the only option of BASIC, at index 0 of the optional values; values are
        // selection positions as strings, so "2" is the third choice, "H".
        return ((String[]) values().get("optional"))[0];
    }

    @Test
    public void configurationIsStoredPerModelAndRestoredWithTheCurrentCase() {
        // Model 8 gets five channels, so the channel count read back shows which model's
        // configuration is current.
        dart.call("initConfig", Models.deviceConfig(8, Models.BASIC.replace("\"channelNum\":2", "\"channelNum\":5")));
        assertEquals(5, dart.call("getChannelNum"));

        // An empty configuration makes initConfig take the one stored for model 7 by loadModel,
        // hence 2 channels again.
        dart.call("initConfig", Models.deviceConfig(7, ""));
        assertEquals(2, dart.call("getChannelNum"));

        // The same model again brings back the data of the case last read, not the defaults.
        dart.call("onSelectChanged", OPTION, 2, 1);
        dart.call("saveCase", "{\"modelId\":7,\"caseName\":\"High\"}");
        String caseId = JSON.parseObject(((String[]) dart.call("readCaseNameList", "{\"modelId\":7}"))[0]).getString("caseId");
        // Reading a case makes it the current case of model 7, which the next initConfig reports
        // as its message and whose Power value it restores.
        dart.call("readCase", "{\"modelId\":7,\"caseId\":" + caseId + "}");
        Map<?, ?> answer = (Map<?, ?>) dart.call("initConfig", Models.deviceConfig(7, ""));
        assertEquals("High", answer.get("message"));
        assertEquals("2", power());

        // Another model drops the current case.
        dart.call("initConfig", Models.deviceConfig(8, ""));
        // Switching to model 8 and back clears the current case: the message is empty and Power
        // shows 1, the same default that defaultCase gives.
        answer = (Map<?, ?>) dart.call("initConfig", Models.deviceConfig(7, ""));
        assertEquals("", answer.get("message"));
        assertEquals("1", power());
    }

    @Test
    public void firstUseAndFirstPostAreEachTrueOnce() {
        // Each flag is true on its first query only; deleteAllData sets the first-use flag back,
        // as the last test shows.
        assertEquals(true, ((Map<?, ?>) dart.call("getFirstUseStatus")).get("success"));
        assertEquals(false, ((Map<?, ?>) dart.call("getFirstUseStatus")).get("success"));
        assertEquals(true, ((Map<?, ?>) dart.call("getFirstPostStatus")).get("success"));
        assertEquals(false, ((Map<?, ?>) dart.call("getFirstPostStatus")).get("success"));
    }

    private void message(String userId, String targetId, String sendId, String msg) {
        JSONObject item = new JSONObject();
        item.put("userId", userId);
        item.put("targetId", targetId);
        item.put("sendId", sendId);
        item.put("avatar", "a.png");
        item.put("username", "name" + sendId);
        item.put("msg", msg);
        // The seconds follow the message length, so "hello" gets 10:00:05 and "hi" gets 10:00:02;
        // since "hi" is earlier yet comes back second, the history order follows saving, not time.
        item.put("time", "2026-12-17 10:00:0" + msg.length());
        assertEquals(true, ((Map<?, ?>) dart.call("saveMessage", item.toJSONString())).get("success"));
    }

    @Test
    public void messagesOfEachPairComeBackInTheOrderSaved() {
        message("u1", "t1", "u1", "hello");
        message("u1", "t2", "u1", "other pair");
        message("u1", "t1", "t1", "hi");

        // The pair is keyed by userId and targetId, so u1/t1 holds both the message u1 sent and
        // t1's answer, while the u1/t2 message stays out.
        JSONArray history = JSON.parseArray((String) dart.call("getMessageHistory", "u1", "t1"));
        assertEquals(2, history.size());
        assertEquals("hello", history.getJSONObject(0).getString("msg"));
        // id is u1, which is both the userId and the sendId of the first message.
        assertEquals("u1", history.getJSONObject(0).getString("id"));
        // The second entry carries its sender's name, namet1 from sendId t1.
        assertEquals("namet1", history.getJSONObject(1).getString("username"));
        assertEquals("hi", history.getJSONObject(1).getString("msg"));
        assertEquals(1, JSON.parseArray((String) dart.call("getMessageHistory", "u1", "t2")).size());
        // An empty string is no message item; saving it answers success false rather than
        // throwing.
        assertEquals(false, ((Map<?, ?>) dart.call("saveMessage", "")).get("success"));
    }

    @Test
    public void unreadCountsAreKeptPerPair() {
        dart.call("updateUnreadCount", "{\"userId\":\"u1\",\"targetId\":\"t1\",\"count\":3}");
        dart.call("updateUnreadCount", "{\"userId\":\"u1\",\"targetId\":\"t2\",\"count\":1}");
        // A second count for u1/t1 replaces the 3 instead of adding to it, so 5 is read back.
        dart.call("updateUnreadCount", "{\"userId\":\"u1\",\"targetId\":\"t1\",\"count\":5}");
        // The same target under another user is kept apart.
        dart.call("updateUnreadCount", "{\"userId\":\"u2\",\"targetId\":\"t1\",\"count\":9}");

        // The answer is a JSON string compared exactly, so the order t1 then t2 is part of what is
        // checked.
        assertEquals("[{\"targetId\":\"t1\",\"unreadCount\":5},{\"targetId\":\"t2\",\"unreadCount\":1}]",
                dart.call("getUnreadCounts", "u1"));
        dart.call("deleteUnreadCount", "{\"userId\":\"u1\",\"targetId\":\"t1\"}");
        // Deleting removes only the u1/t1 pair; u2/t1 keeps its 9.
        assertEquals("[{\"targetId\":\"t2\",\"unreadCount\":1}]", dart.call("getUnreadCounts", "u1"));
        assertEquals("[{\"targetId\":\"t1\",\"unreadCount\":9}]", dart.call("getUnreadCounts", "u2"));
    }

    @Test
    public void caseIsSavedListedReadAndDeleted() {
        dart.call("onSelectChanged", OPTION, 0, 1);
        dart.call("onEditChanged", NAME, "Home", 0);
        // saveCase stores the current values (Power at position 0, Home as channel 0's name) under
        // model 7 and answers a non-empty string.
        String saved = (String) dart.call("saveCase", "{\"modelId\":7,\"caseName\":\"Mine\"}");
        assertFalse(saved.isEmpty());

        // defaultCase puts back the defaults, Power 1 and an empty name, so the values read from
        // the case below must come from the database.
        JSONObject defaults = (JSONObject) dart.call("defaultCase");
        assertEquals("1", ((String[]) defaults.get("optional"))[0]);
        assertEquals("", ((String[]) defaults.get("channel"))[1]);

        String[] list = (String[]) dart.call("readCaseNameList", "{\"modelId\":7}");
        assertEquals(1, list.length);
        JSONObject listed = JSON.parseObject(list[0]);
        assertEquals("Mine", listed.getString("caseName"));
        // The list carries names and ids only; caseData is left empty.
        assertEquals("", listed.getString("caseData"));
        // Cases belong to a model id, so model 8 lists none.
        assertEquals(0, ((String[]) dart.call("readCaseNameList", "{\"modelId\":8}")).length);

        Map<?, ?> read = (Map<?, ?>) dart.call("readCase", "{\"modelId\":7,\"caseId\":" + listed.getString("caseId") + "}");
        assertEquals("Mine", read.get("message"));
        JSONObject values = (JSONObject) read.get("jsData");
        assertEquals("0", ((String[]) values.get("optional"))[0]);
        assertEquals("Home", ((String[]) values.get("channel"))[1]);

        Map<?, ?> deleted = (Map<?, ?>) dart.call("deleteCase", "[{\"modelId\":7,\"caseId\":" + listed.getString("caseId") + "}]");
        assertEquals(true, deleted.get("success"));
        assertEquals(0, ((String[]) dart.call("readCaseNameList", "{\"modelId\":7}")).length);
        // An empty id list deletes nothing and answers success false.
        assertEquals(false, ((Map<?, ?>) dart.call("deleteCase", "[]")).get("success"));
    }

    @Test
    public void uploadedCaseLoadsBackAsTheSameValues() {
        // The RX field of BASIC, edited on channel 0; the name, tone and Power edits that follow
        // go to channel 1 and the option.
        dart.call("onEditChanged", "{\"type\":[7,0,136,174,400,480],\"data\":[0,0,4,0,1,2,3]}", "145.50000", 0);
        dart.call("onChannelChanged", 1);
        dart.call("onEditChanged", NAME, "Two", 0);
        dart.call("onSelectChanged", "{\"type\":[8],\"data\":[0,0,10,11]}", 9, 0);
        dart.call("onSelectChanged", OPTION, 2, 1);
        dart.call("saveCase", "{\"modelId\":7,\"caseName\":\"Trip\"}");
        String caseId = JSON.parseObject(((String[]) dart.call("readCaseNameList", "{\"modelId\":7}"))[0]).getString("caseId");

        // uploadCase builds its body from the stored case: the case name, its id, and settingJson,
        // whose channel entry holds one String array per channel in field order RX, Name, Tone.
        Map<?, ?> upload = (Map<?, ?>) dart.call("uploadCase", "{\"modelId\":7,\"caseId\":" + caseId + "}");
        JSONObject body = (JSONObject) upload.get("jsData");
        assertEquals("Trip", body.getString("name"));
        assertEquals(caseId, body.getString("id"));
        JSONObject setting = body.getJSONObject("settingJson");
        String[][] channels = (String[][]) setting.get("channel");
        // Channel 0 was given only a frequency: its unset name is empty and its unset tone
        // position is 0.
        assertArrayEquals(new String[]{"145.50000", "", "0"}, channels[0]);
        assertArrayEquals(new String[]{"", "Two", "9"}, channels[1]);

        // Back to defaults, so loadCase must restore each value itself.
        dart.call("defaultCase");
        JSONObject load = new JSONObject();
        load.put("modelId", 7);
        load.put("caseId", 0);
        load.put("caseName", "Copy");
        load.put("caseData", JSON.toJSONString(setting));
        // Case id 0 with caseData taken from settingJson loads the uploaded form back; the list
        // then shows two cases, so it is stored as a new case beside Trip.
        Map<?, ?> loaded = (Map<?, ?>) dart.call("loadCase", load.toJSONString());
        assertEquals(true, loaded.get("success"));
        assertEquals("2", ((String[]) ((JSONObject) loaded.get("jsData")).get("optional"))[0]);
        assertEquals(2, ((String[]) dart.call("readCaseNameList", "{\"modelId\":7}")).length);
        // Switching channels shows each channel's loaded values, which proves the per-channel
        // arrays were spread back onto channels 0 and 1.
        dart.call("onChannelChanged", 1);
        assertArrayEquals(new String[]{"", "Two", "9"}, (String[]) values().get("channel"));
        dart.call("onChannelChanged", 0);
        assertArrayEquals(new String[]{"145.50000", "", "0"}, (String[]) values().get("channel"));
    }

    @Test
    public void uploadedCaseListsChannelsFromTheFirstWhateverZoneIsShown() {
        // Model 9 uses the zone configuration of EditTest instead of BASIC.
        dart.call("initConfig", Models.deviceConfig(9, EditTest.CONFIG));
        // 145.5 is stored and shown as 145.50000, padded to five decimals.
        dart.call("onEditChanged", EditTest.RX, "145.5", 0);
        dart.call("saveCase", "{\"modelId\":9,\"caseName\":\"Zones\"}");
        String caseId = JSON.parseObject(((String[]) dart.call("readCaseNameList", "{\"modelId\":9}"))[0]).getString("caseId");
        dart.call("onZoneChanged", 1);

        // The zone shown was changed after saving; channel 0 of the upload still holds the edited
        // frequency, so the listing does not depend on that zone.
        Map<?, ?> upload = (Map<?, ?>) dart.call("uploadCase", "{\"modelId\":9,\"caseId\":" + caseId + "}");
        String[][] channels = (String[][]) ((JSONObject) upload.get("jsData")).getJSONObject("settingJson").get("channel");
        assertEquals("145.50000", channels[0][2]);
        assertEquals("1", ((String[]) values().get("channel"))[1]);
    }

    @Test
    public void caseWithAnOptionOfTooFewTypesLoadsTheOtherOptions() {
        // An option with type [6,0,3] and two choices is put before Power, so the case's optional
        // values ["1","2"] line up as "1" for it and "2" for Power.
        dart.call("initConfig", Models.deviceConfig(9, Models.BASIC.replace("\"optional\":[",
                "\"optional\":[{\"selectsCn\":[\"A\",\"B\"],\"type\":[6,0,3],\"data\":[32,1,8,0]},")));
        JSONObject load = new JSONObject();
        load.put("modelId", 9);
        load.put("caseId", 0);
        load.put("caseName", "Short");
        load.put("caseData", "{\"channel\":[],\"freq\":[],\"optional\":[\"1\",\"2\"]}");
        Map<?, ?> loaded = (Map<?, ?>) dart.call("loadCase", load.toJSONString());

        assertEquals(true, loaded.get("success"));
        // Loading succeeds: the new option is left empty while Power still gets 2.
        assertArrayEquals(new String[]{"", "2"}, (String[]) ((JSONObject) loaded.get("jsData")).get("optional"));
    }

    @Test
    public void deleteAllDataEmptiesEveryStoreAndTheSizeFollows() {
        String empty = (String) dart.call("getTableSize");
        dart.call("getFirstUseStatus");
        // A 20000-character message makes the growth large enough to show in getTableSize, which
        // answers a number as a string.
        message("u1", "t1", "u1", "x".repeat(20000));
        dart.call("updateUnreadCount", "{\"userId\":\"u1\",\"targetId\":\"t1\",\"count\":3}");
        dart.call("saveCase", "{\"modelId\":7,\"caseName\":\"Mine\"}");
        String full = (String) dart.call("getTableSize");
        assertTrue(Long.parseLong(full) > Long.parseLong(empty));

        assertEquals(true, ((Map<?, ?>) dart.call("deleteAllData")).get("success"));
        assertEquals("[]", dart.call("getMessageHistory", "u1", "t1"));
        assertEquals("[]", dart.call("getUnreadCounts", "u1"));
        assertEquals(0, ((String[]) dart.call("readCaseNameList", "{\"modelId\":7}")).length);
        assertEquals(true, ((Map<?, ?>) dart.call("getFirstUseStatus")).get("success"));
        // The size only has to differ from the full one, not return to the empty size.
        assertNotEquals(full, dart.call("getTableSize"));
    }
}
