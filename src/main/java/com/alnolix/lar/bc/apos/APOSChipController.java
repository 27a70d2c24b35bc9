/*
 * Runs chip operations on either an ICC or an RF target on a background thread and reports each
 * result to a PinpadOutputHandler as a "CHP" PinpadOutput. select picks the ChipCommander for the
 * target and must come before execute, because commander is only set there. execute stores the
 * operation, the command data and the handler, then starts a new Thread on this object. run
 * dispatches on the operation code, fills a response field through buildOutput, and turns the
 * commander status into a PP_ code through handleStatus. abort can cut in while run is active by
 * swapping the handler and stopping the commander.
 */
package com.alnolix.lar.bc.apos;

import static com.alnolix.lar.bc.Pinpad.PP_CTLSSMULTIPLE;
import static com.alnolix.lar.bc.Pinpad.PP_DUMBCARD;
import static com.alnolix.lar.bc.Pinpad.PP_ERRCARD;
import static com.alnolix.lar.bc.Pinpad.PP_INTERR;
import static com.alnolix.lar.bc.Pinpad.PP_INVPARM;
import static com.alnolix.lar.bc.Pinpad.PP_NOCARD;
import static com.alnolix.lar.bc.Pinpad.PP_NOFUNC;
import static com.alnolix.lar.bc.Pinpad.PP_OK;
import static com.alnolix.lar.bc.Pinpad.PP_TIMEOUT;

import com.alnolix.lar.bc.PinpadOutput;
import com.alnolix.lar.bc.PinpadOutputHandler;
import com.alnolix.lar.bc.apos.chip.ChipCommander;
import com.alnolix.lar.bc.common.Abortable;
import com.alnolix.lar.bc.common.protection.PinpadOutputHandlerProtectorProxy;
import com.alnolix.lar.larlib.format.DynamicField;
import com.alnolix.lar.larlib.format.Format;
import com.alnolix.lar.larlib.format.body.bc.DataHex;
import com.alnolix.lar.larlib.format.body.bc.DataNumber;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class APOSChipController implements Runnable, Abortable {

    private static final Logger LOG = LoggerFactory.getLogger("APOSChipController");

    public static final int OP_POWEROFF = 0;
    public static final int OP_POWERON = 1;
    public static final int OP_COMMAND = 2;
    public static final int OP_VERIFYPIN = 3;

    private static final int TARGET_ICC = 0x00;
    private static final int TARGET_RF = 0x09;

    private int target;

    private DataNumber operation;
    private DataHex command;

    private ChipCommander commander;

    /**
     * Set only inside run, so an abort made before the thread starts or after run finishes returns
     * false.
     */
    private volatile boolean running;

    /**
     * Volatile because abort replaces it from another thread while run reads it at the end.
     */
    private volatile PinpadOutputHandler outputHandler;

    APOSChipController() {
        super();
        target = TARGET_ICC;
        running = false;
    }

    @Override
    public boolean abort() {
        if (!running) {
            return false;
        }

        // The handler is swapped before stopping so the result that run reports after the stop
        // goes to NOTHING instead of the caller's handler.
        outputHandler = PinpadOutputHandlerProtectorProxy.NOTHING;
        commander.stop();

        return true;
    }

    int select(int value) {
        target = value;

        // Cleared first so an unsupported value leaves no commander, although target is still
        // updated; example: select(5) gives PP_NOFUNC, while select(10) or select(-1) gives
        // PP_INVPARM.
        commander = null;
        if (value == TARGET_ICC) {
            commander = ChipCommander.getICC();
            return PP_OK;

        } else if (value == TARGET_RF) {
            commander = ChipCommander.getRF();
            return PP_OK;

        } else if (value > TARGET_ICC && value < TARGET_RF) {
            return PP_NOFUNC;

        } else {
            return PP_INVPARM;
        }
    }

    int powerOff() {
        commander.powerOff();
        return PP_OK;
    }

    int powerOn(DynamicField response, DataNumber respSize) {
        buildOutput(commander.powerOn(), response, respSize);
        return handleStatus();
    }

    int command(DataHex command, DynamicField response, DataNumber respSize) {
        buildOutput(commander.command(command.getHex()), response, respSize);
        return handleStatus();
    }

    private void buildOutput( byte[] buffer, DynamicField response, DataNumber respSize ) {
        // build is called in both branches so the response field exists either way; a null buffer
        // gives size 0 and no data.
        if (buffer != null) {
            respSize.putInt(buffer.length);
            ((DataHex) response.build().getData()).putHex(buffer);
        } else {
            respSize.putInt(0);
            response.build();
        }
    }

    // Maps the commander status to a pinpad return code
    private int handleStatus() {
        int status;

        // RF and ICC use different status tables; for example, 162 means PP_ERRCARD on RF but
        // PP_DUMBCARD on ICC.
        if (target == TARGET_RF) {

            status = commander.getStatus();

            switch( status ) {
                case 0:
                case 231:
                    return PP_OK;
                // These no-card and card-error statuses also power off the RF commander before
                // returning; example: 65280 powers off and gives PP_NOCARD.
                case 2:
                case 179:
                case 65280:
                case 65281:
                    commander.powerOff();
                    return PP_NOCARD;
                case 139:
                case 162:
                case 163:
                    commander.powerOff();
                    return PP_ERRCARD;
                case 164:
                    return PP_CTLSSMULTIPLE;
                case 167:
                    return PP_TIMEOUT;
                // Any RF status not listed becomes PP_INTERR, and the same holds in the ICC table
                // below.
                default:
                    return PP_INTERR;
            }
        }

        // TARGET_ICC

        status = commander.getStatus();

        switch( status ) {
            case 0:
            case 230:
            case 231:
                return PP_OK;
            case 139:
            case 194:
            case 226:
                return PP_ERRCARD;
            case 162:
            case 227:
                return PP_DUMBCARD;
            case 178:
                return PP_TIMEOUT;
            case 251:
                return PP_NOCARD;
            default:
                return PP_INTERR;

        }
    }

    public void execute(DataNumber operation, DynamicField command, PinpadOutputHandler outputHandler) {
        this.operation = operation;
        // The field's data must be a DataHex, otherwise this cast throws in the caller's thread
        // before any thread starts.
        this.command = (DataHex) command.getData();
        this.outputHandler = outputHandler;

        new Thread(this).start();
    }

    @Override
    public void run() {
        int error;
        running = true;

        DataNumber respSize = DataNumber.N(3);
        DynamicField response = new DynamicField(respSize);
        Format format = new Format(response);

        switch( operation.getInt() ) {
            case OP_POWERON:
                error = powerOn(response, respSize);
                break;
            case OP_POWEROFF:
                // Power-off returns no data, so the size is zeroed directly instead of going
                // through buildOutput.
                respSize.putInt(0);
                error = powerOff();
                break;
            case OP_COMMAND:
                error = command(command, response, respSize);
                break;

            case OP_VERIFYPIN:
                error = PP_NOFUNC;
                break;
            // An unknown operation code reports PP_OK without touching the commander.
            default:
                error = PP_OK;
        }

        // Cleared before the callback, so an abort made while the handler runs returns false.
        running = false;

        // Success sends the formatted response; any error sends only the code.
        if( error == PP_OK ) {

            outputHandler.onPinpadResult(new PinpadOutput("CHP", format.toString(), error));
        } else {

            outputHandler.onPinpadResult(new PinpadOutput("CHP", error));
        }
    }
}
