// Stand-in for the business platform: the edit control of a field holding several references.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
