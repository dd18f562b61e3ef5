package net.alrato.OmnisCalls;

import com.google.gson.Gson;

import java.util.Map;

public class Response {
    protected String mData;


    public Response(Map<String, Object> pData) {
        Gson gson = new Gson();
        mData = gson.toJson(pData);
    }

    public String getData() {
        return mData;
    }

}
