// Stand-in for the e-commerce platform's API: the address lookup, answered from the address text.
package kd.scm.common.ecapi.jd;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * No network call. The address "province_city_county[_town]_detail" gives one number per division part, made
 * from the part's name (the same name gives the same number); a missing part gives 0, a missing town null.
 */
public class JdApiUtil {

    /** {"provinceId", "cityId", "countyId", "townId"} of the address. */
    public static String getAddressJonString(String address) {
        String[] parts = address == null ? new String[0] : address.split("_");
        // The last part is the detailed address, the ones before it the divisions.
        int divisions = Math.max(parts.length - 1, 0);
        JSONObject answer = new JSONObject();
        String[] keys = {"provinceId", "cityId", "countyId", "townId"};
        for (int i = 0; i < keys.length; i++) {
            if (i < divisions && !parts[i].trim().isEmpty()) {
                answer.put(keys[i], String.valueOf(number(parts[i].trim())));
            } else {
                answer.put(keys[i], i == 3 ? null : "0");
            }
        }
        return JSONObject.toJSONString(answer, SerializerFeature.WriteMapNullValue);
    }

    private static int number(String name) {
        return (name.hashCode() & 0x7fffffff) % 100_000 + 1;
    }
}
