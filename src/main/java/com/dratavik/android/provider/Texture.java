/*
 * Describes a span of markup within text by its kind, start offset and length, plus src, alt and
 * href values held in an inner Attribute object. The getters give "" instead of null. compareTo
 * orders spans by offset, then by length, longest first, then by the length of the kind string.
 */
package com.dratavik.android.provider;

import android.support.annotation.NonNull;

public class Texture implements Comparable<Texture>{

    public Attribute attributes = new Attribute();
    public int offset;

    public String id;
    public int length;
    public String kind;

    public Texture(String kind,
                   int offset, int length,
                   String src,
                   String alt,
                   String href)
    {
        this.kind   = kind;
        this.offset = offset;
        this.length = length;
        attributes.src  = src ;
        attributes.alt  = alt ;
        attributes.href = href;
    }

    public String getSrc() {
        // Attributes is a public field, so it is checked for null before its src is read.
        if( attributes == null || attributes.src == null) return "";
        return attributes.src;
    }

    public String getAlt() {
        if( attributes == null || attributes.alt == null) return "";
        return attributes.alt;
    }

    public String getHref() {
        if( attributes == null || attributes.href == null) return "";
        return attributes.href;
    }

    @Override
    public int compareTo(@NonNull Texture o) {

        int diff;
        // Example: two spans at offset 5 with lengths 10 and 3 give diff = 3 - 10 = -7, so the
        // longer span sorts first; equal lengths fall through to comparing kind lengths.
        return ((diff = offset - o.offset) == 0) ? ((diff = o.length - length) == 0) ? (kind.length() - o.kind.length()) : diff : diff;

    }

    class Attribute {
        public String src;
        public String alt;
        public String href;
    }
}
