/*
 * Request object built on u that hands back the JSON body e, the string f and the inherited field
 * b.
 */
package com.umeng.fb.a;

import com.umeng.common.net.u;

import org.json.JSONObject;

public class c extends u{

    public String f;
    public String a;
    public JSONObject e;

    public c(String f) {
        super(f);
        this.f = f;
    }

    /**
     * Variant that also carries a and e; the one-argument form leaves both null.
     */
    public c(String a, JSONObject e, String f) {
        super(f);
        this.a = a;
        this.e = e;
        this.f = f;
    }

    @Override
    public JSONObject a() {
        return e;
    }

    @Override
    public String b() {
        return f;
    }

    @Override
    public String c() {
        return b;
    }
}
