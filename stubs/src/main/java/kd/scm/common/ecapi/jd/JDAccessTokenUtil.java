// Stand-in for the e-commerce platform's API: the authorization (token) call, answered from its input.
package kd.scm.common.ecapi.jd;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.servicehelper.TimeServiceHelper;

/**
 * No network call: an account with a user name, a password, a client id and a secret is authorized, and gets a
 * refresh token made from the client id and the user name, valid for {@link #VALID_DAYS} days. Answers are cached
 * per client and user until {@link #clearCache()}.
 */
public class JDAccessTokenUtil {

    private static final int VALID_DAYS = 365;

    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();

    /** {"success": "true", "result": {"refresh_token", "refresh_token_expires" (epoch ms)}} or {"success": "false", "resultMessage"}. */
    public static String getJDTokenJSON(String userName, String password, String tenantId, String clientId, String secret) {
        JSONObject answer = new JSONObject();
        if (isBlank(userName) || isBlank(password) || isBlank(clientId) || isBlank(secret)) {
            answer.put("success", "false");
            answer.put("resultMessage", "user name, password, client id and secret are required");
            return answer.toJSONString();
        }
        return CACHE.computeIfAbsent(clientId + "/" + userName, key -> {
            JSONObject result = new JSONObject();
            result.put("refresh_token", UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString());
            result.put("refresh_token_expires", String.valueOf(TimeServiceHelper.now().getTime() + VALID_DAYS * 86_400_000L));
            answer.put("success", "true");
            answer.put("result", result);
            return answer.toJSONString();
        });
    }

    public static void clearCache() {
        CACHE.clear();
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
