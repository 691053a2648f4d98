// Replacement for the SCM common library: ids of fixed basic data that bills refer to.
package kd.scm.common.constant;

public class BillAssistConstant {

    /** The id of the basic material classification standard (bd_materialgroupstandard). */
    public static final Long MATERIAL_STANDARD_ID = 1L;
}
