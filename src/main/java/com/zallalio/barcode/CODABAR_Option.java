/*
 * Holds five integer settings and carries them between memory, an Android Parcel and an XML
 * stream. writeToParcel and readFromParcel move the fields in one fixed order, and CREATOR
 * rebuilds an instance through the Parcel constructor. writeXml emits a KEY_BCR_CODABAROPTION
 * element with one child per field. readXml walks that element back, handing each child start tag
 * to readInt, which sets the matching field and then consumes the child up to its end tag.
 * toString lists the same fields for logging.
 */
package com.zallalio.barcode;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.internal.util.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class CODABAR_Option implements Parcelable {
    /***********************************************************************************************************************
     * value
     */
    public int CODABAR_ABCCX_Conversion;
    public int CODABAR_CD_Check;
    public int CODABAR_CD_Transmission;
    public int CODABAR_Space_Insertion;
    public int CODABAR_STSP_Transmission;

    /**
     * Defaults for a fresh instance. readXml overwrites only the fields whose child elements it
     * meets, so any field absent from the XML keeps its current value.
     */
    public CODABAR_Option() {
        CODABAR_ABCCX_Conversion = 0;
        CODABAR_CD_Check = 0;
        CODABAR_CD_Transmission = 1;
        CODABAR_Space_Insertion = 0;
        CODABAR_STSP_Transmission = 0;
    }

    /**
     * Must read in the same order writeToParcel writes, because a Parcel holds bare ints with no
     * field names. Swapping two lines on one side alone would swap those two values.
     */
    private void readFromParcel(Parcel p) {
        CODABAR_ABCCX_Conversion = p.readInt();
        CODABAR_CD_Check = p.readInt();
        CODABAR_CD_Transmission = p.readInt();
        CODABAR_Space_Insertion = p.readInt();
        CODABAR_STSP_Transmission = p.readInt();
    }

    /***********************************************************************************************************************
     * toString
     */

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        // Every label starts with a space, so a default instance yields "
        // CODABAR_ABCCX_Conversion: 0 CODABAR_CD_Check: 0 CODABAR_CD_Transmission: 1 ..." followed
        // by the newline added below.
        sb.append(" CODABAR_ABCCX_Conversion: ")
                .append(CODABAR_ABCCX_Conversion)
                .append(" CODABAR_CD_Check: ")
                .append(CODABAR_CD_Check)
                .append(" CODABAR_CD_Transmission: ")
                .append(CODABAR_CD_Transmission)
                .append(" CODABAR_Space_Insertion: ")
                .append(CODABAR_Space_Insertion)
                .append(" CODABAR_STSP_Transmission: ")
                .append(CODABAR_STSP_Transmission);

        sb.append('\n');

        return sb.toString();
    }

    /***********************************************************************************************************************
     * writeToParcel
     */
    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeInt(CODABAR_ABCCX_Conversion);
        p.writeInt(CODABAR_CD_Check);
        p.writeInt(CODABAR_CD_Transmission);
        p.writeInt(CODABAR_Space_Insertion);
        p.writeInt(CODABAR_STSP_Transmission);
    }

    /***********************************************************************************************************************
     * writeXml
     */
    public void writeXml(XmlSerializer out) {
        // A checked IOException from the serializer is caught here and rethrown unchanged through
        // sneakyThrow, which lets the method leave out a throws clause.
        try{
            out.startTag(null, "KEY_BCR_CODABAROPTION");

            // XmlUtils writes each boxed int as an int element carrying name and value attributes,
            // which is the shape readInt looks for.
            XmlUtils.writeValueXml(CODABAR_ABCCX_Conversion, "CODABAR_ABCCX_Conversion", out);
            XmlUtils.writeValueXml(CODABAR_CD_Check, "CODABAR_CD_Check", out);
            XmlUtils.writeValueXml(CODABAR_CD_Transmission, "CODABAR_CD_Transmission", out);
            XmlUtils.writeValueXml(CODABAR_Space_Insertion, "CODABAR_Space_Insertion", out);
            XmlUtils.writeValueXml(CODABAR_STSP_Transmission, "CODABAR_STSP_Transmission", out);
            out.endTag(null, "KEY_BCR_CODABAROPTION");

        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /***********************************************************************************************************************
     * readXml
     */
    public void readXml(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Starts from the parser's current event, expected to be the KEY_BCR_CODABAROPTION start
        // tag, which is stepped over so only its child elements go to readInt.
        int eventType = parser.getEventType();
        // With well-formed input, each int child goes to readInt, which returns with the parser on
        // that child's end tag, and next() then moves on. Text between children falls through both
        // branches and is ignored. A return leaves the parser on the outer end tag.
        do {
            if (eventType == XmlPullParser.START_TAG
                    && !parser.getName().equals("KEY_BCR_CODABAROPTION")) {
                readInt(parser);
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("KEY_BCR_CODABAROPTION")) {
                    return;
                }
                // Only a stray end tag reaches here, because readInt consumes each child's own end
                // tag.
                throw new XmlPullParserException(
                        "Expected KEY_BCR_CODABAROPTION end tag at: " + parser.getName());
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);

        throw new XmlPullParserException("Document ended before KEY_BCR_CODABAROPTION end tag");
    }

    private void readInt(XmlPullParser parser) throws IOException, XmlPullParserException {
        final String name = parser.getName();
        // A child with another tag name sets nothing, but it is still skipped by the loop below as
        // long as it is empty.
        if (name.equals("int")) {
            String val = parser.getAttributeValue(null, "name");
            if (val.equals("CODABAR_ABCCX_Conversion")) {
                // A missing or non-numeric value attribute makes Integer.parseInt throw
                // NumberFormatException, which passes out unwrapped.
                CODABAR_ABCCX_Conversion = Integer.parseInt(parser.getAttributeValue(null, "value"));
            } else if (val.equals("CODABAR_CD_Check")) {
                CODABAR_CD_Check = Integer.parseInt(parser.getAttributeValue(null, "value"));
            } else if (val.equals("CODABAR_CD_Transmission")) {
                CODABAR_CD_Transmission = Integer.parseInt(parser.getAttributeValue(null, "value"));
            } else if (val.equals("CODABAR_Space_Insertion")) {
                CODABAR_Space_Insertion = Integer.parseInt(parser.getAttributeValue(null, "value"));
            } else if (val.equals("CODABAR_STSP_Transmission")) {
                CODABAR_STSP_Transmission = Integer.parseInt(parser.getAttributeValue(null, "value"));
            } else {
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

    public CODABAR_Option(Parcel p) {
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
    public static final Parcelable.Creator<CODABAR_Option> CREATOR =
            (new Parcelable.Creator<CODABAR_Option>() {
                @Override
                public CODABAR_Option createFromParcel(Parcel p) {
                    return (new CODABAR_Option(p));
                }

                @Override
                public CODABAR_Option[] newArray(int len) {
                    return (new CODABAR_Option[len]);
                }
            });

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // T is inferred as an unchecked type at the call site, so the compiler accepts the call.
        // The cast is erased, and t is thrown as it is. The RuntimeException return type is never
        // produced; it only lets callers write throw sneakyThrow(t).
        throw (T) t;
    }
}
