/*
 * Holds two integer settings and carries them between memory, an Android Parcel and an XML stream.
 * writeToParcel and readFromParcel handle the fields in one fixed order, and CREATOR rebuilds
 * instances through the Parcel constructor. writeXml emits a KEY_BCR_CODE128OPTION element with
 * one int child per field. readXml walks that element, passing each child start tag to readInt,
 * which sets the named field and then consumes the child up to its end tag.
 */
package com.zallalio.barcode;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.internal.util.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class CODE128_Option implements Parcelable {
    /***********************************************************************************************************************
     * value
     */
    public int CODE128_Conversion;
    public int CODE128_Concatenation;

    /**
     * Defaults for a fresh instance. readXml overwrites only fields named in the XML, so any
     * absent entry keeps its current value.
     */
    public CODE128_Option() {
        CODE128_Conversion = 0;
        CODE128_Concatenation = 0;
    }

    /**
     * Reads in the same order writeToParcel writes. A Parcel holds bare ints, so changing the
     * order on one side alone would put values into the wrong fields.
     */
    private void readFromParcel(Parcel p) {
        CODE128_Conversion = p.readInt();
        CODE128_Concatenation = p.readInt();
    }

    /***********************************************************************************************************************
     * toString
     */

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        // A default instance yields " CODE128_Conversion: 0 CODE128_Concatenation: 0" followed by
        // the newline added below.
        sb.append(" CODE128_Conversion: ")
                .append(CODE128_Conversion)
                .append(" CODE128_Concatenation: ")
                .append(CODE128_Concatenation);

        sb.append('\n');

        return sb.toString();
    }

    /***********************************************************************************************************************
     * writeToParcel
     */
    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeInt(CODE128_Conversion);
        p.writeInt(CODE128_Concatenation);
    }

    /***********************************************************************************************************************
     * writeXml
     */
    public void writeXml(XmlSerializer out) {
        // A checked IOException from the serializer is rethrown unchanged through sneakyThrow, so
        // the method omits a throws clause.
        try{
            out.startTag(null, "KEY_BCR_CODE128OPTION");

            // XmlUtils writes each boxed int as an int element with name and value attributes, the
            // shape readInt matches.
            XmlUtils.writeValueXml(CODE128_Conversion, "CODE128_Conversion", out);
            XmlUtils.writeValueXml(CODE128_Concatenation, "CODE128_Concatenation", out);

            out.endTag(null, "KEY_BCR_CODE128OPTION");

        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /***********************************************************************************************************************
     * readXml
     */
    public void readXml(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Begins at the outer start tag, which is passed over here rather than handed to readInt.
        int eventType = parser.getEventType();
        // For well-formed input, readInt returns on each child's end tag and next() moves on. Text
        // between children falls through both branches and is ignored. The outer end tag returns
        // with the parser left on it.
        do {
            if (eventType == XmlPullParser.START_TAG
                    && !parser.getName().equals("KEY_BCR_CODE128OPTION")) {
                readInt(parser);
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("KEY_BCR_CODE128OPTION")) {
                    return;
                }
                // Only a stray end tag reaches here, since readInt consumes each child's own end
                // tag.
                throw new XmlPullParserException(
                        "Expected KEY_BCR_CODE128OPTION end tag at: " + parser.getName());
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);

        throw new XmlPullParserException("Document ended before KEY_BCR_CODE128OPTION end tag");
    }

    private void readInt(XmlPullParser parser) throws IOException, XmlPullParserException {
        final String name = parser.getName();
        // A child with another tag name sets nothing, but it is still skipped below if it is
        // empty.
        if (name.equals("int")) {
            String val = parser.getAttributeValue(null, "name");
            if (val.equals("CODE128_Conversion")) {
                // A missing or non-numeric value attribute makes Integer.parseInt throw
                // NumberFormatException.
                CODE128_Conversion = Integer.parseInt(parser.getAttributeValue(null, "value"));
            } else if (val.equals("CODE128_Concatenation")) {
                CODE128_Concatenation = Integer.parseInt(parser.getAttributeValue(null, "value"));
            } else {
                throw new XmlPullParserException("Map value without name attribute: " + parser.getName());
            }
        }
        // Get to the next end tag.
        while (true) {
            // Advances to the child's matching end tag. Text, a nested start tag, a different end
            // tag or the end of the document each throw.
            int eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document in <" + name + ">");
            }
            if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals(name)) {
                    return;
                }
                throw new XmlPullParserException(
                        "Unexpected end tag in <" + name + ">: " + parser.getName());
            }
            if (eventType == XmlPullParser.TEXT) {
                throw new XmlPullParserException(
                        "Unexpected text in <" + name + ">: " + parser.getName());
            }

            if (eventType == XmlPullParser.START_TAG) {
                throw new XmlPullParserException(
                        "Unexpected start tag in <" + name + ">: " + parser.getName());
            }
        }
    }

    /***********************************************************************************************************************
     * Parcelable
     */

    public CODE128_Option(Parcel p) {
        readFromParcel(p);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances from a Parcel. newArray
     * returns null slots.
     */
    public static final Parcelable.Creator<CODE128_Option> CREATOR =
            (new Parcelable.Creator<CODE128_Option>() {
                @Override
                public CODE128_Option createFromParcel(Parcel p) {
                    return (new CODE128_Option(p));
                }

                @Override
                public CODE128_Option[] newArray(int len) {
                    return (new CODE128_Option[len]);
                }
            });

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // T is inferred as an unchecked type at the call site, so t is thrown as it is. The return
        // type only lets callers write throw sneakyThrow(t).
        throw (T) t;
    }
}
