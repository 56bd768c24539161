/*
 * Stores the whole scenario list as one JSON array, with one object per scenario and its
 * operations nested under "actions". loadScenarios takes its text from ClickDataStore. toJson only
 * returns text and leaves saving it to the caller. Both methods catch JSONException and print it
 * instead of throwing.
 */
package com.norvinor.autoclick;

import android.app.Activity;

import com.norvinor.autoclick.model.ClickConfig;
import com.norvinor.autoclick.model.ClickScript;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts the scenarios to and from the JSON text that ClickDataStore keeps. Every field of a
 * scenario and of its operations is written except the operation's view, which is rebuilt when the
 * scenario is opened. A scenario's loop count keeps the key "startDelay" that saved data uses.
 */
public class ScenarioJson {

    /**
     * The saved scenarios, in saved order; an empty list when none are saved or the text is bad.
     */
    public static List<ClickScript> loadScenarios(Activity activity) {
        // The list is filled as entries parse, and the catch sits outside the loop, so an error in
        // a later entry returns the scenarios read before it.
        List<ClickScript> scenarios = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(ClickDataStore.loadClickData(activity));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                ClickScript scenario = new ClickScript();
                // The id is required: getLong throws when it is missing, which ends the whole
                // load. The other scenario keys fall back to an empty name, an interval of 1000
                // and 0 loops.
                scenario.setId(object.getLong("id"));
                scenario.setName(object.optString("name", ""));
                scenario.setInterval(object.optLong("interval", 1000));
                // The loop count comes from the same "startDelay" key that toJson writes.
                scenario.setLoopTimes(object.optLong("startDelay", 0));
                List<ClickConfig> actions = new ArrayList<>();
                JSONArray actionArray = object.optJSONArray("actions");
                // A scenario with no "actions" key still gets an empty, non-null list.
                for (int j = 0; actionArray != null && j < actionArray.length(); j++) {
                    actions.add(toConfig(actionArray.getJSONObject(j)));
                }
                scenario.setActions(actions);
                scenarios.add(scenario);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return scenarios;
    }

    public static String toJson(List<ClickScript> scenarios) {
        JSONArray array = new JSONArray();
        try {
            for (ClickScript scenario : scenarios) {
                JSONObject object = new JSONObject();
                object.put("id", scenario.getId());
                object.put("name", scenario.getName());
                object.put("interval", scenario.getInterval());
                object.put("startDelay", scenario.getLoopTimes());
                JSONArray actions = new JSONArray();
                // Null actions are written as an empty array, so they read back as an empty list.
                if (scenario.getActions() != null) {
                    for (ClickConfig config : scenario.getActions()) {
                        actions.put(toJson(config));
                    }
                }
                object.put("actions", actions);
                array.put(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // An empty scenario list gives "[]", the same text ClickDataStore returns when nothing has
        // been saved.
        return array.toString();
    }

    /**
     * Writes each operation field under its own name, and toConfig reads the same names back; the
     * operation's view is not part of it.
     */
    private static JSONObject toJson(ClickConfig config) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("actionType", config.getActionType());
        object.put("clickX", config.getClickX());
        object.put("clickY", config.getClickY());
        object.put("startX", config.getStartX());
        object.put("startY", config.getStartY());
        object.put("endX", config.getEndX());
        object.put("endY", config.getEndY());
        object.put("startTime", config.getStartTime());
        object.put("delay", config.getDelay());
        object.put("slideDelay", config.getSlideDelay());
        object.put("releaseDelay", config.getReleaseDelay());
        object.put("repeatCount", config.getRepeatCount());
        return object;
    }

    private static ClickConfig toConfig(JSONObject object) throws JSONException {
        ClickConfig config = new ClickConfig();
        // actionType is the only required operation key, and getInt throws when it is absent,
        // which stops the load of all scenarios. The other keys default as follows: coordinates
        // and startTime 0, delay 1000, slideDelay 500, releaseDelay 20, repeatCount 1.
        config.setActionType(object.getInt("actionType"));
        config.setClickX(object.optInt("clickX"));
        config.setClickY(object.optInt("clickY"));
        config.setStartX(object.optInt("startX"));
        config.setStartY(object.optInt("startY"));
        config.setEndX(object.optInt("endX"));
        config.setEndY(object.optInt("endY"));
        config.setStartTime(object.optLong("startTime"));
        config.setDelay(object.optLong("delay", 1000));
        config.setSlideDelay(object.optLong("slideDelay", 500));
        config.setReleaseDelay(object.optLong("releaseDelay", 20));
        config.setRepeatCount(object.optLong("repeatCount", 1));
        return config;
    }
}
