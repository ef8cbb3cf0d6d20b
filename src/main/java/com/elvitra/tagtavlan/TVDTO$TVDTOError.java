package com.elvitra.tagtavlan;

/**
 * Error part of a result, holding its source and message text.
 */
class TVDTO$TVDTOError {
    String SOURCE;
    String MESSAGE;
}
