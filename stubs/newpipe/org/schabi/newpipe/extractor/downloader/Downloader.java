// Stands in for NewPipe Extractor (org.schabi.newpipe.extractor), which no reachable registry serves:
// only the members HaRiPLAY calls, reading the YouTube stand-in's JSON answers through the registered Downloader.
package org.schabi.newpipe.extractor.downloader;

import java.io.IOException;
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;

/** Performs the HTTP requests of the extractor; the app registers one with NewPipe.init. */
public abstract class Downloader {
    public abstract Response execute(Request request) throws IOException, ReCaptchaException;
}
