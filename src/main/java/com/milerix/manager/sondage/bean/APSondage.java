package com.milerix.manager.sondage.bean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A poll from the web service: its id, its question, and its answers by id in the server's order.
 */
public class APSondage {

    private int id_sondage;
    private String question;
    private Map<Integer, String> mapRep = new LinkedHashMap<Integer, String>();

    /**
     * Reads {"id_sondage": 3, "question": "..", "answers": [{"id_sondage_answer": 7, "answer": ".."}]}.
     */
    public APSondage(JSONObject json) throws JSONException {
        id_sondage = json.getInt("id_sondage");
        question = json.getString("question");
        JSONArray answers = json.getJSONArray("answers");
        for (int i = 0; i < answers.length(); i++) {
            JSONObject answer = answers.getJSONObject(i);
            mapRep.put(answer.getInt("id_sondage_answer"), answer.getString("answer"));
        }
    }

    public int getId_sondage() {
        return id_sondage;
    }

    public String getQuestion() {
        return question;
    }

    public Map<Integer, String> getMapRep() {
        return mapRep;
    }
}
