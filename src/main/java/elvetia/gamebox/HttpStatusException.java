/*
 * An IOException that carries an HTTP status code in its message.
 */
package elvetia.gamebox;

import java.io.IOException;

public class HttpStatusException extends IOException {

    public HttpStatusException(int code) {
        super("Http status exception-" + code);
    }
}
