// Replacement for the SCM common library: a comma separated text as a list.
package kd.scm.common.util;

import java.util.ArrayList;

public class StringConversionUtil {

    /** "1, 2,3" gives [1, 2, 3]; null or blank gives an empty list. */
    public static ArrayList<String> conversion(String text) {
        ArrayList<String> list = new ArrayList<>();
        if (text == null) {
            return list;
        }
        for (String part : text.split(",")) {
            if (!part.trim().isEmpty()) {
                list.add(part.trim());
            }
        }
        return list;
    }
}
