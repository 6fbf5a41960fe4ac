// STAND-IN for the app's account backend (the signed-in user, its token and VIP state), which is
// not served here; sign-in is not rebuilt. It keeps in memory the accounts it is asked about: an
// unknown user id opens an account with the user as the device sent it, without VIP (the backend
// grants VIP for purchases it verified, and none reaches it). A token renewal issues a new token and
// answers the account as the backend does: {"code":0,"msg":"","user_info":{...},"user_status":1,
// "token":"..."}; without a user id it answers code 1. FunctionManager speaks to it.
package com.ve.stub;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class AccountBackend {

    private static final Map<String, JSONObject> ACCOUNTS = new HashMap<>();

    private AccountBackend() {
    }

    /**
     * Renews the token of the account of the user (the user's JSON as the device saved it).
     */
    public static synchronized String updateToken(String userJson) {
        try {
            JSONObject user = new JSONObject(userJson);
            String userId = user.optString("userid");
            if (userId.isEmpty()) {
                return new JSONObject().put("code", 1).put("msg", "not signed in").toString();
            }
            JSONObject account = ACCOUNTS.get(userId);
            if (account == null) {
                account = user;
                account.put("vip_status", 0).put("vip_type", 0).put("resttime", 0);
                ACCOUNTS.put(userId, account);
            }
            return new JSONObject().put("code", 0).put("msg", "").put("user_info", account)
                    .put("user_status", 1).put("token", UUID.randomUUID().toString()).toString();
        } catch (JSONException e) {
            return "{\"code\":2,\"msg\":\"bad request\"}";
        }
    }
}
