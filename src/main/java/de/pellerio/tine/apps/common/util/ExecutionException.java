/*
 * Exception carrying a source object, a message and a cause, all handed to the CommonException
 * constructor.
 */
package de.pellerio.tine.apps.common.util;

import com.cosylab.util.CommonException;

public class ExecutionException extends CommonException {

    private static final long serialVersionUID = 1L;

    public ExecutionException(Object source, String message, Throwable cause) {
        super(source, message, cause);
    }
    
}
