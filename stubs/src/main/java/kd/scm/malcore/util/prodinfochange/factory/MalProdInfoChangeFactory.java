// Replacement for the mall-core library: the handle that applies a changed header field, by its info type.
package kd.scm.malcore.util.prodinfochange.factory;

import kd.scm.malcore.util.prodinfochange.handle.CommonFieldChangeHandle;

public class MalProdInfoChangeFactory {

    /** Plain fields (infotype "1") and basic data fields (infotype "2") share the common handle. */
    public static CommonFieldChangeHandle getFieldChangeHandleByInfoType(String infoType) {
        return new CommonFieldChangeHandle();
    }
}
