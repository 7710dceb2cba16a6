/*
 * Stand-in for BusinessException of the maker's shared library, which no registry serves: an
 * unchecked exception that carries an error code.
 */
package live.thearchy.stone.commmon.exception;

public class BusinessException extends RuntimeException {

    private final int code;

    public BusinessException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
