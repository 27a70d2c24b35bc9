package com.alnolix.lar.bc;

/**
 * The result of a pinpad command: the command name, its output data and its return code.
 */
public final class PinpadOutput {

    private final String command;
    private final String output;
    private final int resultCode;

    public PinpadOutput(String command, String output, int rc) {
        this.command = command;
        // Callers read the length of the output, so it is never null.
        this.output = output == null ? "" : output;
        this.resultCode = rc;
    }

    public PinpadOutput(String command, int rc) {
        this(command, "", rc);
    }

    public String getCommand() {
        return command;
    }

    public String getOutput() {
        return output;
    }

    public int getResultCode() {
        return resultCode;
    }
}
