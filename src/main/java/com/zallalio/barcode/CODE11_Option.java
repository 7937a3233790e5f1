/*
 * Holds two integer settings and carries them between memory, an Android Parcel and an XML stream.
 * The Parcel side writes and reads the fields in one fixed order, with CREATOR building instances
 * through the Parcel constructor. writeXml emits a KEY_BCR_CODE11OPTION element with one int child
 * per field. readXml reads it back by passing each child start tag to readInt, which sets the
 * named field and skips to the child's end tag.
 */
package com.zallalio.barcode;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.internal.util.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class CODE11_Option implements Parcelable {
    /***********************************************************************************************************************
     * value
     */
    public int CODE11_CD_Check;
    public int CODE11_CD_Transmission;

    /**
     * Defaults for a fresh instance. readXml overwrites only the fields named in the XML, so an
     * absent entry keeps the value set here or by an earlier read.
     */
    public CODE11_Option() {
        CODE11_CD_Check = 3;
        CODE11_CD_Transmission = 0;
    }

    /**
     * Reads in the order writeToParcel writes. A Parcel stores bare ints, so the two sides must
     * change together or the values land in the wrong fields.
     */
    private void readFromParcel(Parcel p) {
        CODE11_CD_Check = p.readInt();
        CODE11_CD_Transmission = p.readInt();
    }

    /***********************************************************************************************************************
     * toString
     */

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        // A default instance gives " CODE11_CD_Check: 3 CODE11_CD_Transmission: 0" plus the
        // newline added below.
        sb.append(" CODE11_CD_Check: ")
                .append(CODE11_CD_Check)
                .append(" CODE11_CD_Transmission: ")
                .append(CODE11_CD_Transmission);

        sb.append('\n');

        return sb.toString();
    }

    /***********************************************************************************************************************
     * writeToParcel
     */
    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeInt(CODE11_CD_Check);
        p.writeInt(CODE11_CD_Transmission);
    }

    /***********************************************************************************************************************
     * writeXml
     */
    public void writeXml(XmlSerializer out) {
        // A checked IOException from the serializer is rethrown unchanged through sneakyThrow, so
        // the method needs no throws clause.
        try {
            out.startTag(null, "KEY_BCR_CODE11OPTION");

            XmlUtils.writeValueXml(CODE11_CD_Check, "CODE11_CD_Check", out);
            XmlUtils.writeValueXml(CODE11_CD_Transmission, "CODE11_CD_Transmission", out);

            out.endTag(null, "KEY_BCR_CODE11OPTION");

        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /***********************************************************************************************************************
     * readXml
     */
    public void readXml(XmlPullParser parser) throws IOException, XmlPullParserException {
        // The current event is expected to be the outer start tag, which is stepped past before
        // reading the int entries.
        int eventType = parser.getEventType();
        // The step happens only when the parser is on that outer start tag; otherwise the loop
        // begins at the current event. After this point every start tag goes to readInt, whatever
        // its name.
        if (eventType == XmlPullParser.START_TAG && parser.getName().equals("KEY_BCR_CODE11OPTION")) {
            eventType = parser.next();
        }
        // For well-formed input, readInt returns on each child's end tag and next() moves on. Text
        // between children is ignored. The outer end tag returns with the parser left on it.
        do {
            if (eventType == XmlPullParser.START_TAG) {
                readInt(parser);
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("KEY_BCR_CODE11OPTION")) {
                    return;
                }
                // Only a stray end tag reaches here, because readInt consumes each child's own end
                // tag.
                throw new XmlPullParserException(
                        "Expected KEY_BCR_CODE11OPTION end tag at: " + parser.getName());
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);

        throw new XmlPullParserException("Document ended before KEY_BCR_CODE11OPTION end tag");
    }

    private void readInt(XmlPullParser parser) throws IOException, XmlPullParserException {
        final String name = parser.getName();
        // A child with another tag name sets nothing, but it is still skipped below if it is
        // empty.
        if (name.equals("int")) {
            String val = parser.getAttributeValue(null, "name");
            if (val.equals("CODE11_CD_Check")) {
                // A missing or non-numeric value attribute makes Integer.parseInt throw
                // NumberFormatException.
                CODE11_CD_Check = Integer.parseInt(parser.getAttributeValue(null, "value"));
            } else if (val.equals("CODE11_CD_Transmission")) {
                CODE11_CD_Transmission = Integer.parseInt(parser.getAttributeValue(null, "value"));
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

    public CODE11_Option(Parcel p) {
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
    public static final Parcelable.Creator<CODE11_Option> CREATOR =
            (new Parcelable.Creator<CODE11_Option>() {
                @Override
                public CODE11_Option createFromParcel(Parcel p) {
                    return (new CODE11_Option(p));
                }

                @Override
                public CODE11_Option[] newArray(int len) {
                    return (new CODE11_Option[len]);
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
