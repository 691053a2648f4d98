// Stand-in for the business platform: the edit control of a picture field.
package kd.bos.form.field;

public class PictureEdit extends FieldEdit {
}
