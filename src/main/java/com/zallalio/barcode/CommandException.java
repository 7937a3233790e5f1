/*
 * Runtime exception carrying an Error kind; fromBCRErrno turns an integer status into one, with 0
 * meaning no exception.
 */
package com.zallalio.barcode;

import android.util.Log;

public class CommandException extends RuntimeException {

    private Error e;

    public enum Error {
        INVALID_RESPONSE,
        BCR_NOT_AVAILABLE,
        GENERIC_FAILURE;
    }

    /**
     * The message is the enum constant's name.
     */
    public CommandException(Error e) {
        super(e.toString());
        this.e = e;
    }

    /**
     * Returns null for 0, so callers must check before throwing; unknown codes are logged under
     * the tag BCR and reported as INVALID_RESPONSE.
     */
    public static CommandException fromBCRErrno(int bcrErrno) {
        switch(bcrErrno) {
            case -1:
                return new CommandException(Error.INVALID_RESPONSE);
            case 0:
                return null;
            case 1:
                return new CommandException(Error.BCR_NOT_AVAILABLE);
            case 2:
                return new CommandException(Error.GENERIC_FAILURE);
            default:
                Log.e("BCR", "Unrecognized BCR errno " + bcrErrno);
                return new CommandException(Error.INVALID_RESPONSE);
        }
    }


    public Error getCommandError() {
        return e;
    }

}
