package com.elvitra.tagtavlan;

/**
 * Holds the RESULT array of a DISTINCT query response.
 */
class TVDistinctDTO$Response {
    TVDistinctDTO$Result[] RESULT;
}
