package com.talvetro.ad.video.housead.bean;

import org.json.JSONObject;

/**
 * A bean that reads itself from and writes itself to JSON.
 */
public abstract class BaseModel {

    public BaseModel() {
    }

    public abstract void decode(JSONObject jsonObject);

    public abstract JSONObject encode(Object ext);
}
