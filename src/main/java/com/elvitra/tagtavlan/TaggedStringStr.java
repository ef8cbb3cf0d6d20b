package com.elvitra.tagtavlan;

class TaggedStringStr {
    String text;
    String tag;

    TaggedStringStr(String text, String tag) {
        this.text = text;
        this.tag = tag;
    }

    @Override
    public String toString() {
        return text;
    }
}
