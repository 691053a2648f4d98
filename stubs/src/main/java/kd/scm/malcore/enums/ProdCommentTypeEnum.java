// Replacement for the mall-core library: the kinds of comment module, by the number of the module's group.
package kd.scm.malcore.enums;

public enum ProdCommentTypeEnum {

    STARS("stars"),
    SCORE("score"),
    TEXT("text"),
    LABEL("label"),
    PICTURE("picture"),
    LEVEL("level");

    private final String val;

    ProdCommentTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
