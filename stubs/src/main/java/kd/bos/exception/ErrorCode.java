// Stand-in for the business platform: an error's code and message (only the message is read).
package kd.bos.exception;

public class ErrorCode {

    private final String message;

    /**
     * This stub drops the code and keeps only the message; the platform's ErrorCode also keeps the
     * code and returns it from getCode().
     */
    public ErrorCode(String code, String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
