package com.elvitra.tagtavlan;

/**
 * One message with id, format and message versions, title and text.
 */
class TSDTO$Msg {
    String id;
    int formatVersion;
    int msgVersion;
    String title;
    String text;
}
