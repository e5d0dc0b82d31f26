/*
 * Cancels a card check when the controller is ready by sending command 4 with the payload from
 * buildCommandData. It then resets the shared primaryValue and secondaryValue to "0", the current
 * request to null, extraText to empty and the awaiting-response flag to false.
 */
package com.bbpos.crypto2;

final class CancelCheckCardRequest implements Runnable {
    CancelCheckCardRequest(CipherModeBytes controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        if (!this.controller.isReady()) {
        }
        else {
            CipherModeBytes.sendCommand(new Command((byte)4, CipherModeBytes.buildCommandData()));
            CipherModeBytes.primaryValue = "0";
            CipherModeBytes.secondaryValue = "0";
            CipherModeBytes.setCurrentRequest(null);
            CipherModeBytes.extraText = "";
            CipherModeBytes.setAwaitingResponse(false);
        }
    }

    private CipherModeBytes controller;
}
