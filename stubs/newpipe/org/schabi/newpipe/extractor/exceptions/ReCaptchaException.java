// Stands in for NewPipe Extractor (org.schabi.newpipe.extractor), which no reachable registry serves:
// only the members HaRiPLAY calls, reading the YouTube stand-in's JSON answers through the registered Downloader.
package org.schabi.newpipe.extractor.exceptions;

import java.io.IOException;

/** YouTube asked for a captcha (or refused for rate limiting) instead of answering. */
public class ReCaptchaException extends IOException {
    public ReCaptchaException(String message, String url) {
        super(message + ": " + url);
    }
}
