// Replacement for the SCM common library: format checks of landline numbers and e-mail addresses.
package kd.scm.common.util;

import java.util.regex.Pattern;

public class ValidateMatchUtil {

    private static final Pattern TEL = Pattern.compile("^(0\\d{2,3}-?)?\\d{7,8}(-\\d{1,6})?$");
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

    /** A landline number such as 0755-86072000, 01088886666 or 86072000-123. */
    public static boolean isTel(String text) {
        return text != null && TEL.matcher(text.trim()).matches();
    }

    public static boolean isEmail(String text) {
        return text != null && EMAIL.matcher(text.trim()).matches();
    }
}
