/*
 * Declares the callback interfaces: Cancellable, to which AbstractJob forwards cancel(); Loggable,
 * for timed logging; and LogCancellable, which combines both.
 */
package com.galvator.boha.usbprinterlib.usbprint;

public final class Protocols {
    public interface Loggable {
        void markTime();
        float log(String title);
        void appendDelta();
        String logString();
        void enableConsoleOutput(boolean enable);
    }
    public interface Cancellable {
        void cancel();
        boolean isCancelled();
    }

    public interface LogCancellable extends Cancellable, Loggable {}
}
