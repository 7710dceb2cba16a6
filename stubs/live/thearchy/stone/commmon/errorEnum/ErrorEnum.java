/*
 * Stand-in for ErrorEnum of the maker's shared library, which no registry serves: only the
 * error this project raises.
 */
package live.thearchy.stone.commmon.errorEnum;

public enum ErrorEnum {

    NOSERVICE(503, "No service");

    private final int code;
    private final String message;

    ErrorEnum(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
