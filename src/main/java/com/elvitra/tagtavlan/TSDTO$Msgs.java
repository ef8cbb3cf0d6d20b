package com.elvitra.tagtavlan;

/**
 * Wraps the msgs array of TSDTO$Msg entries.
 */
class TSDTO$Msgs {
    TSDTO$Msg[] msgs;
}
