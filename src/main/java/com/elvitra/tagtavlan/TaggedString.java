package com.elvitra.tagtavlan;

class TaggedString {
    String text;
    int state;

    TaggedString(String text, int state) {
        this.text = text;
        this.state = state;
    }

    @Override
    public String toString() {
        return text;
    }
}
