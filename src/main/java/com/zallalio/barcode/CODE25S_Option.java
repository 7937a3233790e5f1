/*
 * Holds four integer settings and carries them between memory, an Android Parcel and an XML
 * stream. writeToParcel and readFromParcel handle the fields in one fixed order, and CREATOR
 * rebuilds instances through the Parcel constructor. writeXml emits a KEY_BCR_CODE25SOPTION
 * element with one int child per field. readXml walks that element back, giving each child start
 * tag to readInt, which sets the named field and consumes the child up to its end tag. toString
 * lists the fields for logging.
 */
package com.zallalio.barcode;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.internal.util.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class CODE25S_Option implements Parcelable {
    /***********************************************************************************************************************
     * value
     */
    public int CODE25S_CD_Transmission;
    public int CODE25S_CD_Check;
    public int CODE25S_Space_Check;
    public int CODE25S_SCODE_Conversion;

    /**
     * Defaults for a fresh instance. readXml overwrites only the fields whose child elements it
     * finds, so any field absent from the XML keeps its current value.
     */
    public CODE25S_Option() {
        CODE25S_CD_Transmission = 1;
        CODE25S_CD_Check = 0;
        CODE25S_Space_Check = 1;
        CODE25S_SCODE_Conversion = 0;
    }

    /**
     * Must read in the order writeToParcel writes, because a Parcel holds bare ints with no names.
     * Swapping two lines on one side alone would swap those two values.
     */
    private void readFromParcel(Parcel p) {
        CODE25S_CD_Transmission = p.readInt();
        CODE25S_CD_Check = p.readInt();
        CODE25S_Space_Check = p.readInt();
        CODE25S_SCODE_Conversion = p.readInt();
    }

    /***********************************************************************************************************************
     * toString
     */

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        // Each label starts with a space, so a default instance yields " CODE25S_CD_Transmission:
        // 1 CODE25S_CD_Check: 0 CODE25S_Space_Check: 1 CODE25S_SCODE_Conversion: 0" followed by
        // the newline below.
        sb.append(" CODE25S_CD_Transmission: ")
                .append(CODE25S_CD_Transmission)
                .append(" CODE25S_CD_Check: ")
                .append(CODE25S_CD_Check)
                .append(" CODE25S_Space_Check: ")
                .append(CODE25S_Space_Check)
                .append(" CODE25S_SCODE_Conversion: ")
                .append(CODE25S_SCODE_Conversion);

        sb.append('\n');

        return sb.toString();
    }

    /***********************************************************************************************************************
     * writeToParcel
     */
    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeInt(CODE25S_CD_Transmission);
        p.writeInt(CODE25S_CD_Check);
        p.writeInt(CODE25S_Space_Check);
        p.writeInt(CODE25S_SCODE_Conversion);
    }

    /***********************************************************************************************************************
     * writeXml
     */
    public void writeXml(XmlSerializer out) {
        // A checked IOException from the serializer is rethrown unchanged through sneakyThrow,
        // which lets the method leave out a throws clause.
        try{
            out.startTag(null, "KEY_BCR_CODE25SOPTION");

            // XmlUtils writes each boxed int as an int element carrying name and value attributes,
            // the shape readInt looks for.
            XmlUtils.writeValueXml(CODE25S_CD_Transmission, "CODE25S_CD_Transmission", out);
            XmlUtils.writeValueXml(CODE25S_CD_Check, "CODE25S_CD_Check", out);
            XmlUtils.writeValueXml(CODE25S_Space_Check, "CODE25S_Space_Check", out);
            XmlUtils.writeValueXml(CODE25S_SCODE_Conversion, "CODE25S_SCODE_Conversion", out);
            out.endTag(null, "KEY_BCR_CODE25SOPTION");

        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /***********************************************************************************************************************
     * readXml
     */
    public void readXml(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Begins at the outer start tag, which is passed over here and not handed to readInt.
        int eventType = parser.getEventType();
        // For well-formed input, readInt returns on each child's end tag and next() moves on. Text
        // between children matches neither branch and is ignored. The outer end tag returns with
        // the parser left on it.
        do {
            if (eventType == XmlPullParser.START_TAG) {
                // A start tag with the outer name does nothing here, and the loop simply advances
                // past it.
                if (!parser.getName().equals("KEY_BCR_CODE25SOPTION")) {
                    readInt(parser);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("KEY_BCR_CODE25SOPTION")) {
                    return;
                }
                // Only a stray end tag reaches here, because readInt consumes each child's own end
                // tag.
                throw new XmlPullParserException(
                        "Expected KEY_BCR_CODE25SOPTION end tag at: " + parser.getName());
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);

        throw new XmlPullParserException("Document ended before KEY_BCR_CODE25SOPTION end tag");
    }

    private void readInt(XmlPullParser parser) throws IOException, XmlPullParserException {
        final String name = parser.getName();
        // A child with another tag name sets nothing, but it is still skipped by the loop below as
        // long as it is empty.
        if (name.equals("int")) {
            String val = parser.getAttributeValue(null, "name");
            if (val.equals("CODE25S_CD_Transmission")) {
                // A missing or non-numeric value attribute makes Integer.parseInt throw
                // NumberFormatException, which passes out unwrapped.
                CODE25S_CD_Transmission = Integer.parseInt(parser.getAttributeValue(null, "value"));
            } else if (val.equals("CODE25S_CD_Check")) {
                CODE25S_CD_Check = Integer.parseInt(parser.getAttributeValue(null, "value"));
            } else if (val.equals("CODE25S_Space_Check")) {
                CODE25S_Space_Check = Integer.parseInt(parser.getAttributeValue(null, "value"));
            } else if (val.equals("CODE25S_SCODE_Conversion")) {
                CODE25S_SCODE_Conversion = Integer.parseInt(parser.getAttributeValue(null, "value"));
            } else {
                // Any name attribute that matches none of the four fields ends the read with this
                // exception.
                throw new XmlPullParserException("Map value without name attribute: " + parser.getName());
            }
        }
        // Get to the next end tag.
        while (true) {
            // Walks to the child's matching end tag. The child must be empty, so text, a nested
            // start tag, a different end tag or the end of the document each throw.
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

    public CODE25S_Option(Parcel p) {
        readFromParcel(p);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances from a Parcel. newArray
     * returns an array whose slots are all null.
     */
    public static final Parcelable.Creator<CODE25S_Option> CREATOR =
            (new Parcelable.Creator<CODE25S_Option>() {
                @Override
                public CODE25S_Option createFromParcel(Parcel p) {
                    return (new CODE25S_Option(p));
                }

                @Override
                public CODE25S_Option[] newArray(int len) {
                    return (new CODE25S_Option[len]);
                }
            });

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // T is inferred as an unchecked type at the call site, so the compiler accepts the call.
        // The erased cast leaves t to be thrown as it is. The RuntimeException return type is
        // never produced; it only lets callers write throw sneakyThrow(t).
        throw (T) t;
    }
}
